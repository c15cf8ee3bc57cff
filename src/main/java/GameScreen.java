/*
 * Runs one game session as a panel that lays out a board, a puzzle panel, a timer panel and a
 * control panel. A state counter gates every action: begin moves it from 0 to 1 and starts the
 * board, collectResults moves it from 1 to 2 and shows results, resumeGame moves it from 2 back to
 * 1, and shutdown sets 3 and stops the child panels. Level and score counters are fixed at
 * construction and feed the scoreboard's settings, its availability check and score submission.
 */
import com.playray.client.ImageManager;
import com.playray.client.Parameters;
import com.playray.client.SPanel;
import com.playray.client.SoundManager;
import com.playray.client.TextManager;
import com.playray.client.Tournament;
import com.playray.singleclient.SingleClient;

public class GameScreen extends SPanel {
    private GameApplet host;

    private SingleClient client;

    private TextManager textManager;

    private SoundManager soundManager;

    private GameConstants scoreboard;

    private TopListCache submitter;

    private int width;

    private GameBoardPanel board;

    private PuzzlePanel puzzlePanel;

    private TimerPanel timerPanel;

    private ControlPanel controlPanel;

    private Counter levelCounter;

    private Counter scoreCounter;

    private Counter stateCounter;

    public static int counter = 0;

    private static final String backgroundImageKey;

    public GameScreen(GameApplet host,
            Parameters parameters,
            SingleClient client,
            TextManager textManager,
            ImageManager imageManager,
            SoundManager soundManager,
            ClientOptions options,
            ImageLoader imageLoader,
            ImageBank imageBank,
            GameConstants scoreboard,
            TopListCache submitter,
            int initialLevel,
            int initialScore,
            int width,
            int height) {
        super(false);
        this.host = host;
        this.client = client;
        this.textManager = textManager;
        this.soundManager = soundManager;
        this.scoreboard = scoreboard;
        this.submitter = submitter;
        this.width = width;

        setSize(width, height);

        // The counters must exist before initComponents runs, because panel setup reads level and
        // score through getLevel and getScore.
        levelCounter = new Counter(initialLevel);
        scoreCounter = new Counter(initialScore);
        stateCounter = new Counter(0);

        setBackground(imageManager.get(backgroundImageKey));

        initComponents(parameters, imageManager, soundManager, options, imageLoader, imageBank);
    }

    public void begin() {
        // Only a session that has never started may begin, so repeated calls and calls after
        // shutdown do nothing.
        if (stateCounter.getValue() != 0) {
            return;
        }

        stateCounter.setValue(1);

        puzzlePanel.reset();
        controlPanel.reset();

        // The board is started with true only when the level value is 2.
        board.startGame(levelCounter.getValue() == 2);

        controlPanel.gameStarted();
    }

    protected int processResult() {
        if (stateCounter.getValue() != 1) {
            return 0;
        }

        int result = board.togglePause();

        if (result != 0) {
            // A result of zero means nothing changed, 1 shows the paused state, and any other
            // nonzero value shows the unpaused state.
            controlPanel.setPaused(result == 1);
        }

        return result;
    }

    protected void pauseGame() {
        if (stateCounter.getValue() == 1) {
            board.finishRound(3);
        }
    }

    protected void finishLevel() {
        board.clearRunState();

        scoreboard.levelCompleted(getLevel(), getScore());
    }

    protected void abortLevel() {
        board.clearRunState();

        if (stateCounter.getValue() == 1) {
            board.finishRound(4);
        }

        scoreboard.levelAborted(true);
    }

    protected int getLevel() {
        return levelCounter.getValue();
    }

    protected int getScore() {
        return scoreCounter.getValue();
    }

    protected Counter[] collectResults(int reason) {
        if (stateCounter.getValue() != 1) {
            if (stateCounter.getValue() != 3) {
            }
            return null;
        }

        // The state leaves 1 before the results are fetched, so a second call returns null instead
        // of collecting twice.
        stateCounter.setValue(2);

        Counter[] results = puzzlePanel.getResults(reason);

        controlPanel.showResults(results);

        // For reason 4 the results are shown without result buttons and null is returned, so
        // submitResults does nothing with them.
        if (reason == 4) {
            return null;
        }

        controlPanel.showResultButtons();

        return results;
    }

