import com.aapeli.bigtext.BigText;
import com.aapeli.client.CharacterImage;
import com.aapeli.client.IPanel;
import com.aapeli.client.PersonalScoreUnit;

public class GameScreenManager extends IPanel implements ResultHandler {
    public static final int levelCount = GameApplet.levelNames.length;
    private ClientContext context;
    private int width;
    private int height;
    private CharacterImage characterImage;
    private AppDialog resultDialog;
    private MainPanel menuPanel;
    private GamePanel gamePanel;
    private static final String scoreKey = xorDecode(xorChars(""));

    protected GameScreenManager(ClientContext clientContext, int i, int i2) {
        this.context = clientContext;
        this.width = i;
        this.height = i2;
        setSize(i, i2);
        setBackground(clientContext.images.get(scoreKey));
        clientContext.topLists = new TopListLoader(clientContext);
        BigText.initialize(clientContext.images);
        this.characterImage = new CharacterImage(clientContext.images, clientContext.server.getBitmapUrlSmall(), 0);
        setLayout(null);
        this.menuPanel = new MainPanel(clientContext, i, i2);
        this.menuPanel.setLocation(0, 0);
    }

    public void showMenu() {
        if (!this.context.host.cache.getValue()) {
            return;
        }
        setVisible(false);
        removeAll();
        clearGamePanel();
        add(this.menuPanel);
        setVisible(true);
        this.context.topLists.setReady(true);
    }

    public void startGame(int i) {
        if (!this.context.host.cache.getValue()) {
            return;
        }
        this.context.topLists.setReady(false);
        setVisible(false);
        removeAll();
        clearGamePanel();
        this.context.server.gameStarted();
        this.gamePanel = new GamePanel(this.context, this.width, this.height);
        this.gamePanel.setLocation(0, 0);
        add(this.gamePanel);
        setVisible(true);
        this.context.host.createImages();
        this.gamePanel.addScore(i);
    }

    public CharacterImage getCharacterImage() {
        return this.characterImage;
    }

    // Client data is stored as three comma-separated integers
    public int[] readScoreData(int i) {
        PersonalScoreUnit personalScore = this.context.server.getPersonalScore(GameApplet.levelNames[i].toLowerCase());
        if (personalScore == null) {
            return null;
        }
        String clientData = personalScore.getClientData();
        int indexOf = clientData.indexOf(44);
        int indexOf2 = clientData.indexOf(44, indexOf + 1);
        return new int[]{Integer.parseInt(clientData.substring(0, indexOf)), Integer.parseInt(clientData.substring(indexOf + 1, indexOf2)), Integer.parseInt(clientData.substring(indexOf2 + 1))};
    }

    public void startLoading() {
        if (this.resultDialog != null) {
            this.resultDialog.dispose();
            this.resultDialog = null;
        }
        this.resultDialog = new AppDialog(this);
        MessagePanel messagePanel = new MessagePanel(this.context);
        AppDialog appDialog = this.resultDialog;
        appDialog.show(this.context.host, messagePanel);
    }

    public void leaveGame(boolean z) {
        this.context.topLists.setReady(false);
        setVisible(false);
        if (this.context.server.isRegistered()) {
            String firstName = this.context.settings.changedValue();
            if (firstName != null) {
                this.context.server.setUserData(firstName);
            }
        }
        this.context.topLists.waitForQueue();
        this.context.host.handleQuit(z);
    }

    protected void refresh() {
        this.context.topLists.stop();
        clearGamePanel();
    }

    public void onResult(BufferedPanel bufferedPanel, int i) {
        if (this.resultDialog != null) {
            this.resultDialog.dispose();
            this.resultDialog = null;
        }
        if (i >= 0) {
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
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ 'B');
        }
        return charArray;
    }

    private static String xorDecode(char[] cArr) {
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
