import com.playray.singleclient.SingleClient;
import com.playray.tools.Tools;

import java.util.Vector;

/**
 * class that caches the local TopList, updates it in case of higher scores, fills in missing values
 */
public class TopListCache implements Runnable {
    /**
     * singleclient
     */
    private SingleClient client;

    /**
     * [mode][level][position][nick, value1, value2, value3]
     */
    private String[][][][] cache;

    /**
     * vector of all score requests to be sent
     */
    private Vector pending;

    /**
     * thread is running
     */
    private volatile boolean running;

    /**
     * listener
     */
    private ScorePanel listener;

    /**
     * whether missing entries are fetched and the listener is repainted
     */
    private boolean visible;

    /**
     * selected mode (-1 for none)
     */
    private int selectedMode;

    /**
     * selected level (-1 for none)
     */
    private int selectedLevel;

    /**
     * constructor
     *
     * @param client singleclient
     */
    protected TopListCache(SingleClient client) {
        this.client = client;
        this.cache = new String[GameConstants.MODE_COUNT][GameConstants.LEVEL_COUNT][ScorePanel.LIST_COUNT][];
        this.pending = new Vector();
        this.visible = false;
        this.selectedLevel = -1;
        this.selectedMode = -1;
        this.running = true;
        Thread thread = new Thread(this);
        // Daemon, so this thread does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * runs the thread
     */
    public void run() {
        String[][] results;
        int mode;
        int level;
        int position;
        ScoreRequest request;
        int[] slot;
        do {
            // Each cycle sends at most one queued score and fills at most one empty slot, then
            // sleeps 100 ms. Both network calls run outside the lock, so the other methods do not
            // block on them.
            Tools.sleep(100);
            request = null;

            // check pending requests
            synchronized (this) {
                if (pending.size() > 0) {
                    request = (ScoreRequest) pending.elementAt(0);
                }
            }

            if (request != null) {
                processRequest(request);
                synchronized (this) {
                    pending.removeElement(request);
                }
            }

            // find an empty cache entry
            slot = findEmptySlot();
            if (slot != null) {
                // build the string
                mode = slot[0];
                level = slot[1];
                position = slot[2];
                // Positions are 0-based in the cache but 1-based for getTopList, so slot 2 asks
                // for place 3 and a count of 1. The list name is the mode name and level name
                // joined and lowercased.
                results = client.getTopList((GameConstants.MODE_NAMES[mode] + GameConstants.LEVEL_NAMES[level]).toLowerCase(), position + 1, 1);

                // create the string
                synchronized (this) {
                    // A slot is set even when the fetch returns nothing, filled with "-". This
                    // keeps findEmptySlot from picking the same slot again on every cycle.
                    cache[mode][level][position] = new String[4];
                    for (int i = 0; i < cache[mode][level][position].length; i++) {
                        cache[mode][level][position][i] = "-";
                        if (results != null && results.length > 0) {
                            // Copies the first row of the result into the slot. The row must hold
                            // at least 4 elements.
                            cache[mode][level][position][i] = results[0][i];
                        }
                    }
                }

                // repaint
                if (listener != null && visible) {
                    listener.repaint();
                }
            }
        } while (running);
    }

    /**
     * sets the listener
     *
     * @param listener listener
     */
    public void setListener(ScorePanel listener) {
        this.listener = listener;
    }

    /**
     * sets visible
     *
     * @param visible visible
     */
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * sets the selected level / mode
     *
     * @param mode  selected mode (-1 to select none)
     * @param level selected level (-1 to select none)
     */
    public void setSelection(int mode, int level) {
        this.selectedMode = mode;
        this.selectedLevel = level;
    }

    /**
     * returns all cache entries for that level/mode
     *
     * @param mode  mode
     * @param level level
     */
    protected String[][] getEntries(int mode, int level) {
        synchronized (this) {
            // Returns the live inner array rather than a copy. Its slots may still be null, and
            // later writes by the worker show up through it.
            return cache[mode][level];
        }
    }

    /**
     * return a specific entry
     *
     * @param mode  mode
     * @param level level
     * @param slot  position (0-)
     */
    public String[] getEntry(int mode, int level, int slot) {
        synchronized (this) {
            // Returns null until this slot has been fetched or filled by a submitted score.
            return cache[mode][level][slot];
        }
    }

    /**
     * submit a score for a level/mode
     *
     * @param mode   mode
     * @param level  level (0-)
     * @param time   time
     * @param values values
     * @param nick   nickname
     * @param pass   password
     */
    public void submitScore(int mode, int level, long time, String[] values, String nick, String pass) {
        ScoreRequest request = new ScoreRequest(this, mode, level, time, values, nick, pass);
        synchronized (this) {
            pending.addElement(request);
        }
    }

    /**
     * wait until the queue is empty (finished all connections)
     */
    protected void waitForQueue() {
        // wait up to 2 seconds
        for (int i = 0; i < 20; i++) {
            Tools.sleep(100);
            synchronized (this) {
                if (pending.size() == 0) {
                    return;
                }
            }
        }
    }

    /**
     * stop the running thread
     */
    protected void stopRunning() {
        // The loop ends only after its current cycle, which may include a pending network call.
        running = false;
    }

    /**
     * searches for an empty cache slot
     */
    private int[] findEmptySlot() {
        // While hidden, nothing is fetched, so the cache only gains entries from submitted scores.
        if (!visible)
            return null;

        // check first the selected level
        int mode = selectedMode;
        int level = selectedLevel;

        // The selected mode and level are tried first so the list on screen fills before the
        // others. A value of -1 in either skips this step.
        if (mode >= 0 && level >= 0) {
            for (int i = 0; i < ScorePanel.LIST_COUNT; i++) {
                if (cache[mode][level][i] == null) {
                    return new int[]{mode, level, i};
                }
            }
        }

        // check the rest
        for (int modeIndex = 0; modeIndex < GameConstants.MODE_COUNT; modeIndex++) {
            for (int levelIndex = 0; levelIndex < GameConstants.LEVEL_COUNT; levelIndex++) {
                for (int no = 0; no < ScorePanel.LIST_COUNT; no++) {
                    if (cache[modeIndex][levelIndex][no] == null) {
                        return new int[]{modeIndex, levelIndex, no};
                    }
                }
            }
        }

        // no null value found anymore
        return null;
    }

    /**
     * process a request
     */
    private void processRequest(ScoreRequest request) {
        int mode = request.getMode();
        int level = request.getLevel();
        String[] values = request.getValues();

        // send this score
        int[] result = client.addScore((GameConstants.MODE_NAMES[mode] + GameConstants.LEVEL_NAMES[level]).toLowerCase(), request.getTime(), values, request.getNick(), request.getPassword());

        // no result
        if (result == null)
            return;

        // add to cache
        for (int no = 0; no < ScorePanel.LIST_COUNT; no++) {
            // check whether we have made it to the top of this list
            if (result[1 + no] == 0) {
                // Any position whose result element is 0 is overwritten with this player's nick
                // and values, so one submission can fill several lists of the same mode and level.
                // The element at index 0 is never read here. The lists are ScorePanel.LIST_COUNT
                // in number, so result needs at least LIST_COUNT + 1 elements.
                synchronized (this) {
                    // create the cache entry if it doesn't exist yet
                    if (cache[mode][level][no] == null)
                        cache[mode][level][no] = new String[4];

                    // put the score there
                    cache[mode][level][no][0] = client.getNick();
                    for (int i = 1; i < 4; i++) {
                        // Cache layout is nick first, then the values, so values[0..2] go to
                        // indices 1..3. A values array shorter than 3 throws here, on the worker
                        // thread.
                        cache[mode][level][no][i] = values[i - 1];
                    }
                }
            }
        }
    }
}
