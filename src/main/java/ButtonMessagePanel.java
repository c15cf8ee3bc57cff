/*
 * Shows a message panel with a single button that reports result 1 to the panel's listener when
 * pressed. The constructor builds and places the button. getTitle and drawContent fetch their text
 * from parent.texts using keys in encodedStrings. Those keys are decoded once at class load by
 * xorChars and then decodeChars.
 */
import com.aapeli.client.StringDraw;
import com.aapeli.tools.Tools;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ButtonMessagePanel
    extends BufferedPanel
    implements ActionListener
{
    private ClientContext parent;
    private Item button;

    /**
     * Cycled by character index in decodeChars, so index 7 uses key[7 % 5], which is 73.
     */
    private static final int[] key = new int[] { 121, 85, 73, 16, 92 };

    /**
     * Entries 0 and 1 feed the title, 2 is the button label, 3 is the token replaced by newlines,
     * and 4 is the message key.
     */
    private static final String[] encodedStrings = new String[] {
        decodeChars(
            xorChars(
            ""
        )),
        decodeChars(
            xorChars(
            ""
        )),
        decodeChars(
            xorChars(
            ""
        )),
        decodeChars(
            xorChars(
            ""
        )),
        decodeChars(
            xorChars(
            ""
        ))
    };

    public ButtonMessagePanel(ClientContext parent)
    {
        super(parent.images);
        this.parent = parent;
        setLayout(null);
        // With five entries, length - 3 is index 2.
        button = parent.host.createItem(encodedStrings[encodedStrings.length - 3], true);
        Dimension size = button.getSize();
        // Subtracting the height puts the button's bottom edge at y 135, so a button 25 high sits
        // at y 110.
        button.setLocation(15, 135 - size.height);
        button.addListener(this);
        add(button);
    }

    public void actionPerformed(ActionEvent event)
    {
        // Events from any other source are ignored.
        if (event.getSource() == button) {
            notifyListener(1);
        }
    }

    @Override
    protected String getTitle()
    {
        return parent.texts.get(encodedStrings[0], parent.texts.get(encodedStrings[1]));
    }

    @Override
    protected void drawContent(Graphics graph)
    {
        graph.setColor(GameApplet.whiteColor);
        graph.setFont(GameApplet.smallBoldFont);
        // Each occurrence of entry 3 becomes a line break, and lines are wrapped to 320 pixels
        // starting at x 15, y 25.
        StringDraw.drawOutlinedStringWithMaxWidth(
            graph,
            GameApplet.grayColor,
            Tools.replaceAll(parent.texts.get(encodedStrings[encodedStrings.length - 1]), encodedStrings[encodedStrings.length - 2], "\n"),
            15,
            25,
            -1,
            320
        );
    }
    
    private static char[] xorChars(String string)
    {
        char[] chars = string.toCharArray();
        // Only one-character strings get this extra XOR, so their character ends up as c ^ 92 ^
        // 121.
        if (chars.length == 1) {
            chars[0] ^= '\\';
        }
        return chars;
    }
    
    private static String decodeChars(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] = (char)(chars[i] ^ key[i % key.length]);
        }
        // Interning returns the shared canonical instance for equal text.
        return new String(chars).intern();
    }
}
