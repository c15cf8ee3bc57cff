/*
 * Tests the in-game screen through a Launch that starts the applet against a temporary server data
 * file. startLevel expects the game start to throw NumberFormatException, then looks up the game,
 * sidebar and board panels built before the throw. The tests call panel methods directly or click
 * sidebar Items with synthetic mouse events, then check dialogs, settings, opened pages and the
 * data file.
 */
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** The game screen as GameScreenManager.startGame builds it; the run stops at the hidden tile sizes (README). */
public class GameScreenTest {

    private Launch launch;
    private GamePanel game;
    private GameStatusPanel sidebar;
    private BubbleShooterPanel board;

    @After
    public void close() {
        if (launch != null) launch.close();
    }

    private void startLevel(String data, String... parameters) throws Exception {
        launch = new Launch(data, parameters);
        try {
            launch.context.game.startGame(1);
            // The start must throw; if it completes, the test fails here.
            fail("the hidden tile sizes are empty");
        } catch (NumberFormatException expected) {
        }
        game = Launch.find(launch.context.game, GamePanel.class);
        sidebar = Launch.find(game, GameStatusPanel.class);
        board = Launch.find(game, BubbleShooterPanel.class);
        // The panel's own startLevel is called too and its exception swallowed, so each test runs
        // on whatever state the level reached before the throw.
        try {
            game.startLevel(1);
        } catch (NumberFormatException expected) {
        }
    }

    private void press(Item item) {
        // Press and release at (2,2), inside the item, so Item's mouseReleased sees pressed and a
        // contained point and fires its action; a disabled item would fire nothing.
        item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
        item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false));
    }

    private Item sidebarItem(String name) throws Exception {
        // Reads the private field of GameStatusPanel by reflection.
        return (Item) Launch.get(sidebar, GameStatusPanel.class, name);
    }

    @Test
    public void anUnpaidPurchaseOffersCreditsAndFreesTheShop() throws Exception {
        startLevel("session|abc|Alice|\nproduct||25\n", "session=abc");
        // The product line of the data file sets the price of product 0 to 25.
        assertEquals(25, launch.applet.getPriceForProduct(0));
        sidebar.updateButtons(1, 1, 1);
        press(sidebarItem("spinButton"));
        ButtonMessagePanel offer = Launch.shownIn(ButtonMessagePanel.class);
        assertNotNull("the buy-credits message", offer);
        // waitFor polls up to 100 times at 50 ms and does not fail on timeout, so the next
        // assertion does the checking.
        Launch.waitFor(() -> !launch.context.purchases.isActive());
        assertFalse(launch.context.purchases.isActive());
        // The button must still sit in the sidebar after the purchase ends.
        assertSame(sidebar, sidebarItem("spinButton").getParent());
        press((Item) offer.getComponent(0));
        // The Parameters stub records the last page asked for.
        assertEquals("credits", launch.applet.param.shownPage);
    }

    @Test
    public void aGuestIsAskedToRegisterInsteadOfBuying() throws Exception {
        startLevel("");
        AnswerPanel answer = new AnswerPanel(launch.context, board);
        // Calls the panel's handler directly with its first child as source, as a click on it
        // would.
        answer.actionPerformed(new ActionEvent(answer.getComponent(0), ActionEvent.ACTION_PERFORMED, ""));
        assertNotNull("the register message", Launch.shownIn(MessagePanel.class));
        // A guest gets the register message and no purchase is started.
        assertFalse(launch.context.purchases.isActive());
    }

    @Test
    public void aFinishedGameIsScoredOnTheTopList() throws Exception {
        startLevel("session|abc|Alice|\n", "session=abc");
        assertEquals(1, sidebar.commitBet());
        sidebar.applyMultiplier(sidebar.getGraphics(), new NoisyCounter(5), "10");
        board.setVisible(false);
        game.onGameFinished(0);
        // The score is stored in the background, so this waits until the level's score data
        // appears.
        Launch.waitFor(() -> launch.context.game.readScoreData(1) != null);
        assertArrayEquals(new int[] {250, 1, 0}, launch.context.game.readScoreData(1));
        assertTrue(new String(Files.readAllBytes(launch.data.toPath())).contains("score||Alice|25001|1,250,0|250,1,0"));
    }

    @Test
    public void theBetTargetShrinksWithTheLevelButNotBelowTwice() throws Exception {
        // The saved best of 500 is read in, and the first check shows the fresh game is not above
        // it.
        startLevel("session|abc|Alice|\nscore||Alice|50002|2,500,0|500,2,0\n", "session=abc");
        assertFalse("no better than the best yet", sidebar.isOver());
        assertEquals(1, sidebar.commitBet());
        // After the first bet, the remaining payout and the amount won add up to 70.
        assertEquals(70, sidebar.remainingPayout() + sidebar.totalWon());
        assertTrue(sidebar.canSpin());
        sidebar.startRound(3);
        sidebar.commitBet();
        assertEquals(60, sidebar.totalWon());
        // Bets are committed until the count reaches 22, by which time the total won has fallen
        // from 60 to 10.
        while (sidebar.commitBet() < 22) {
        }
        assertEquals(10, sidebar.totalWon());
        // doubleBonus doubles the total from 10 to 20.
        sidebar.doubleBonus();
        assertEquals(20, sidebar.totalWon());
    }

    @Test
    public void theToggleButtonsSwitchSoundAndNumbers() throws Exception {
        startLevel("");
        // Each press fires the toggle once, flipping its setting.
        press(sidebarItem("soundButton"));
        press(sidebarItem("numbersButton"));
        assertFalse(launch.context.settings.soundOn);
        assertTrue(launch.context.settings.showNumbers);
    }
}
