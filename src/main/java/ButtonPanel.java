/*
 * Level-selection panel holding one MenuButton per level and a close item in the bottom-right
 * corner. The constructor builds the buttons, which add themselves to this panel and register it
 * for their action and mouse events. actionPerformed routes a click to the MainPanel handler's
 * onClose, to the registration message for a locked level, or to onLevelChosen. Painting goes
 * through an offscreen image: background, an optional hint above the first button, and a shared
 * caption under each members-only level.
 */
import com.aapeli.client.IPanel;
import com.aapeli.client.StringDraw;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

class ButtonPanel extends IPanel
implements ActionListener, MouseListener
{
// private
    private static final boolean membersOnly[];
    private ClientContext context;
    private MainPanel handler;
    private int width;
    private int height;
    /**
     * Filled in level order by createButtons, so buttons[i].getIndex() equals i.
     */
    private MenuButton buttons[];
    private Item closeButton;
    /**
     * Offscreen image the size of the panel; each frame is drawn here first and copied to the
     * screen in one drawImage.
     */
    private BufferedImage buffer;
    private Graphics2D bufferGraphics;

/* ----- constructor ----- */

    private static final String[] encodedStrings = new String[] {
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars("")),
        xorDecode(xorChars(""))
    };
    static {
        // Levels 0, 2 and 3 are members-only; level 1 is open to everyone.
        membersOnly = (new boolean[] {
            true,
            false,
            true,
            true
        });
    }

    protected ButtonPanel(ClientContext context,
            MainPanel handler,
            int width,
            int height)
    {
        this.context = context;
        this.handler = handler;
        this.width = width;
        this.height = height;
        setSize(width, height);
        createButtons();
    }

/* ----- public methods ----- */

    public void update(Graphics g)
    {
        boolean flag = MainPanel.selected;
        // Buffer and its graphics are created on the first update and reused afterwards, with text
        // antialiasing set once.
        if (buffer == null) {
            buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            bufferGraphics = (Graphics2D)buffer.getGraphics();
            bufferGraphics.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        drawBackground(bufferGraphics);
        bufferGraphics.setFont(GameApplet.captionFont);
        bufferGraphics.setColor(GameApplet.whiteColor);
        // The hint is drawn at the panel's horizontal middle, 15 pixels above the top of the first
        // button.
        if (context.settings.showHint) {
            StringDraw.drawString(bufferGraphics,
                context.texts.get(encodedStrings[1]),
                width / 2, buttons[0].getLocation().y - 15, 0);
        }
        // The same caption, fetched once, goes under every members-only button, 15 pixels below
        // its bottom edge at its horizontal middle, whether or not that button is unlocked.
        String buttonText = context.texts.getShared(encodedStrings[0]);
        for (int i = 0; i < buttons.length; i++) {
            boolean locked = membersOnly[i];

            if (flag)
                return;
            if (locked) {
                Point location = buttons[i].getLocation();
                Dimension size = buttons[i].getSize();
                StringDraw.drawString(bufferGraphics, buttonText,
                    location.x + size.width / 2,
                    location.y + size.height + 15, 0);
            }
        }
        g.drawImage(buffer, 0, 0, this);
    }

    public void actionPerformed(ActionEvent event)
    {
        Object eventSource = event.getSource();
        // The close item is checked first because it is not among the level buttons.
        if (eventSource == closeButton) {
            handler.onClose();
            return;
        }
        MenuButton button = findButton(eventSource);
        // Events from any other source are ignored.
        if (button == null) {
            return;
        }
        // A locked level shows the registration message instead of starting; availability is fixed
        // per button when it is built.
        if (!button.isAvailable()) {
            context.game.showRegisterMessage();
            return;
        }
        // Choosing a level turns the hint off in the shared settings, which
        // FlagSettings.changedValue then reports as a change.
        context.settings.showHint = false;
        handler.onLevelChosen(button.getIndex());
    }

    public void mousePressed(MouseEvent event)
    {
    }

    public void mouseReleased(MouseEvent event)
    {
    }

    public void mouseClicked(MouseEvent event)
    {
    }

    public void mouseEntered(MouseEvent event)
    {
        // Mouse listeners are added by the MenuButton constructor, so the source is expected to be
        // one of the level buttons; its index goes to the handler as the hovered level.
        MenuButton button = findButton(event.getSource());
        handler.onLevelHovered(button.getIndex());
        repaint();
    }

    public void mouseExited(MouseEvent event)
    {
        repaint();
    }

/* ----- private methods ----- */

    private void createButtons()
    {
        boolean flag = MainPanel.selected;
        setLayout(null);
        // A button is available when the user is registered or its level is not members-only.
        buttons = new MenuButton[GameScreenManager.levelCount];
        int i = 0;
        while (true) {
            if (i < GameScreenManager.levelCount) {
                if (flag)
                    break;
                buttons[i] = new MenuButton(context, this, width,
                    context.server.isRegistered() ||
                    !membersOnly[i], i);
                i++;
                continue;
            }
            // The close item is created after all level buttons.
            closeButton =
                context.host.createItem(encodedStrings[2],
                    encodedStrings[3], false);
            break;
        }

        Dimension closeButtonSize = closeButton.getSize();
        // Anchors the close item in the bottom-right corner: in a 500x300 panel a 60x20 item goes
        // to (440,280).
        closeButton.setLocation(width - closeButtonSize.width,
            height - closeButtonSize.height);
        closeButton.setBackground(GameApplet.pinkColor);
        closeButton.setActionListener(this);
        add(closeButton);
    }

    /**
     * Linear search by identity over the level buttons; returns null when the source is none of
     * them.
     */
    private MenuButton findButton(Object eventSource)
    {
        boolean flag = MainPanel.selected;
        for (int i = 0; i < GameScreenManager.levelCount; i++) {
            if (eventSource == buttons[i])
                return buttons[i];
            if (flag)
                break;
        }
        return null;
    }

    /**
     * Only a one-character input has its character XORed with a fixed character; longer inputs
     * pass through unchanged, and xorDecode then changes this array in place.
     */
    private static char[] xorChars(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length == 1)
            chars[0] ^= '@';
        return chars;
    }

    // Undoes the XOR obfuscation of a string constant
    private static String xorDecode(char[] chars)
    {
        // Each character is XORed with the key character at position i mod 5; interning makes
        // equal results share one instance.
        int len = chars.length;
        for (int i = 0; i < len; i++)
            chars[i] ^= "\037t\031i@".charAt(i % 5);
        return new String(chars).intern();
    }
}
