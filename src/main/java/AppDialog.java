/*
 * Shows a BufferedPanel in a fixed-size dialog centred over an applet and reports a single result
 * to a ResultHandler. show sizes the window from the panel plus the window insets, positions it,
 * places the panel inside the insets and registers the dialog as its own window listener. Closing
 * the window reports -1, while closeWithResult reports a given code; both pass the panel along
 * with the code. The handler is cleared after the first report under the dialog's lock, so later
 * calls do nothing.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class AppDialog extends Dialog
implements WindowListener
{
// private
    private int width;
    private int height;
    private Color background;
    private BufferedPanel panel;
    private ResultHandler handler;

/* ----- constructor + override ----- */

    public AppDialog(ResultHandler handler)
    {
        // The dialog is owned by a Frame created here, so callers need not supply a parent window.
        super(new Frame());
        this.handler = handler;
        // Zero size keeps update from painting until show has measured the window and picked a
        // background colour.
        height = 0;
        width = 0;
    }

    public void addNotify()
    {
        super.addNotify();
        repaint();
    }

    public void paint(Graphics g)
    {
        // paint delegates to update so both fill the whole window with the panel's background
        // colour.
        update(g);
    }

    public void update(Graphics g)
    {
        // Skips painting before show has run, when the size is zero and background is still null.
        if (width > 0 && height > 0) {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }
    }

    public void windowOpened(WindowEvent event)
    {
    }

    public void windowClosed(WindowEvent event)
    {
    }

    public void windowClosing(WindowEvent event)
    {
        // Locks the same monitor as closeWithResult, so only the first of the two to run reaches
        // the handler.
        synchronized(this) {
            if (handler != null) {
                handler.onResult(panel, -1);
                handler = null;
            }
        }
    }

    public void windowActivated(WindowEvent event)
    {
    }

    public void windowDeactivated(WindowEvent event)
    {
    }

    public void windowIconified(WindowEvent event)
    {
    }

    public void windowDeiconified(WindowEvent event)
    {
    }

/* ----- public methods ----- */

    public void show(Applet parent, BufferedPanel panel)
    {
        boolean flag = BufferedPanel.dirty;
        this.panel = panel;
        panel.setListener(this);
        setTitle(panel.getTitle());
        // Made visible before measuring because the insets of an AWT window are known only once
        // its peer exists.
        setVisible(true);

        Insets insets = getInsets();
        Dimension panelSize = panel.getSize();
        // Insets of 4/23/4/4 (left/top/right/bottom) around a 300x200 panel give a 308x227 window.
        width = insets.left + panelSize.width + insets.right;
        height = insets.top + panelSize.height + insets.bottom;
        setSize(width, height);
        setResizable(false);


        Point parentPositon = parent.getLocationOnScreen();
        Dimension parentSize = parent.getSize();
        // Centres the dialog over the applet: a 600x400 applet at screen (100,50) and a 308x227
        // dialog give (246,137).
        setLocation(
            parentPositon.x + parentSize.width / 2 - width / 2,
            parentPositon.y + parentSize.height / 2 - height / 2);
        background = panel.getBackground();
        setBackground(background);
        // A null layout lets the panel keep its own size and sit at the inset offset.
        setLayout(null);
        panel.setLocation(insets.left, insets.top);
        add(panel);
        addWindowListener(this);
        requestFocus();
        if (flag) {
            ClientContext.sessionFlag = !ClientContext.sessionFlag;
            return;
        }
    }

/* ----- protected methods ----- */

    protected void closeWithResult(int result)
    {
        // Reports only if no result or window close has been reported yet; afterwards handler is
        // null and the call does nothing.
        synchronized(this) {
            if (handler != null) {
                handler.onResult(panel, result);
                handler = null;
            }
        }
    }
}
