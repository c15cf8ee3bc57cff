/*
 * Represents one drawable, movable piece: a kind index from 0 to 3 picks its pixel size, font and
 * image frames, a color index picks a palette row and image set, and a state value decides whether
 * it is drawn and hit-tested. Movement is plain stepping: setVelocity, then repeated move calls,
 * with bounce mirroring the horizontal speed and counting bounces. jitter and advanceFrame drive a
 * frame index clamped to 0..7 that draw passes to drawAt for animation. Integer attributes live in
 * NoisyCounter objects, and getColors lazily builds two Color values that any color change
 * discards.
 */
import com.aapeli.client.StringDraw;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public class Marble {

    private ClientContext game;
    private BubbleShooterPanel observer;
    private NoisyCounter kind;
    private NoisyCounter size;
    /**
     * State 0 means present (drawn, hit-tested, isFilled); 1 is what reset sets and isEmpty
     * checks; any positive value skips drawing and makes isNear return false.
     */
    private NoisyCounter state;
    private NoisyCounter color;
    private NoisyCounter bounces;
    /**
     * Indexed as [color][frame], taken from the context's frames for this marble's kind.
     */
    private Image[][] images;
    private Font font;
    private int fontHeight;
    private int frame;
    /**
     * Random offset set by jitter and added to the base frame in advanceFrame, so marbles animated
     * with the same base frame can be out of step.
     */
    private int jitter;
    private int gridX;
    private int gridY;
    private double posX;
    private double posY;
    private double velX;
    private double velY;
    /**
     * Lazy cache for getColors; setColor and setStateAndColor reset it to null so the next call
     * rebuilds it.
     */
    private Color[] colors;
    /**
     * Shared by all marbles: when set, drawAt also draws the number over a last-palette marble,
     * and advanceFrame falls through to the upper check after clamping a negative frame.
     */
    public static boolean lowDetail;
    private static final String[] labels = {
        decodeChars(xorChars("")),
        decodeChars(xorChars(""))
    };
    public static final String[] sizeTexts = {
        decodeChars(xorChars("")),
        decodeChars(xorChars("")),
        decodeChars(xorChars("")),
        decodeChars(xorChars(""))
    };
    /**
     * One row per color index, each holding a light, a middle and a dark RGB triple; the last row,
     * index 7, is the one drawAt puts an extra image on.
     */
    public static final int[][][] palettes = new int[][][] {
        {{255, 160, 160}, {224, 32, 32}, {96, 0, 0}},
        {{160, 255, 160}, {32, 192, 32}, {0, 80, 0}},
        {{160, 176, 255}, {48, 80, 224}, {0, 16, 96}},
        {{255, 255, 160}, {224, 208, 32}, {96, 80, 0}},
        {{255, 160, 255}, {192, 48, 192}, {80, 0, 80}},
        {{160, 255, 255}, {32, 192, 192}, {0, 80, 80}},
        {{255, 208, 144}, {240, 128, 16}, {104, 48, 0}},
        {{255, 255, 255}, {176, 176, 176}, {64, 64, 64}}
    };
    /**
     * Indexed by kind like fonts and sizeTexts; also used as the font height that offsets the
     * drawn number downward.
     */
    private static final int[] fontSizes = new int[] {16, 14, 12, 10};
    private static final Font[] fonts = {
        new Font(decodeChars(xorChars("")), Font.BOLD, fontSizes[0]),
        new Font(decodeChars(xorChars("")), Font.BOLD, fontSizes[1]),
        new Font(decodeChars(xorChars("")), Font.BOLD, fontSizes[2]),
        new Font(decodeChars(xorChars("")), Font.BOLD, fontSizes[3])
    };

    /**
     * kind indexes the four-entry sizeTexts, fonts and fontSizes arrays, so it must be 0 to 3; a
     * new marble starts at frame 0 with zero velocity and zero bounces.
     */
    protected Marble(ClientContext game, BubbleShooterPanel observer, int kind, int state, int color, int gridX, int gridY, double posX, double posY) {
        this.game = game;
        this.observer = observer;
        this.kind = new NoisyCounter(kind);
        this.size = new NoisyCounter(sizeTexts[kind]);
        this.state = new NoisyCounter(state);
        this.color = new NoisyCounter(color);
        this.bounces = new NoisyCounter();
        this.images = game.frames[kind];
        this.font = fonts[kind];
        this.fontHeight = fontSizes[kind];
        this.setPosition(gridX, gridY, posX, posY);
        this.frame = 0;
        this.velY = this.velX = 0.0D;
    }

    protected void draw(Graphics g) {
        this.drawAt(g, this.frame, 0);
    }

    protected void draw(Graphics g, int frameIndex) {
        this.drawAt(g, frameIndex, 0);
    }

    protected void drawAt(Graphics g, int frameIndex, int offsetY) {
        if (this.state.getValue() > 0) {
            return;
        }
        
        // Centers the image on the position, adding 0.5 before truncation to round: posX 100 with
        // size 16 gives left (int)(100 - 8 + 0.5) = 92.
        int left = (int)(this.posX - this.size.getValue() * 0.5D + 0.5D);
        int top = (int)(this.posY - this.size.getValue() * 0.5D + offsetY + 0.5D);
        g.drawImage(this.images[this.color.getValue()][frameIndex], left, top, this.observer);
        // At frame 0 a last-palette marble gets an extra image placed 7.5 pixels up and left of
        // its center; unless lowDetail is set, no number is drawn over it.
        if (frameIndex == 0 && this.color.getValue() == palettes.length - 1) {
            g.drawImage(this.game.images.get(labels[1]), (int)(left + this.size.getValue() * 0.5D - 7.5D + 0.5D), (int)(top + this.size.getValue() * 0.5D - 7.5D + 0.5D), this.observer);
            if (!lowDetail) {
                return;
            }
        }

        if (this.game.settings.showNumbers && frameIndex == 0) {
            g.setFont(this.font);
            g.setColor(Color.white);
            // Shows color + 1, so indices 0 to 7 read as 1 to 8; the baseline sits 3/8 of the font
            // size below the center, 6 pixels for the size-16 font.
            StringDraw.drawOutlinedString(g, Color.black, "" + (this.color.getValue() + 1), (int)(left + this.size.getValue() * 0.5D + 0.5D), (int)(top + this.size.getValue() * 0.5D + this.fontHeight * 3 / 8 + 0.5D), 0);
        }

    }

    /**
     * Static drawing for callers without a Marble instance: x and y are the top-left corner, and
     * there is no state check or overlay image; Integer.parseInt throws NumberFormatException if
     * the size text for kind is not a decimal integer.
     */
    public static void drawFrame(Graphics g, Image[][][] frames, int kind, int color, int frameIndex, int x, int y, boolean showNumber, ImageObserver observer) {
        int size = Integer.parseInt(sizeTexts[kind]);
        g.drawImage(frames[kind][color][frameIndex], x, y, observer);
        if (showNumber && frameIndex == 0) {
            g.setFont(fonts[kind]);
            g.setColor(Color.white);
            StringDraw.drawOutlinedString(g, Color.black, "" + (color + 1), (int)(x + size * 0.5D + 0.5D), (int)(y + size * 0.5D + fontSizes[kind] * 3 / 8 + 0.5D), 0);
        }

    }

    protected int getColor() {
        return this.color.getValue();
    }

    /**
     * Marks the marble empty (state 1) and rewinds its animation; the color is set through
     * NoisyCounter's String setter with labels[0].
     */
    protected void reset() {
        this.state.setValue(1);
        this.color.setValue(labels[0]);
        this.frame = 0;
    }

    /**
     * Clearing colors makes getColors rebuild from the new palette index on its next call.
     */
    protected void setStateAndColor(int state, int color) {
        this.state.setValue(state);
        this.color.setValue(color);
        this.colors = null;
    }

    protected void setColor(int color) {
        this.color.setValue(color);
        this.colors = null;
    }

    protected void jitter(int amount) {
        // Picks a whole offset from -amount to 2 * amount: amount 2 gives (int)(random * 7) in
        // 0..6, minus 2, so -2..4.
        this.jitter = (int)(Math.random() * (amount * 3.0D + 1.0D)) - amount;
    }

    /**
     * Sets frame to baseFrame plus jitter, clamped to 0..7, and returns false only when the sum is
     * 8 or more; a negative sum is clamped to 0 and the result is true with or without lowDetail.
     */
    protected boolean advanceFrame(int baseFrame) {
        this.frame = baseFrame + this.jitter;
        if (this.frame < 0) {
            this.frame = 0;
            if (!lowDetail) {
                return true;
            }
        }

        if (this.frame >= 8) {
            this.frame = 7;
            return false;
        } else {
            return true;
        }
    }

    protected void setVelocity(double velX, double velY) {
        this.velX = velX;
        this.velY = velY;
    }

    /**
     * Reflects only the horizontal speed and counts the bounce for hasBounced and getBounces.
     */
    protected void bounce() {
        this.velX = -this.velX;
        this.bounces.increment();
    }

    protected boolean hasBounced() {
        return this.bounces.getValue() > 0;
    }

    protected int getBounces() {
        return this.bounces.getValue();
    }

    /**
     * Moves by the current velocity before adding gravity, so a marble at rest does not move on
     * its first call with gravity, and its downward speed then grows by 0.03 per call.
     */
    protected void move(boolean gravity) {
        this.posX += this.velX;
        this.posY += this.velY;
        if (gravity) {
            this.velY += 0.03D;
        }

    }

    /**
     * Hit test within 0.75 of the size: with size 16, points closer than 12 pixels match; a
     * positive state never matches.
     */
    protected boolean isNear(double x, double y) {
        if (this.state.getValue() > 0) {
            return false;
        } else {
            return this.distanceTo(x, y) < this.size.getValue() * 0.75D;
        }
    }

    protected double distanceTo(double x, double y) {
        double dx = this.posX - x;
        double dy = this.posY - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns a new array each call, so changing it does not move the marble.
     */
    protected int[] getGridPos() {
        return new int[]{this.gridX, this.gridY};
    }

    protected double[] getPosition() {
        return new double[]{this.posX, this.posY};
    }

    protected void setPosition(int gridX, int gridY, double posX, double posY) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.posX = posX;
        this.posY = posY;
    }

    protected boolean isFilled() {
        return this.state.getValue() == 0;
    }

    protected boolean isEmpty() {
        return this.state.getValue() == 1;
    }

    /**
     * Rebuilds from kind, state, color and positions only; velocity, frame, jitter, bounce count
     * and cached colors are not carried over.
     */
    protected Marble copy() {
        return new Marble(this.game, this.observer, this.kind.getValue(), this.state.getValue(), this.color.getValue(), this.gridX, this.gridY, this.posX, this.posY);
    }

    /**
     * Builds the pair once per color: entry 0 is the palette's middle shade and entry 1 the
     * average of middle and dark, so the first row gives (224,32,32) and ((224+96)/2, 16, 16) =
     * (160,16,16).
     */
    protected Color[] getColors() {
        if (this.colors == null) {
            int paletteIndex = this.color.getValue();
            this.colors = new Color[2];
            this.colors[0] = new Color(palettes[paletteIndex][1][0], palettes[paletteIndex][1][1], palettes[paletteIndex][1][2]);
            this.colors[1] = new Color((palettes[paletteIndex][1][0] + palettes[paletteIndex][2][0]) / 2, (palettes[paletteIndex][1][1] + palettes[paletteIndex][2][1]) / 2, (palettes[paletteIndex][1][2] + palettes[paletteIndex][2][2]) / 2);
        }

        return this.colors;
    }

    // First stage of string decoding: single-character strings get an extra XOR
    private static char[] xorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x22;
        }
        return chars;
    }

    // XORs each character with a repeating five-value key
    private static String decodeChars(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

}
