/**
 * Callback receiving a product counter and a bought flag as an answer.
 */
public interface AnswerListener
{
    public void onAnswer(NoisyCounter product, CoinFlip bought);
}
