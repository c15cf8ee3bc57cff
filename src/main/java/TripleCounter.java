public class TripleCounter
{
    private NoisyCounter lowPart = new NoisyCounter();
    private NoisyCounter midPart = new NoisyCounter();
    private NoisyCounter highPart = new NoisyCounter();
    private long value;

/* ----- constructor ----- */

    protected TripleCounter()
    {
        this(0L);
    }

    public TripleCounter(long time)
    {
        setTime(time);
    }

/* ----- public methods ----- */

    public synchronized long setTime(long time)
    {
        split(time);
        value = time;
        return time;
    }

    public synchronized long getTime()
    {
        return combine();
    }

/* ----- private methods ----- */

    private void split(long time)
    {
        long i = time % 1017427L;
        long j = time / 1017427L % 962853L;
        long k = time / 1017427L / 962853L;
        lowPart.setValue((int)i);
        midPart.setValue((int)j);
        highPart.setValue((int)k);
    }

    private long combine()
    {
        long i = lowPart.getValue();
        long j = midPart.getValue();
        long k = highPart.getValue();
        return k * 1017427L * 962853L + j * 1017427L + i;
    }
}
