/**
 * Keeps a string in shifted form and restores it on demand. The constructor stores the
 * odd-position characters first, each raised by sequenceA's value, then the even-position ones
 * raised by sequenceB's value. decode walks the original positions in order, taking even positions
 * from the second block and odd ones from the first, and subtracts the matching counter's value.
 */
class ScrambledText
{
    private String text;
    private NoisyCounter sequenceA;
    private NoisyCounter sequenceB;
    private final StringChain owner;

/* ----- constructor ----- */

    protected ScrambledText(StringChain owner, String text)
    {
        boolean flag = GameApplet.flag;
        this.owner = owner;

        // Offsets are random per instance: 1 to 18 for odd positions and 5 to 15 for even ones.
        sequenceA = new NoisyCounter(1 + (int)(Math.random() * 18D));
        sequenceB = new NoisyCounter(5 + (int)(Math.random() * 11D));

        int len = text.length();
        StringBuffer out = new StringBuffer(len);
        int i = 1;
        while (true) {
            if (i < len) {
                out.append((char)(text.charAt(i) + sequenceA.getValue()));
                i += 2;
                if (flag)
                    break;
                continue;
            }
            i = 0;
            break;
        }

        while (i < len) {
            out.append((char)(text.charAt(i) + sequenceB.getValue()));
            i += 2;
            if (flag)
                return;
            if (flag)
                break;
        }

        this.text = out.toString();
    }

/* ----- protected methods ----- */

    protected String decode()
    {
        boolean flag = GameApplet.flag;
        int len = text.length();
        StringBuffer out = new StringBuffer(len);
        int i = 0;
        // The first len / 2 stored characters come from odd positions, so j starts at the even
        // block: "abcde" is stored as b,d,a,c,e with j starting at 2.
        int j = len / 2;
        int k = 0;
        while (k < len)  {
            if (k % 2 == 0) {
                out.append((char)(text.charAt(j) - sequenceB.getValue()));
                j++;
                if (flag) {
                    out.append((char)(text.charAt(i) - sequenceA.getValue()));
                    i++;
                }
            }
            else {
                out.append((char)(text.charAt(i) - sequenceA.getValue()));
                i++;
            }
            k++;
            if (flag)
                break;
        }
        return out.toString();
    }
}
