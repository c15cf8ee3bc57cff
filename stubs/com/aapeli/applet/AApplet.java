// Stand-in for the absent com.aapeli framework (no registry serves it): written from GameApplet's calls alone.
package com.aapeli.applet;

import com.aapeli.client.ImageManager;
import com.aapeli.client.Parameters;
import com.aapeli.client.SoundManager;
import com.aapeli.client.TextManager;
import com.aapeli.credit.Product;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

/** The applet base: runs the game's hooks in order and holds the content area. */
public abstract class AApplet extends Applet {

    public Parameters param;
    public ImageManager im;
    public int sx;
    public int sy;
    private int endState;
    private Image backgroundImage;
    private Panel content;

    public void init() {
        sx = getSize().width;
        sy = getSize().height;
        setLayout(null);
        content = new Panel(null) {
            public void paint(Graphics g) {
                if (backgroundImage != null) g.drawImage(backgroundImage, 0, 0, sx, sy, this);
            }
        };
        content.setBounds(0, 0, sx, sy);
        add(content);
        param = new Parameters(this);
        im = new ImageManager(this);
        initApplet(param);
        textsLoadedNotify(new TextManager());
        defineSounds(new SoundManager());
        defineImages(im, null);
        defineSecImages(im, null);
        connectToServer();
        if (endState == 0) appletReady();
    }

    public void destroy() {
        destroyApplet();
    }

    public abstract void initApplet(Parameters parameters);

    public abstract void textsLoadedNotify(TextManager textManager);

    public abstract void defineSounds(SoundManager soundManager);

    public abstract void defineImages(ImageManager imageManager, String name);

    public abstract void defineSecImages(ImageManager imageManager, String name);

    public abstract void connectToServer();

    public abstract void appletReady();

    public abstract void destroyApplet();

    public boolean isDebug() {
        return false;
    }

    /** The applet stops and shows the end state instead of its content. */
    public void setEndState(int state) {
        endState = state;
        remove(content);
        repaint();
    }

    public int getEndState() {
        return endState;
    }

    public void paint(Graphics g) {
        if (endState != 0) {
            g.setColor(Color.white);
            g.drawString("End state " + endState, 20, 30);
        }
    }

    public void clearContent() {
        content.removeAll();
    }

    public void addToContent(Component component) {
        content.add(component);
    }

    public void contentReady() {
        content.validate();
        content.repaint();
    }

    public void setBackground(String imageName) {
        backgroundImage = im.get(imageName);
        content.repaint();
    }

    /** The page that holds the applet would be told here; a standalone window has nobody to notify. */
    public void callJavaScriptJsonBuyStarted(Product product) {
    }

    public void callJavaScriptJsonBuyFinished(Product product, int status) {
    }
}
