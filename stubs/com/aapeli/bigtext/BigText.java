// Stand-in for the absent com.aapeli framework: a large coloured headline (drawn with a font, as no glyph art ships).
package com.aapeli.bigtext;

import com.aapeli.client.ImageManager;
import com.aapeli.client.StringDraw;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

public class BigText {

    private final String text;
    private final Color color;
    private final Font font;

    public static void initialize(ImageManager imageManager) {
    }

    public BigText(String text, Color color, int size, Component owner) {
        this.text = text;
        this.color = color;
        font = new Font("Dialog", Font.BOLD, size / 4);
    }

    /** align -1 left, 0 centre, 1 right of x; the last argument is the outline width. */
    public void drawText(Graphics g, int x, int y, int align, int outline) {
        g.setFont(font);
        g.setColor(Color.black);
        for (int d = -outline; d <= outline; d += 2 * Math.max(outline, 1)) {
            StringDraw.drawString(g, text, x + d, y + d, align);
        }
        g.setColor(color);
        StringDraw.drawString(g, text, x, y, align);
    }
}
