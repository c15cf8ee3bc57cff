/*
 * Runs a single-player game applet on the AApplet framework and backs it with one shared
 * ClientContext. Framework callbacks fill that context: initApplet creates it with a SingleClient
 * and a MembershipManager, and the hooks that follow store the text, sound and image managers.
 * appletReady resets the state and calls enterState(1), which logs in with the session or as a
 * guest and then switches to state 2, the game screen. createImages cuts strip images into tiles
 * and recolours them for each palette through loadTileImages, shadePixels, edgeFactor and
 * gradientColor. Every constant string passes through toXorChars and then decodeChars when the
 * class loads.
 */
import com.aapeli.applet.AApplet;
import com.aapeli.client.ImageManager;
import com.aapeli.client.Parameters;
import com.aapeli.client.SoundManager;
import com.aapeli.client.TextManager;
import com.aapeli.singleclient.SingleClient;
import com.aapeli.singleclient.SingleGame;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

public class GameApplet
extends AApplet
implements SingleGame {

    /**
     * Built from the isAllowedHost result. While its getValue() is false, enterState makes no
     * state change at all.
     */
    public CoinFlip cache;
    /**
     * Its lower-cased form is passed to SingleClient as the game name.
     */
    private static final String appName = decodeChars(toXorChars(""));
    /**
     * Passed as the last argument of the SingleClient constructor in initApplet.
     */
    public static final String[] levelNames = new String[]{
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars(""))
    };
    public static final String titleText = decodeChars(toXorChars(""));
    /**
     * Used as the background when the colour parameter is missing or can't be parsed; the other
     * colours are shared constants.
     */
    public static final Color defaultBackground = new Color(5315869);
    public static final Color whiteColor = new Color(16777215);
    public static final Color grayColor = new Color(11167266);
    public static final Color redColor = new Color(16724787);
    public static final Color lightBlueColor = new Color(11184895);
    public static final Color greenColor = new Color(144, 224, 144);
    public static final Color pinkColor = new Color(224, 144, 144);
    public static final Color yellowColor = new Color(240, 240, 128);
    public static final Color blueColor = new Color(128, 128, 255);
    /**
     * All five fonts below use this face and differ only in style and size, from 24 down to 9.
     */
    public static final String fontName = decodeChars(toXorChars(""));
    public static final Font titleFont = new Font(fontName, Font.BOLD, 24);
    public static final Font headingFont = new Font(fontName, Font.BOLD, 17);
    public static final Font smallBoldFont = new Font(fontName, Font.BOLD, 12);
    public static final Font bodyFont = new Font(fontName, Font.PLAIN, 11);
    public static final Font captionFont = new Font(fontName, Font.PLAIN, 9);
    /**
     * Decoded constants that the methods below look up by index: image names, a parameter key,
     * text-key prefixes and suffixes, and the host names and endings used by isAllowedHost.
     */
    private static final String[] strings = new String[]{
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars(""))
    };
    /**
     * Holds the last state set by enterState: 0 before appletReady, 1 for login, 2 for the game
     * screen and 3 for the quit page.
     */
    private int currentState;
    /**
     * Shared by the helpers built here; each framework callback fills in one of its fields.
     */
    private ClientContext appContext;
    /**
     * Several methods copy this into a local at their start. While it is false, their loops and
     * early returns behave normally; when it is true, most loops stop after one pass and some
     * returns fall through to the next branch.
     */
    public static boolean flag;


    @Override
    public void initApplet(Parameters parameters) {
        // Created first because enterState checks it before changing state.
        this.cache = new CoinFlip(this.isAllowedHost());
        Color color;
        // The parameter is read as hexadecimal, so "ff0000" yields red. Any exception, such as a
        // missing or non-hex value, falls back to defaultBackground.
        try {
            color = new Color(Integer.parseInt(parameters.getParameter(strings[84]), 16));
        } catch (Exception exception) {
            color = defaultBackground;
        }
        this.setBackground(color);
        this.setForeground(whiteColor);
        // The context has to exist before the server and MembershipManager are built, because
        // MembershipManager takes the context itself.
        this.appContext = new ClientContext(this, parameters);
        // The level is fixed at 1; this applet and the game both serve as listeners.
        this.appContext.server = new SingleClient(this, this, appName.toLowerCase(), 1, levelNames);
        this.appContext.purchases = new MembershipManager(this.appContext);
    }

    @Override
    public void textsLoadedNotify(TextManager textManager) {
        this.appContext.texts = textManager;
    }

    @Override
    public void defineSounds(SoundManager soundManager) {
        this.appContext.sounds = soundManager;
        // The context must already hold the sound manager here, because SoundPlayer is given the
        // context.
        this.appContext.soundPlayer = new SoundPlayer(this.appContext);
    }

    @Override
    public void defineImages(ImageManager imageManager, String name) {
        this.appContext.images = imageManager;
        // Registers five image names with the manager; createItem and the applet later fetch them
        // by name.
        imageManager.defineImage(strings[80]);
        imageManager.defineImage(strings[83]);
        imageManager.defineImage(strings[81]);
        imageManager.defineImage(strings[82]);
        imageManager.defineImage(strings[79]);
    }

    public void createImages() {
        // The outer index follows Marble.sizeTexts, and each entry is indexed [palette][tile].
        // Only indices 0 to 3 are filled, each from its own strip image.
        this.appContext.frames = new Image[Marble.sizeTexts.length][][];
        this.appContext.frames[0] = this.loadTileImages(strings[4], Marble.sizeTexts[0]);
        this.appContext.frames[1] = this.loadTileImages(strings[2], Marble.sizeTexts[1]);
        this.appContext.frames[2] = this.loadTileImages(strings[3], Marble.sizeTexts[2]);
        this.appContext.frames[3] = this.loadTileImages(strings[1], Marble.sizeTexts[3]);
    }

    @Override
    public void defineSecImages(ImageManager imageManager, String name) {
        // Registers the secondary image set. When flag is set, it also toggles
        // ClientContext.sessionFlag once per call.
        boolean localFlag = flag;
        imageManager.defineImage(strings[14]);
        imageManager.defineImage(strings[21]);
        imageManager.defineImage(strings[10]);
        imageManager.defineImage(strings[12]);
        imageManager.defineImage(strings[20]);
        imageManager.defineImage(strings[19]);
        imageManager.defineImage(strings[17]);
        imageManager.defineImage(strings[15]);
        imageManager.defineImage(strings[13]);
        imageManager.defineImage(strings[6]);
        imageManager.defineImage(strings[8]);
        imageManager.defineImage(strings[9]);
        imageManager.defineImage(strings[16]);
        imageManager.defineImage(strings[18]);
        imageManager.defineImage(strings[7]);
        imageManager.defineImage(strings[5]);
        imageManager.defineImage(strings[11]);
        if (localFlag) {
            ClientContext.sessionFlag = !ClientContext.sessionFlag;
        }
    }

    @Override
    public void connectToServer() {
        boolean localFlag = flag;
        // Passes true when a session parameter is present. A result of 1 counts as success and
        // leaves the end state alone.
        int result = this.appContext.server.connect(this.param.getSession() != null);
        if (result != 1) {
            // Result 20 gives end state 3 and result 21 gives end state 4; any other failure gives
            // end state 2. When flag is true, the first two fall through to 2.
            if (result == 20) {
                this.setEndState(3);
                if (!localFlag) return;
            }
            if (result == 21) {
                this.setEndState(4);
                if (!localFlag) return;
            }
            this.setEndState(2);
        }
    }

    @Override
    public void appletReady() {
        // Sets the background image, enables popups and installs fresh settings before login,
        // because enterState(1) parses the user data into those settings.
        this.setBackground(strings[0]);
        this.appContext.server.enableAutoPopups();
        this.appContext.settings = new FlagSettings();
        // Resetting to 0 ensures enterState(1) sees a different state and goes ahead.
        this.currentState = 0;
        this.enterState(1);
    }

    @Override
    public void destroyApplet() {
        // Both checks allow for the applet being destroyed before the game screen or the server
        // client exists.
        if (this.appContext.game != null) {
            this.appContext.game.stop();
        }
        if (this.appContext.server != null) {
            this.appContext.server.quit();
        }
    }

    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public void connectionError() {
        // Every connection failure ends in end state 2.
        this.setEndState(2);
    }

    public int getPriceForProduct(int index) {
        // ProductBuyer maps the index to a product label, and the price comes from the server's
        // product entry.
        return this.appContext.server.getProductForAnyOne(ProductBuyer.getLabel(index)).getProductPrice();
    }

    /**
     * The lower-cased name becomes the image suffix and the original name the text suffix; a
     * quantity of 0 means no quantity text.
     */
    public Item createItem(String name, boolean bold) {
        return this.createItem(name.toLowerCase(), name, 0, bold);
    }

    public Item createItem(String name, int quantity, boolean bold) {
        return this.createItem(name.toLowerCase(), name, quantity, bold);
    }

    public Item createItem(String imageName, String textName, boolean bold) {
        return this.createItem(imageName, textName, 0, bold);
    }

    public Item createItem(String imageName, String textName, int quantity, boolean bold) {
        // The image key is strings[22] plus imageName, and the text key is strings[24] plus
        // textName. createItem("Bomb", false) would look up strings[22]+"bomb" and
        // strings[24]+"Bomb".
        Image image = appContext.images.get(new StringBuffer().append(strings[22]).append(imageName).toString());
        String key = new StringBuffer().append(strings[24]).append(textName).toString();
        String text = appContext.texts.get(key);
        String quantityText = null;
        // Only a positive quantity gets a quantity line. The number goes in both as the text
        // argument and as the count given to getWithQuantity.
        if (quantity > 0) {
            quantityText = appContext.texts.getWithQuantity(strings[23], new String[]{new StringBuffer().append("").append(quantity).toString()}, quantity);
        }
        return new Item(image, text, quantityText, bold);
    }

    public Item createPairedItem(String name, boolean selected) {
        name = name.toLowerCase();
        // Both images share the strings[22] prefix and the lower-cased name, and differ only in
        // the suffix, strings[77] or strings[78].
        Image firstImage = this.appContext.images.get(new StringBuffer().append(strings[22]).append(name).append(strings[77]).toString());
        Image secondImage = this.appContext.images.get(new StringBuffer().append(strings[22]).append(name).append(strings[78]).toString());
        return new Item(firstImage, secondImage, selected);
    }

    protected void handleQuit(boolean showRegister) {
        // The register path sets end state 7, quits the server and opens the register page.
        // Otherwise the end state is 5, the server quits and enterState(3) opens the quit page.
        if (showRegister) {
            this.setEndState(7);
            this.appContext.server.quit();
            this.param.showRegisterPage();
            if (!flag) return;
        }
        this.setEndState(5);
        this.appContext.server.quit();
        this.enterState(3);
    }

    // Both the code base host and the document base host must match one of the allowed domains.
    private boolean isAllowedHost() {
        String primaryName = strings[66];
        String secondaryName = strings[42];
        String thirdName = strings[25];
        String[] primaryEndings = new String[]{strings[69], strings[71], strings[40]};
        String[] secondaryEndings = new String[]{strings[69], strings[71], strings[41], strings[40], strings[37], strings[57], strings[45], strings[60], strings[54], strings[74], strings[30], strings[55], strings[65], strings[47], strings[26], strings[67], strings[72], strings[39], strings[76], strings[64], strings[54], strings[34], strings[73], strings[35], strings[61], strings[75], strings[29], strings[70], strings[31], strings[43], strings[49], strings[50], strings[38], strings[56], strings[63], strings[36], strings[43], strings[68], strings[44], strings[53], strings[51], strings[62], strings[28], strings[27], strings[52], strings[59], strings[33], strings[32], strings[58], strings[46], strings[48]};
        String[] thirdEndings = new String[]{strings[69], strings[71]};
        // Both hosts are lower-cased, so the comparisons below ignore case.
        String codeHost = this.getCodeBase().getHost().toLowerCase();
        String documentHost = this.getDocumentBase().getHost().toLowerCase();
        // Each of the three base names has its own list of allowed endings, and a host passes if
        // it matches any one pair.
        boolean codeHostAllowed = GameApplet.hostMatches(codeHost, primaryName, primaryEndings) || GameApplet.hostMatches(codeHost, secondaryName, secondaryEndings) || GameApplet.hostMatches(codeHost, thirdName, thirdEndings);
        boolean documentHostAllowed = GameApplet.hostMatches(documentHost, primaryName, primaryEndings) || GameApplet.hostMatches(documentHost, secondaryName, secondaryEndings) || GameApplet.hostMatches(documentHost, thirdName, thirdEndings);
        if (!codeHostAllowed) return false;
        if (!documentHostAllowed) return false;
        return true;
    }

    private static boolean hostMatches(String host, String baseName, String[] endings) {
        boolean localFlag = flag;
        int index = 0;
        boolean matches;
        while (index < endings.length) {
            matches = host.equals(new StringBuffer().append(baseName).append("").append(endings[index]).toString());
            if (localFlag) {
                return matches;
            }
            if (matches) {
                return true;
            }
            if (host.endsWith(new StringBuffer().append("").append(baseName).append("").append(endings[index]).toString())) {
                return true;
            }
            ++index;
            if (localFlag) {
                break;
            }
        }
        matches = false;
        return matches;
    }

    private void enterState(int state) {
        // Re-entering the current state does nothing. Otherwise the content area is cleared before
        // the new state builds its view.
        if (state != this.currentState) {
            if (!this.cache.getValue()) return;
            this.currentState = state;
            this.clearContent();
            if (state == 1) {
                // With a session, the applet repaints to show progress and logs in as registered.
                // Result 30 gives end state 12, 21 gives end state 4, and any other non-1 result
                // goes through connectionError.
                String session = this.param.getSession();
                if (session != null) {
                    this.repaint();
                    int loginResult = this.appContext.server.loginAsRegistered(session);
                    if (loginResult != 1) {
                        if (loginResult == 30) {
                            this.setEndState(12);
                            return;
                        }
                        if (loginResult == 21) {
                            this.setEndState(4);
                            return;
                        }
                        this.connectionError();
                        return;
                    }
                    // Saved user data, when present, is parsed into the settings installed by
                    // appletReady, before the menu opens.
                    String userData = this.appContext.server.getUserData();
                    if (userData != null) {
                        this.appContext.settings.parse(userData);
                    }
                    this.enterMenu();
                    return;
                }
                // Without a session, a guest login is tried; if it fails, connectionError runs and
                // the menu is not entered.
                if (this.appContext.server.autoLoginAsGuest() != 1) {
                    this.connectionError();
                    if (!flag) return;
                }
                // enterMenu calls back into this method with state 2. By then currentState is
                // already 1, so the switch goes ahead.
                this.enterMenu();
                return;
            }
            if (state == 2) {
                // The game screen fills the applet size sx by sy at the origin and opens on its
                // menu.
                this.appContext.game = new GameScreenManager(this.appContext, sx, sy);
                this.appContext.game.setLocation(0, 0);
                this.appContext.game.showMenu();
                this.addToContent(this.appContext.game);
            }
            if (state == 3) {
                // The quit page replaces the content, so this branch returns without calling
                // contentReady.
                this.param.showQuitPage();
                return;
            }
            // Reached for state 2 and for any state number other than 1 and 3.
            this.contentReady();
            return;
        }
    }

    /**
     * Entering the menu is the same as switching to state 2.
     */
    private void enterMenu() {
        this.enterState(2);
    }

    // Cuts the strip image into 8 square tiles and recolours them once for every palette.
    private Image[][] loadTileImages(String imageName, String sizeText) {
        boolean localFlag = flag;
        // One row per palette and eight tiles per row. The strip is read once, and each palette
        // gets its own freshly copied tile because shadePixels changes the tile in place.
        Image[][] images = new Image[Marble.palettes.length][8];
        int size = Integer.parseInt(sizeText);
        // The strip is eight square tiles laid side by side, so a size of 20 means a 160x20 strip.
        int rowWidth = 8 * size;
        Image sourceImage = this.im.get(imageName);
        int[] pixels = this.im.getPixels(sourceImage, rowWidth, size);
        for (int i = 0; i < Marble.palettes.length; ++i) {
            for (int j = 0; j < 8; ++j) {
                int x;
                int y;
                int[] tile = new int[size * size];
                for (y = 0; y < size; ++y) {
                    for (x = 0; x < size; ++x) {
                        // With size 20, tile j=3 at x=5, y=2 reads pixels[2*160 + 3*20 + 5], which
                        // is pixels[385].
                        tile[y * size + x] = pixels[y * rowWidth + (j * size + x)];
                        if (localFlag) break;
                    }
                    if (!localFlag) continue;
                }
                GameApplet.shadePixels(tile, size, i);
                images[i][j] = this.im.createImage(tile, size, size);
                if (!localFlag) continue;
            }
            if (!localFlag) continue;
        }
        return images;
    }

    // Softens opaque edges and replaces grey pixels with the palette's gradient colour.
    private static void shadePixels(int[] pixels, int size, int palette) {
        boolean localFlag = flag;
        int count = pixels.length;
        int index = 0;
        while (index < count) {
            // The long mask keeps the alpha byte positive even though the int's top bit is set.
            int alpha = (int)((pixels[index] & 0xFF000000L) >> 24);
            int red = (pixels[index] & 0xFF0000) >> 16;
            int green = (pixels[index] & 0xFF00) >> 8;
            int blue = pixels[index] & 0xFF;
            // Fully transparent pixels are zeroed completely and skip the other steps.
            if (alpha == 0) {
                pixels[index] = 0;
                if (!localFlag) {
                    ++index;
                    continue;
                }
            }
            // Only fully opaque pixels are softened, losing alpha in proportion to edgeFactor. A
            // factor of 0.5 gives 255 - 127 = 128. Partly transparent pixels keep their alpha.
            if (alpha == 255) {
                double factor = GameApplet.edgeFactor(pixels, size, index);
                pixels[index] = alpha - (int)(factor * alpha) << 24 | pixels[index] & 0xFFFFFF;
            }
            // A pixel counts as grey when its largest pairwise channel difference is under 10. For
            // (100,105,108) the differences are 5, 8 and 3, so the level is (313+1)/3 = 104.
            int maxDiff = 0;
            int diff = Math.abs(red - green);
            if (diff > maxDiff) {
                maxDiff = diff;
            }
            if ((diff = Math.abs(red - blue)) > maxDiff) {
                maxDiff = diff;
            }
            if ((diff = Math.abs(green - blue)) > maxDiff) {
                maxDiff = diff;
            }
            if (maxDiff < 10) {
                int gray = (red + green + blue + 1) / 3;
                // The pixel keeps its possibly softened alpha and takes its colour from the
                // palette gradient.
                pixels[index] = pixels[index] & 0xFF000000 | GameApplet.gradientColor(gray, palette);
            }
            ++index;
            if (localFlag) break;
        }
    }

    /**
     * Each palette holds three RGB stops. Levels 128 to 255 blend from stop 1 up to stop 0, and
     * levels 0 to 127 blend from stop 2 up to stop 1, each rounded by adding 0.5. The result is
     * packed RGB with no alpha.
     */
    private static int gradientColor(int level, int palette) {
        int green;
        int red;
        int upperBlue;
        int upperGreen;
        int lowerBlue;
        int lowerGreen;
        int lowerRed;
        double ratio;
        int upperRed;
        int blue;
        if (level >= 128) {
            upperRed = Marble.palettes[palette][0][0];
            upperGreen = Marble.palettes[palette][0][1];
            upperBlue = Marble.palettes[palette][0][2];
            lowerRed = Marble.palettes[palette][1][0];
            lowerGreen = Marble.palettes[palette][1][1];
            lowerBlue = Marble.palettes[palette][1][2];
            // At level 191 the ratio is 63/127, about 0.496, so red stops of 100 and 200 give
            // (int)(100 + 49.6 + 0.5) = 150.
            ratio = (level - 128) / 127.0;
            red = (int)(lowerRed + (upperRed - lowerRed) * ratio + 0.5);
            green = (int)(lowerGreen + (upperGreen - lowerGreen) * ratio + 0.5);
            blue = (int)(lowerBlue + (upperBlue - lowerBlue) * ratio + 0.5);
            if (!flag) return (red << 16) + (green << 8) + blue;
        }
        upperRed = Marble.palettes[palette][1][0];
        upperGreen = Marble.palettes[palette][1][1];
        upperBlue = Marble.palettes[palette][1][2];
        lowerRed = Marble.palettes[palette][2][0];
        lowerGreen = Marble.palettes[palette][2][1];
        lowerBlue = Marble.palettes[palette][2][2];
        ratio = level / 127.0;
        red = (int)(lowerRed + (upperRed - lowerRed) * ratio + 0.5);
        green = (int)(lowerGreen + (upperGreen - lowerGreen) * ratio + 0.5);
        blue = (int)(lowerBlue + (upperBlue - lowerBlue) * ratio + 0.5);
        return (red << 16) + (green << 8) + blue;
    }

    // Weighted share of transparent neighbours around the pixel at the given position.
    private static double edgeFactor(int[] pixels, int size, int position) {
        // Side neighbours weigh 1.0 and diagonal neighbours 0.7, 6.8 in all. Dividing by 6.8001
        // keeps the result below 1, so even an isolated pixel keeps alpha 255 - 254 = 1. Softened
        // pixels therefore stay non-transparent for the pixels processed after them.
        double factor = 0.0;
        int x = position % size;
        int y = position / size;
        if (GameApplet.isTransparentAt(pixels, size, x - 1, y - 1)) {
            factor += 0.7;
        }
        if (GameApplet.isTransparentAt(pixels, size, x, y - 1)) {
            factor += 1.0;
        }
        if (GameApplet.isTransparentAt(pixels, size, x + 1, y - 1)) {
            factor += 0.7;
        }
        if (GameApplet.isTransparentAt(pixels, size, x - 1, y)) {
            factor += 1.0;
        }
        if (GameApplet.isTransparentAt(pixels, size, x + 1, y)) {
            factor += 1.0;
        }
        if (GameApplet.isTransparentAt(pixels, size, x - 1, y + 1)) {
            factor += 0.7;
        }
        if (GameApplet.isTransparentAt(pixels, size, x, y + 1)) {
            factor += 1.0;
        }
        if (GameApplet.isTransparentAt(pixels, size, x + 1, y + 1)) {
            factor += 0.7;
        }
        // A pixel on a tile's top edge with opaque neighbours otherwise scores 2.4 / 6.8001, about
        // 0.353, which gives alpha 255 - 89 = 166.
        return factor / 6.8001;
    }

    /**
     * Positions outside the tile count as transparent, so the pixels along the tile border are
     * softened too.
     */
    private static boolean isTransparentAt(int[] pixels, int size, int x, int y) {
        if (x < 0) return true;
        if (x >= size) return true;
        if (y < 0) return true;
        if (y >= size) return true;
        // The signed shift still gives a nonzero value exactly when the alpha byte is nonzero.
        if ((pixels[y * size + x] & 0xFF000000) >> 24 != 0) return false;
        return true;
    }

    /**
     * Only one-character inputs are XORed with 127 here; longer and empty inputs pass through
     * unchanged.
     */
    private static char[] toXorChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length != 1) return chars;
        chars[0] = (char)(chars[0] ^ 127);
        return chars;
    }

    /**
     * XORs each character with one of five key values chosen by index % 5 in place, then interns
     * the resulting string.
     */
    private static String decodeChars(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (length > index) {
            int key = index % 5;
            chars[index] = (char)(chars[index] ^ (char)(key != 0 ? key != 1 ? key != 2 ? key != 3 ? 127 : 66 : 13 : 94 : 107));
            ++index;
        }
        return new String(chars).intern();
    }
}
