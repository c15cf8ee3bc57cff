// Stand-in for the absent com.aapeli framework: aligned, outlined and wrapped text.
package com.aapeli.client;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

public class StringDraw {

    /** align: -1 left, 0 centre, 1 right of x. Returns the text's width. */
    public static int drawString(Graphics g, String text, int x, int y, int align) {
        int width = g.getFontMetrics().stringWidth(text);
        g.drawString(text, x - (align + 1) * width / 2, y);
        return width;
    }

    public static int drawOutlinedString(Graphics g, Color outline, String text, int x, int y, int align) {
        Color color = g.getColor();
        g.setColor(outline);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                drawString(g, text, x + dx, y + dy, align);
            }
        }
        g.setColor(color);
        return drawString(g, text, x, y, align);
    }

    /** Breaks the text at "\n" and between words so that no line is wider than maxWidth. */
    public static void drawOutlinedStringWithMaxWidth(Graphics g, Color outline, String text, int x, int y, int align, int maxWidth) {
        FontMetrics metrics = g.getFontMetrics();
        Vector lines = new Vector();
        StringTokenizer paragraphs = new StringTokenizer(text, "\n");
        while (paragraphs.hasMoreTokens()) {
            String line = "";
            StringTokenizer words = new StringTokenizer(paragraphs.nextToken(), " ");
            while (words.hasMoreTokens()) {
                String word = words.nextToken();
                String longer = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && metrics.stringWidth(longer) > maxWidth) {
                    lines.addElement(line);
                    longer = word;
                }
                line = longer;
            }
            lines.addElement(line);
        }
        for (int i = 0; i < lines.size(); i++) {
            drawOutlinedString(g, outline, (String) lines.elementAt(i), x, y + i * metrics.getHeight(), align);
        }
    }
}
