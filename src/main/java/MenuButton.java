/**
 * Level button whose image depends on its availability and whose label is the localized text for
 * its level name. The constructor places it in a row spaced 30 pixels apart and 25 pixels from the
 * top, wires its action and mouse events to the owning ButtonPanel and adds itself to that panel.
 * Availability is kept in a CoinFlip and read back by isAvailable; getIndex returns the level
 * number.
 */
class MenuButton extends Item
{
    private CoinFlip available;
    private int index;

/* ----- constructor ----- */
    private static final String[] encodedStrings = new String[] {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars(""))
    };
    protected MenuButton(ClientContext context,
            ButtonPanel handler,
            int totalWidth,
            boolean available,
            int index)
    {
        super(
            context.images.get(encodedStrings[2] +
                (available ? encodedStrings[0] : encodedStrings[1])),
            context.texts.get(encodedStrings[3] +
                GameApplet.levelNames[index]),
            null, false);
        boolean flag = MainPanel.selected;

        this.available = new CoinFlip(available);
        this.index = index;
        int buttonWidth = getSize().width;

        int gap = 30;
        int y = 25;
        // Centres a row of four buttons: with totalWidth 600 and buttonWidth 100, index 0 lands at
        // 55 and each next index adds 130, so index 3 ends at 545, leaving 55 pixels on each side.
        int x = totalWidth / 2 - (gap / 2) - buttonWidth -
            gap - buttonWidth +
            index * (buttonWidth + gap);
        setLocation(x, y);
        setActionListener(handler);
        addMouseListener(handler);
        handler.add(this);
        if (ClientContext.sessionFlag) {
            MainPanel.selected = !flag;
        }
    }

/* ----- protected methods ----- */

    protected boolean isAvailable()
    {
        return available.getValue();
    }

    protected int getIndex()
    {
        return index;
    }

    private static char[] xorChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'Y';
        return chars;
    }

    // Undoes the XOR obfuscation of a string constant
    private static String xorDecode(char[] chars)
    {
        int len = chars.length;
        for (int i = 0; i < len; i++)
            chars[i] ^= "An?{Y".charAt(i % 5);
        return new String(chars).intern();
    }
}
