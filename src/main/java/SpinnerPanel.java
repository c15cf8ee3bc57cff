/*
 * Paints a busy indicator of eight dots on a circle into its own offscreen image. GameStatusPanel
 * lays it over the buy buttons during a purchase and moves it with advanceFrame, where each true
 * call increments the frame and repaints. Because frame starts at -10, the first ten advances draw
 * only the background.
 */
import com.aapeli.client.IPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

class SpinnerPanel extends IPanel {
    private BufferedImage spinnerImage;
    private Graphics2D spinnerGraphics;
    private int frame = -10;

    protected SpinnerPanel() {
    }

    public void update(Graphics graphics) {
        boolean lowDetail = Marble.lowDetail;
        Dimension size = getSize();
        if (this.spinnerImage == null) {
            // The buffer takes the panel size at the first update and is not resized later.
            this.spinnerImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            this.spinnerGraphics = (Graphics2D) this.spinnerImage.getGraphics();
            this.spinnerGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        drawBackground(this.spinnerGraphics);
        if (this.frame >= 0) {
            this.spinnerGraphics.setColor(GameApplet.defaultBackground);
            int dotRadius = 9;
            // Dot centres lie on a circle whose radius is one fifth of the width, and each dot has
            // radius 9.
            int circleRadius = size.width / 5;
            int dot = 0;
            // Eight dots on a circle, fading in turn with the current frame
            while (true) {
                if (dot >= 8) {
                    break;
                }
                // Dots are 45 degrees apart, starting at the right of the centre and, because
                // screen y grows downward, going clockwise.
                double cos = Math.cos((dot * 6.283185307179586d) / 8.0d);
                double sin = Math.sin((dot * 6.283185307179586d) / 8.0d);
                int x = (int) ((size.width / 2.0d) + (cos * circleRadius) + 0.5d);
                int y = (int) ((size.height / 2.0d) + (sin * circleRadius) + 0.5d);
                // Alpha runs from 28 to 226 in steps of 255/9. Example: at frame 0, dot 0 gets
                // (8%8+1)*255/9=28 and dot 7 gets 8*255/9=226. At frame 1, dot 0 becomes the
                // darkest, so the darkest dot moves back one index each frame.
                int alpha = (((dot + (8 - (this.frame % 8))) % 8) + 1) * 255 / 9;
                // Three nested ovals, each inset by 1 px, are drawn at a quarter, a half and the
                // full alpha, which gives each dot a soft edge.
                this.spinnerGraphics.setColor(new Color(0, 0, 0, alpha / 4));
                this.spinnerGraphics.fillOval(x - dotRadius, y - dotRadius, dotRadius * 2, dotRadius * 2);
                this.spinnerGraphics.setColor(new Color(0, 0, 0, alpha / 2));
                this.spinnerGraphics.fillOval((x - dotRadius) + 1, (y - dotRadius) + 1, dotRadius * 2 - 2, dotRadius * 2 - 2);
                this.spinnerGraphics.setColor(new Color(0, 0, 0, alpha));
                this.spinnerGraphics.fillOval((x - dotRadius) + 2, (y - dotRadius) + 2, dotRadius * 2 - 4, dotRadius * 2 - 4);
                dot++;
                if (lowDetail) {
                    return;
                }
            }
        }
        graphics.drawImage(this.spinnerImage, 0, 0, this);
    }

    protected void advanceFrame(boolean advance) {
        // A false argument does nothing, so only true calls move the animation.
        if (advance) {
            this.frame++;
            repaint();
        }
    }
}
