/*
 * Holds four user preferences and converts them to and from a compact text form. parse reads a
 * version number, a colon, then four comma-separated t/f values in the order soundOn, showNumbers,
 * showHint, showEndHint, and remembers the string it was given. changedValue serializes the
 * current values behind a fixed prefix and returns them only when they differ from the last string
 * seen.
 */
import java.util.StringTokenizer;

public class FlagSettings
{
// public
    public boolean soundOn = true;
    public boolean showNumbers = false;
    public boolean showHint;
    public boolean showEndHint = true;

// private
    private String text;
    private static final String versionPrefix = xorDecode(xorChars(""));

/* ----- constructor ----- */

    protected FlagSettings()
    {
        showHint = true;
    }

/* ----- protected methods ----- */

    protected void parse(String text)
    {
        this.text = text;
        try {
            int colon = text.indexOf(':');
            // A version other than 1 leaves the defaults in place, but text is already recorded
            // for changedValue to compare against.
            if (Integer.parseInt(text.substring(0, colon)) != 1)
                return;
            StringTokenizer tokenizer =
                new StringTokenizer(text.substring(colon + 1), ",");
            // Anything but "t" reads as false. A missing colon or field throws into the catch with
            // earlier fields kept: "1:t,f" sets soundOn and showNumbers, then fails, leaving
            // showHint and showEndHint unchanged.
            soundOn = textToBool(tokenizer.nextToken());
            showNumbers = textToBool(tokenizer.nextToken());
            showHint = textToBool(tokenizer.nextToken());
            showEndHint = textToBool(tokenizer.nextToken());
        }
        catch (Exception exception) {
            return;
        }
    }

    protected String changedValue()
    {
        String newValue = serialize();
        // Returns null when nothing changed; otherwise remembers and returns the new string, so
        // two calls in a row return it once. Before any parse text is null, so the first call
        // always returns a value.
        if (newValue.equals(text))
            return null;
        text = newValue;
        return newValue;
    }

/* ----- private methods ----- */

    private String serialize()
    {
        return
            versionPrefix +
            boolToText(soundOn) +
            "," +
            boolToText(showNumbers) +
            "," +
            boolToText(showHint) +
            "," +
            boolToText(showEndHint);
    }

    private static String boolToText(boolean value)
    {
        return (value ? "t" : "f");
    }

    private static boolean textToBool(String text)
    {
        return text.equals("t");
    }

    private static char[] xorChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'q';
        return chars;
    }

    // Undoes the XOR obfuscation of a string constant
    private static String xorDecode(char[] chars)
    {
        int len = chars.length;
        for (int i = 0; i < len; i++)
            chars[i] ^= "4+4Oq".charAt(i % 5);
        return new String(chars).intern();
    }
}
