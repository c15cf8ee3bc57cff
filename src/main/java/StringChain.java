/*
 * Holds text as a Vector of ScrambledText parts and rebuilds it on request. Each constructor
 * replaces the vector with one part that wraps the given text, which is empty by default.
 * joinParts concatenates each part's decode() result in order while holding the object's lock. The
 * private constant goes through the same two-step character transform as the applet's strings.
 */
import java.util.Enumeration;
import java.util.Vector;

class StringChain {
    private Vector parts;
    private static final String decodedName = decodeChars(toXorChars(""));

    protected StringChain() {
        this.resetWith("");
    }

    protected StringChain(String text) {
        this.resetWith(text);
    }

    /**
     * A new Vector replaces the old one, so parts held before the reset are dropped. The
     * ScrambledText is given this chain as well as the text.
     */
    private void resetWith(String text) {
        this.parts = new Vector();
        ScrambledText scrambledText = new ScrambledText(this, text);
        this.parts.add(scrambledText);
    }

    /**
     * Synchronized so the join sees a consistent set of parts; with no parts it returns an empty
     * string.
     */
    protected synchronized String joinParts() {
        StringBuffer result;
        boolean localFlag = GameApplet.flag;
        StringBuffer buffer = new StringBuffer();
        Enumeration enumeration = this.parts.elements();
        do {
            if (!enumeration.hasMoreElements()) {
                result = buffer;
                return result.toString();
            }
            result = buffer.append(((ScrambledText) enumeration.nextElement()).decode());
            if (!localFlag) continue;
        } while (!localFlag);
        return result.toString();
    }

    /**
     * Only a one-character input is XORed with 123 before decodeChars runs.
     */
    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length != 1) return chars;
        chars[0] = (char)(chars[0] ^ 123);
        return chars;
    }

    private static String decodeChars(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (length > index) {
            int key = index % 5;
            chars[index] = (char)(chars[index] ^ (char)(key != 0 ? key != 1 ? key != 2 ? key != 3 ? 123 : 30 : 70 : 66 : 50));
            ++index;
        }
        return new String(chars).intern();
    }
}
