/*
 * Tests the menu and the services behind it: which levels a guest or a signed-in player may start,
 * how top lists and the player's own best are loaded and invalidated, how the settings string is
 * parsed and saved, and which end state and page follow each exit. Each test starts the applet
 * through Launch against DATA or an empty data file. It then calls the ButtonPanel's handler
 * directly or reads private fields by reflection.
 */
import static org.junit.Assert.*;


import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class MenuTest {

    /**
     * One session for Alice with settings of version 1, and two stored scores, each ending with
     * the comma list that readScoreData returns.
     */
    private static final String DATA = "session|abc|Alice|1:f,t,f,t\n"
            + "score||Bob|120003|3,1200,1|1200,3,1\n"
            + "score||Alice|50002|2,500,0|500,2,0\n";
    private Launch launch;

    @After
    public void close() {
        if (launch != null) launch.close();
    }

    /**
     * The private buttons array, read by reflection.
     */
    private MenuButton[] buttons() throws Exception {
        ButtonPanel panel = Launch.find(launch.context.game, ButtonPanel.class);
        return (MenuButton[]) Launch.get(panel, ButtonPanel.class, "buttons");
    }

    /**
     * Calls the handler directly instead of going through mouse events.
     */
    private void click(Object source) throws Exception {
        ButtonPanel panel = Launch.find(launch.context.game, ButtonPanel.class);
        panel.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
    }

    @Test
    public void bothAppletsStartIntoTheMenu() throws Exception {
        for (String name : new String[] {"Poks2", "Poks3"}) {
            // Each applet is closed before the next one starts; the last is closed again by close.
            launch = new Launch(name, "", new String[0]);
            GameScreenManager screen = launch.context.game;
            assertTrue(name, screen.isShowing());
            assertNotNull(Launch.find(screen, ScorePanel.class));
            assertEquals(4, buttons().length);
            // End state 0 means the applet is still running; the AApplet stub calls appletReady
            // only in that case.
            assertEquals(0, launch.applet.getEndState());
            launch.close();
        }
    }

    @Test
    public void hoveringALevelShowsItsTopListAndTheOwnBest() throws Exception {
        launch = new Launch(DATA, "session=abc");
        Launch.find(launch.context.game, MainPanel.class).onLevelHovered(2);
        // Top lists load in the background; waitFor polls but does not fail, so the next lines do
        // the checking.
        Launch.waitFor(() -> launch.context.topLists.getEntries(2) != null);
        String[][] rows = launch.context.topLists.getEntries(2);
        // Each row holds the name plus the three fields of the score's middle list, best first.
        assertArrayEquals(new String[] {"Bob", "3", "1200", "1"}, rows[0]);
        assertArrayEquals(new String[] {"Alice", "2", "500", "0"}, rows[1]);
        // Row 4 exists though only two scores are stored; empty rows hold dashes.
        assertArrayEquals(new String[] {"-", "-", "-", "-"}, rows[4]);
        // The player's own best comes from the last list of Alice's score line.
        assertArrayEquals(new int[] {500, 2, 0}, launch.context.game.readScoreData(2));
    }

    @Test
    public void aGuestMayOnlyStartTheOpenLevels() throws Exception {
        launch = new Launch("");
        MenuButton[] buttons = buttons();
        // Without a session the first level is locked and the second is open.
        assertFalse(buttons[0].isAvailable());
        assertTrue(buttons[1].isAvailable());
        assertNull(launch.context.game.readScoreData(1));
        click(buttons[0]);
        MessagePanel message = Launch.shownIn(MessagePanel.class);
        assertNotNull("the register message", message);
        Window dialog = javax.swing.SwingUtilities.getWindowAncestor(message);
        // Closing the dialog by its window does not end the applet.
        dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
        assertEquals(0, launch.applet.getEndState());
        click(buttons[0]);
        // Answering the message, here with a null event, sets end state 7 and opens the register
        // page.
        Launch.shownIn(MessagePanel.class).actionPerformed(null);
        assertEquals(7, launch.applet.getEndState());
        assertEquals("register", launch.applet.param.shownPage);
    }

    @Test
    public void aSessionSignsInReadsTheSettingsAndSavesThemOnClose() throws Exception {
        launch = new Launch(DATA, "session=abc");
        assertTrue(launch.context.server.isRegistered());
        for (MenuButton button : buttons()) assertTrue(button.isAvailable());
        // The stored "1:f,t,f,t" gives sound off, numbers on and hint off.
        assertFalse(launch.context.settings.soundOn);
        assertTrue(launch.context.settings.showNumbers);
        assertFalse(launch.context.settings.showHint);
        click(Launch.get(Launch.find(launch.context.game, ButtonPanel.class), ButtonPanel.class, "closeButton"));
        assertEquals(5, launch.applet.getEndState());
        assertEquals("quit", launch.applet.param.shownPage);
        // On close the settings are written back without their version prefix.
        assertTrue(new String(Files.readAllBytes(launch.data.toPath())).contains("session|abc|Alice|f,t,f,t\n"));
    }

    @Test
    public void anUnknownSessionEndsInTheLoginState() throws Exception {
        launch = new Launch(DATA, "session=xyz");
        // An unknown session sets end state 12 during start-up, so the AApplet stub skips
        // appletReady and no game screen is built.
        assertEquals(12, launch.applet.getEndState());
        assertNull(launch.context.game);
    }

    @Test
    public void settingsReadBackOnlyTheirOwnVersion() {
        FlagSettings settings = new FlagSettings();
        // A value of another version is ignored, leaving sound and the end hint at their default
        // of on.
        settings.parse("2:f,t,f,f");
        assertTrue(settings.soundOn);
        assertTrue(settings.showEndHint);
        // Flags map in order: the first is soundOn, the second showNumbers and the fourth
        // showEndHint.
        settings.parse("1:f,t,f,f");
        assertFalse(settings.soundOn);
        assertTrue(settings.showNumbers);
        assertFalse(settings.showEndHint);
        // changedValue returns the string once, then null until a flag changes.
        assertEquals("f,t,f,f", settings.changedValue());
        assertNull("unchanged", settings.changedValue());
        settings.soundOn = true;
        assertEquals("t,t,f,f", settings.changedValue());
    }

    @Test
    public void aTopFiveScoreInvalidatesTheCachedList() throws Exception {
        launch = new Launch(DATA, "session=abc");
        TopListLoader loader = launch.context.topLists;
        Launch.waitFor(() -> loader.getEntries(3) != null);
        // While the loader is not ready, a new top-five score empties the cached list and the list
        // is not reloaded.
        loader.setReady(false);
        loader.enqueueScore(3, 90004, new String[] {"4", "900", "2"}, "", "900,4,2");
        Launch.waitFor(() -> loader.getEntries(3) == null);
        assertNull("invalidated", loader.getEntries(3));
        // Once the loader is ready again, the list reloads with 900 in second place behind Bob's
        // 1200.
        loader.setReady(true);
        Launch.waitFor(() -> loader.getEntries(3) != null);
        assertEquals("Alice", loader.getEntries(3)[1][0]);
        assertEquals("900", loader.getEntries(3)[1][2]);
        assertArrayEquals(new int[] {900, 4, 2}, launch.context.game.readScoreData(3));
    }

    @Test
    public void quittingWaitsForAScoreStillBeingSent() throws Exception {
        launch = new Launch(DATA, "session=abc");
        TopListLoader loader = launch.context.topLists;
        // waitForQueue has to block while a score is still queued.
        Thread quit = new Thread(loader::waitForQueue);
        // Holding the server's lock keeps the queued score from being sent, which the liveness
        // check relies on; the 300 ms sleep gives the loader time to reach that lock.
        synchronized (launch.context.server) {
            loader.enqueueScore(3, 90004, new String[] {"4", "900", "2"}, "", "900,4,2");
            Thread.sleep(300);
            quit.start();
            quit.join(500);
            assertTrue("still waiting while the score is sent", quit.isAlive());
        }
        // Once the lock is released the send completes, waitForQueue returns and the score is in
        // the data file.
        quit.join();
        assertTrue(new String(Files.readAllBytes(launch.data.toPath())).contains("|Alice|90004|"));
    }
}
