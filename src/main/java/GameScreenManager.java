/*
 * Switches the applet's screen between one menu panel, built once, and a new game panel made for
 * each level started, and it also handles leaving the game and the result dialogs. showMenu and
 * startGame both do nothing unless context.host.cache is true. Each one hides the panel, removes
 * its children and stops any running game panel before adding the new child, so at most one game
 * panel is ever alive. The top-list loader is marked ready only while the menu is showing.
 * readScoreData parses a player's stored per-level data. leaveGame saves changed settings for
 * registered users and waits on the top-list queue before handing the quit to the host.
 */
import com.aapeli.bigtext.BigText;
import com.aapeli.client.CharacterImage;
import com.aapeli.client.IPanel;
import com.aapeli.client.PersonalScoreUnit;

public class GameScreenManager extends IPanel implements ResultHandler {
    /**
     * Matches the number of level names, which is the same array that readScoreData indexes by
     * level.
     */
    public static final int levelCount = GameApplet.levelNames.length;
    private ClientContext context;
    private int width;
    private int height;
    private CharacterImage characterImage;
    private AppDialog resultDialog;
    private MainPanel menuPanel;
    private GamePanel gamePanel;
    /**
     * Image key for the panel background, made at class load by passing a literal through xorChars
     * and then xorDecode.
     */
    private static final String backgroundKey = xorDecode(xorChars(""));

    /**
     * Sets up shared services on the context (the top-list loader and BigText over the image set)
     * and the character image before it builds the menu panel. The menu is not added here; each
     * showMenu call adds this same instance again.
     */
    protected GameScreenManager(ClientContext context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
        setSize(width, height);
        setBackground(context.images.get(backgroundKey));
        context.topLists = new TopListLoader(context);
        BigText.initialize(context.images);
        this.characterImage = new CharacterImage(context.images, context.server.getBitmapUrlSmall(), 0);
        // With a null layout, children are placed only by setLocation, and both screens sit at
        // (0,0) at their own size.
        setLayout(null);
        this.menuPanel = new MainPanel(context, width, height);
        this.menuPanel.setLocation(0, 0);
    }

    public void showMenu() {
        if (!this.context.host.cache.getValue()) {
            return;
        }
        // The panel stays hidden while its children are swapped and is shown again once the new
        // child is in place.
        setVisible(false);
        removeAll();
        // Stops the running game panel, if there is one; the menu panel is kept for reuse.
        clearGamePanel();
        add(this.menuPanel);
        setVisible(true);
        this.context.topLists.setReady(true);
    }

    public void startGame(int level) {
        if (!this.context.host.cache.getValue()) {
            return;
        }
        // The top-list loader stays not ready for the whole game; showMenu and leaveGame are the
        // places that change it again.
        this.context.topLists.setReady(false);
        setVisible(false);
        removeAll();
        clearGamePanel();
        // The server is told before the new panel is built, and the level starts only after the
        // host images are created.
        this.context.server.gameStarted();
        this.gamePanel = new GamePanel(this.context, this.width, this.height);
        this.gamePanel.setLocation(0, 0);
        add(this.gamePanel);
        setVisible(true);
        this.context.host.createImages();
        this.gamePanel.startLevel(level);
    }

    public CharacterImage getCharacterImage() {
        return this.characterImage;
    }

    // Client data is stored as three comma-separated integers
    public int[] readScoreData(int level) {
        // level must be a valid index into GameApplet.levelNames. The lookup uses the lower-cased
        // name, and null comes back when the server holds no personal score.
        PersonalScoreUnit personalScore = this.context.server.getPersonalScore(GameApplet.levelNames[level].toLowerCase());
        if (personalScore == null) {
            return null;
        }
        String clientData = personalScore.getClientData();
        // Example: "120,3,45" gives firstComma 3 and secondComma 5, so the result is {120, 3, 45}.
        // Data without two commas makes substring throw, and a non-numeric field makes parseInt
        // throw.
        int firstComma = clientData.indexOf(',');
        int secondComma = clientData.indexOf(',', firstComma + 1);
        return new int[]{Integer.parseInt(clientData.substring(0, firstComma)), Integer.parseInt(clientData.substring(firstComma + 1, secondComma)), Integer.parseInt(clientData.substring(secondComma + 1))};
    }

    public void showRegisterMessage() {
        // Any earlier dialog is disposed first, so only one result dialog exists at a time;
        // onResult clears it the same way.
        if (this.resultDialog != null) {
            this.resultDialog.dispose();
            this.resultDialog = null;
        }
        // The dialog receives this manager, which implements ResultHandler through onResult.
        this.resultDialog = new AppDialog(this);
        MessagePanel messagePanel = new MessagePanel(this.context);
        this.resultDialog.show(this.context.host, messagePanel);
    }

    public void leaveGame(boolean showRegister) {
        this.context.topLists.setReady(false);
        setVisible(false);
        // Settings are pushed only for registered users, and only when changedValue returns
        // non-null.
        if (this.context.server.isRegistered()) {
            String userData = this.context.settings.changedValue();
            if (userData != null) {
                this.context.server.setUserData(userData);
            }
        }
        // Blocks until the top-list queue is drained, so quitting happens after that work.
        this.context.topLists.waitForQueue();
        this.context.host.handleQuit(showRegister);
    }

    protected void stop() {
        // Stops the top-list loader and any running game panel; the menu panel is left as it is.
        this.context.topLists.stop();
        clearGamePanel();
    }

    public void onResult(BufferedPanel panel, int result) {
        if (this.resultDialog != null) {
            this.resultDialog.dispose();
            this.resultDialog = null;
        }
        // A non-negative result leaves the game with the register flag set; a negative one only
        // closes the dialog.
        if (result >= 0) {
            leaveGame(true);
        }
    }

    private void clearGamePanel() {
        if (this.gamePanel == null) {
            return;
        }
        this.gamePanel.stop();
        this.gamePanel = null;
    }

    // Decodes an obfuscated string constant
    private static char[] xorChars(String str) {
        // A one-character input has its single char XORed with 'B'; longer inputs pass through
        // unchanged to xorDecode.
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 'B');
        }
        return charArray;
    }

    private static String xorDecode(char[] cArr) {
        // XORs each char with one of five keys, chosen by index mod 5, and interns the result so
        // equal strings share one instance.
        for (int i = 0; i < cArr.length; i++) {
            switch (i % 5) {
                case 0:
                    cArr[i] = (char) (cArr[i] ^ 'l');
                    break;
                case 1:
                    cArr[i] = (char) (cArr[i] ^ 'h');
                    break;
                case 2:
                    cArr[i] = (char) (cArr[i] ^ ']');
                    break;
                case 3:
                    cArr[i] = (char) (cArr[i] ^ 29);
                    break;
                case 4:
                    cArr[i] = (char) (cArr[i] ^ 'B');
                    break;
            }
        }
        return new String(cArr).intern();
    }
}
