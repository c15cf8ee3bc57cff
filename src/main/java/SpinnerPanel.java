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
        boolean z = Marble.lowDetail;
        Dimension size = getSize();
        if (this.spinnerImage == null) {
            this.spinnerImage = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            this.spinnerGraphics = (Graphics2D) this.spinnerImage.getGraphics();
            this.spinnerGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        drawBackground(this.spinnerGraphics);
        if (this.frame >= 0) {
            this.spinnerGraphics.setColor(GameApplet.defaultBackground);
            int i = 9;
            int i2 = size.width / 5;
            int i3 = 0;
            // Eight dots on a circle, fading in turn with the current frame
            while (true) {
                if (i3 >= 8) {
                    break;
                }
                double cos = Math.cos((i3 * 6.283185307179586d) / 8.0d);
                double sin = Math.sin((i3 * 6.283185307179586d) / 8.0d);
                int i4 = (int) ((size.width / 2.0d) + (cos * i2) + 0.5d);
                int i5 = (int) ((size.height / 2.0d) + (sin * i2) + 0.5d);
                int i6 = (((i3 + (8 - (this.frame % 8))) % 8) + 1) * 255 / 9;
                this.spinnerGraphics.setColor(new Color(0, 0, 0, i6 / 4));
                this.spinnerGraphics.fillOval(i4 - i, i5 - i, i * 2, i * 2);
                this.spinnerGraphics.setColor(new Color(0, 0, 0, i6 / 2));
                this.spinnerGraphics.fillOval((i4 - i) + 1, (i5 - i) + 1, i * 2 - 2, i * 2 - 2);
                this.spinnerGraphics.setColor(new Color(0, 0, 0, i6));
                this.spinnerGraphics.fillOval((i4 - i) + 2, (i5 - i) + 2, i * 2 - 4, i * 2 - 4);
                i3++;
                if (z) {
                    return;
                }
            }
        }
        graphics.drawImage(this.spinnerImage, 0, 0, this);
    }

    protected void advanceFrame(boolean z) {
        if (z) {
            this.frame++;
            repaint();
        }
    }
}
