import com.aapeli.client.StringDraw;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AnswerPanel
    extends BufferedPanel
    implements ActionListener, AnswerListener
{
    private ClientContext parent;
    private BubbleShooterPanel board;
    private Item okButton;
    private Item cancelButton;
    
    private static final int[] key = new int[] { 31, 93, 7, 54, 1 };
    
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
        )),
        decodeChars(
            xorChars(
            ""
        ))
    };
    
    public AnswerPanel(ClientContext parent, BubbleShooterPanel board)
    {
        super(parent.images);
        boolean dirty = BufferedPanel.dirty;
        this.parent = parent;
        this.board = board;
        setLayout(null);
        okButton = parent.host.createItem(encodedStrings[3], parent.host.getPriceForProduct(3), false);
        Dimension size = okButton.getSize();
        okButton.setLocation(15, 137 - size.height);
        okButton.addListener(this);
        add(okButton);
        cancelButton = parent.host.createItem(encodedStrings[2], false);
        size = cancelButton.getSize();
        cancelButton.setLocation(335 - size.width, 137 - size.height);
        cancelButton.addListener(this);
        add(cancelButton);
        if (ClientContext.sessionFlag) {
            BufferedPanel.dirty = !dirty;
        }
    }
    
    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == okButton) {
            if (!parent.purchases.start(3, this)) {
                return;
            }
            this.remove(okButton);
            this.remove(cancelButton);
            if (!BufferedPanel.dirty) {
                return;
            }
        }
        notifyListener(0);
    }
    
    public void onAnswer(NoisyCounter product, CoinFlip bought)
    {
        if (bought.getValue()) {
            board.statusText += product.getValue();
            notifyListener(1);
            if (!BufferedPanel.dirty) {
                return;
            }
        }
        board.showMessageDialog(true);
        this.add(okButton);
        this.add(cancelButton);
    }

    @Override
    protected String getTitle()
    {
        return parent.texts.get(encodedStrings[5], parent.texts.get(encodedStrings[4]));
    }
    
    @Override
    protected void drawContent(Graphics graph)
    {
        graph.setColor(GameApplet.whiteColor);
        graph.setFont(GameApplet.smallBoldFont);
        StringDraw.drawOutlinedString(graph, GameApplet.grayColor, parent.texts.get(encodedStrings[0]), 15, 29, -1);
        StringDraw.drawOutlinedStringWithMaxWidth(graph, GameApplet.grayColor, parent.texts.get(encodedStrings[1], 10), 15, 60, -1, 320);
    }
    
    private static char[] xorChars(String string)
    {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= '\u0001';
        }
        return chars;
    }
    
    private static String decodeChars(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] = (char)(chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }
}