    protected void finishTournament() {
        if (canStart()) {
            controlPanel.enableNextLevel();
        }
    }

    protected void submitResults(Counter[] results) {
        if (results == null) {
            return;
        }

        if (results[2].getValue() > 0) {
            // This is reported before the host check, so it happens even when submission is not
            // allowed.
            client.gameNormallyFinished();
        }

        if (!host.hostAllowed) {
            return;
        }

        if (results[2].getValue() > 0) {
            String[] stats = new String[3];
            stats[0] = "" + results[1].getValue();
            stats[1] = "" + results[2].getValue();
            stats[2] = GameConstants.TYPE_NAMES[results[0].getValue()];

            // The long cast keeps the product from overflowing int; for example 3 and 45 give 3 *
            // 100 + 45 = 345.
            long points = (long) results[2].getValue() * 100L + results[1].getValue();

            String key = board.getStatusText() + "" + results[0].getValue();

            // The values are joined with no separators, followed by 1 or 0 for the checkbox; 2, 45
            // and 3 with the box checked give "24531".
            String detail = results[0].getValue() + "" + results[1].getValue() + "" + results[2].getValue() + ""
                    + (controlPanel.isChecked() ? 1 : 0);

            submitter.submitScore(getLevel(), getScore(), points, stats, key, detail);
        }
    }

    protected void resumeGame() {
        if (stateCounter.getValue() != 2) {
            return;
        }

        stateCounter.setValue(1);

        controlPanel.resume();
    }

    protected boolean canStart() {
        Tournament tournament = client.getTournament();

        // A missing tournament falls through, so only an existing inactive one blocks the start
        // before the scoreboard decides.
        if (tournament != null && !tournament.isActive()) {
            return false;
        }

        return scoreboard.isAvailable(levelCounter.getValue(), scoreCounter.getValue());
    }

    protected void repaintBoard() {
        board.repaint();
    }

    protected void warnTimeLow() {
        if (timerPanel.isTimeLow()) {
            soundManager.playTimeLow();
        }
    }

    public void shutdown() {
        // State 3 makes begin, processResult, collectResults and resumeGame refuse to act
        // afterwards, and the null checks let shutdown run even if a child panel was never
        // created.
        stateCounter.setValue(3);

        if (puzzlePanel != null) {
            puzzlePanel.stop();
        }

        if (controlPanel != null) {
            controlPanel.stop();
        }

        if (board != null) {
            board.gameOver();
        }

        if (timerPanel != null) {
            timerPanel.stop();
        }
    }

    private void initComponents(Parameters parameters,
            ImageManager imageManager,
            SoundManager soundManager,
            ClientOptions options,
            ImageLoader imageLoader,
            ImageBank imageBank) {
        // With no layout manager, the fixed setLocation and size values below set each child's
        // position directly.
        setLayout(null);

        puzzlePanel = new PuzzlePanel(client, textManager, options, this,
                scoreboard.getPrimarySetting(getLevel(), getScore()),
                scoreboard.getSecondarySetting(getLevel(), getScore()), width - 15 - 500, 220);
        puzzlePanel.setLocation(500, 0);
        add(puzzlePanel);

        timerPanel = new TimerPanel(textManager, options, this, width - 15 - 500, 200);
        // A y of 225 places the timer 5 pixels below the 220 pixel tall puzzle panel.
        timerPanel.setLocation(500, 225);
        add(timerPanel);

        controlPanel = new ControlPanel(client, textManager, imageManager, scoreboard, this,
                scoreboard.getPrimarySetting(getLevel(), getScore()),
                scoreboard.getSecondarySetting(getLevel(), getScore()), width, 53);
        controlPanel.setLocation(0, 470);
        add(controlPanel);

        board = new GameBoardPanel(host, parameters, client, textManager, imageManager, soundManager, imageLoader,
                imageBank, this, puzzlePanel, controlPanel, timerPanel);
        board.setLocation(15, 8);
        add(board);

        // The board's constructor already takes the control panel, so the reverse link can only be
        // set once the board exists.
        controlPanel.setBoard(board);
    }

    static {
        // The key is built by XORing each character with a five-character pattern that repeats,
        // then interned.
        char[] bytes = "".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= "\u001eMs?h".charAt(i % 5);
        }
        backgroundImageKey = new String(bytes).intern();
    }
}
