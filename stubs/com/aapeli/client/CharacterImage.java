// Stand-in for the absent com.aapeli framework: a player's picture; no pictures are served, so a placeholder.
package com.aapeli.client;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public class CharacterImage {

    private final Image image;

    public CharacterImage(ImageManager imageManager, String bitmapUrl, int size) {
        image = imageManager.get("character:" + bitmapUrl);
    }

    public void draw(Graphics g, int x, int y, ImageObserver observer) {
        g.drawImage(image, x, y, observer);
    }
}
