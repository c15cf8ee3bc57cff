import java.util.StringTokenizer;

public class FlagSettings
{
// public
    public boolean showBanner = true;
    public boolean showTimer = false;
    public boolean allowed;
    public boolean open = true;

// private
    private String text;
    private static final String encodedPrefix = xorDecode(xorChars(""));

/* ----- constructor ----- */

    protected FlagSettings()
    {
        allowed = true;
    }

/* ----- protected methods ----- */

    protected void parse(String text)
    {
        this.text = text;
        try {
            int colon = text.indexOf(58);
            if (Integer.parseInt(text.substring(0, colon)) != 1)
                return;
            StringTokenizer tokenizer =
                new StringTokenizer(text.substring(colon + 1), ",");
            showBanner = isBlank(tokenizer.nextToken());
            showTimer = isBlank(tokenizer.nextToken());
            allowed = isBlank(tokenizer.nextToken());
            open = isBlank(tokenizer.nextToken());
        }
        catch (Exception exception) {
            return;
        }
    }

    protected String changedValue()
    {
        String newValue = serialize();
        if (newValue.equals(text))
            return null;
        text = newValue;
        return newValue;
    }

/* ----- private methods ----- */

    private String serialize()
    {
        return
            encodedPrefix +
            boolToText(showBanner) +
            "," +
            boolToText(showTimer) +
            "," +
            boolToText(allowed) +
            "," +
            boolToText(open);
    }

    private static String boolToText(boolean value)
    {
        return (value ? "t" : "f");
    }

    private static boolean isBlank(String text)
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
    private static String xorDecode(char[] input)
    {
        char[] chars = input;
        int len = chars.length;
        for (int i = 0; i < len; i++)
            chars[i] ^= "4+4Oq".charAt(i % 5);
        return new String(chars).intern();
    }
}
