// Stand-in for the absent com.aapeli framework: a panel that shows its own or an enclosing panel's background picture.
package com.aapeli.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

public class IPanel extends Panel {

    private Image backgroundImage;

    public IPanel() {
        super(null);
    }

    public void setBackground(Image image) {
        backgroundImage = image;
        repaint();
    }

    public void paint(Graphics g) {
        update(g);
    }

    public void update(Graphics g) {
        drawBackground(g);
    }

    /** Paints the nearest background picture, mine or an enclosing IPanel's, at this panel's place in it. */
    public void drawBackground(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        int x = 0;
        int y = 0;
        for (Component c = this; c != null; c = c.getParent()) {
            if (c instanceof IPanel && ((IPanel) c).backgroundImage != null) {
                g.drawImage(((IPanel) c).backgroundImage, -x, -y, c.getWidth(), c.getHeight(), this);
                return;
            }
            x += c.getX();
            y += c.getY();
        }
    }
}
