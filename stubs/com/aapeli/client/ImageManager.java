// Stand-in for the absent com.aapeli framework: no art ships, so every image is a blank grey placeholder.
package com.aapeli.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class ImageManager {

    private final Component owner;
    private final Hashtable images = new Hashtable();

    public ImageManager(Component owner) {
        this.owner = owner;
    }

    public void defineImage(String name) {
        get(name);
    }

    public synchronized Image get(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            BufferedImage placeholder = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
            Graphics g = placeholder.getGraphics();
            g.setColor(Color.gray);
            g.fillRect(0, 0, 20, 20);
            g.dispose();
            image = placeholder;
            images.put(name, image);
        }
        return image;
    }

    /** The image's ARGB pixels, scaled to width x height. */
    public int[] getPixels(Image image, int width, int height) {
        BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g = buffer.getGraphics();
        g.drawImage(image, 0, 0, width, height, owner);
        g.dispose();
        return buffer.getRGB(0, 0, width, height, null, 0, width);
    }

    public Image createImage(int[] pixels, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }
}
