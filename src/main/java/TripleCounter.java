/**
 * Stores a long split into three NoisyCounter parts with mixed radices 1017427 and 962853, and on
 * read rebuilds it from those parts, not from the value field. For example 2000000 splits into low
 * 982573, middle 1 and high 0, and combine computes 0 + 1 * 1017427 + 982573. Both accessors are
 * synchronized, so a read never sees a half-finished split.
 */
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

    public TripleCounter(long value)
    {
        setValue(value);
    }

/* ----- public methods ----- */

    public synchronized long setValue(long value)
    {
        split(value);
        this.value = value;
        return value;
    }

    public synchronized long getValue()
    {
        return combine();
    }

/* ----- private methods ----- */

    private void split(long value)
    {
        long i = value % 1017427L;
        long j = value / 1017427L % 962853L;
        long k = value / 1017427L / 962853L;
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
