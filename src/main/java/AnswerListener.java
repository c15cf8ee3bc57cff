public interface AnswerListener
{
    public void onAnswer(NoisyCounter myValue, CoinFlip otherGuess);
}
