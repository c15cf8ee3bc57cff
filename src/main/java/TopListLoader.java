/*
 * Runs a background daemon thread that, every 100 ms, sends at most one queued score to the server
 * and then loads at most one level's top-five list that is still missing. Callers queue scores
 * with enqueueScore and read cached lists with getEntries and getImage, while the job queue and
 * the entries array are shared with that thread under this object's lock. Nothing is fetched until
 * setReady(true); setPending moves one level to the front, and a score ranking in the top five
 * drops that level's cache so it is fetched again. stop ends the loop after its current pass.
 */
import com.aapeli.client.CharacterImage;
import com.aapeli.singleclient.TopListUnit;
import com.aapeli.tools.Tools;

import java.util.Vector;

public class TopListLoader implements Runnable {

    private ClientContext client;
    /**
     * Indexed [level][position 0..4][column 0..3], column 0 being the name; a null level means not
     * loaded yet, which findUnloadedLevel treats as work to do.
     */
    private String[][][] entries;
    private CharacterImage[][] images;
    /**
     * FIFO of pending Settings jobs, touched only inside synchronized blocks.
     */
    private Vector jobs;
    private volatile boolean isRunning;
    private ScorePanel listener;
    private boolean ready;
    /**
     * Level to load before any other, or -1 for none; it is only preferred while its entries are
     * still null.
     */
    private int pendingLevel;

    protected TopListLoader(ClientContext context) {
        this.client = context;
        this.entries = new String[GameScreenManager.levelCount][][];
        this.images = new CharacterImage[GameScreenManager.levelCount][5];
        this.jobs = new Vector();
        this.ready = false;
        this.pendingLevel = -1;
        this.isRunning = true;
        // Daemon, so this polling thread does not keep the JVM alive; it starts as soon as the
        // loader is built.
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        do {
            Tools.sleep(100L);
            Settings job = null;
            synchronized (this) {
                if (this.jobs.size() > 0) {
                    // Peeks without removing: the job stays queued during the server call, so
                    // waitForQueue keeps waiting until the submission finishes.
                    job = (Settings)this.jobs.elementAt(0);
                }
            }

            if (job != null) {
                // Called outside the lock so enqueueScore and getEntries are not blocked by the
                // network call.
                this.submitScore(job);
                synchronized (this) {
                    this.jobs.removeElement(job);
                }
            }

            int level = this.findUnloadedLevel();
            if (level >= 0) {
                this.fetchTopList(level);
                // The listener is repainted only after a fetch and only while ready.
                if (this.listener != null && this.ready) {
                    this.listener.repaint();
                }
            }
        } while (this.isRunning);

    }

    public void setListener(ScorePanel listener) {
        this.listener = listener;
    }

    protected void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setPending(int level) {
        this.pendingLevel = level;
    }

    /**
     * Returns null until the level is loaded; the returned array is the shared one, not a copy.
     */
    public String[][] getEntries(int level) {
        synchronized (this) {
            return this.entries[level];
        }
    }

    /**
     * Read without the lock; the slot stays null until fetchTopList fills that position.
     */
    public CharacterImage getImage(int level, int position) {
        return this.images[level][position];
    }

    public void enqueueScore(int level, long score, String[] columns, String statusText, String clientData) {
        Settings job = new Settings(this, level, score, columns, statusText, clientData);
        synchronized (this) {
            this.jobs.addElement(job);
        }
    }

    /**
     * Waits up to 20 polls of 100 ms, about two seconds, for the queue to empty, and returns
     * silently if it does not.
     */
    protected void waitForQueue() {
        boolean flag = GameApplet.flag;

        for(int attempt = 0; attempt < 20; ++attempt) {
            Tools.sleep(100L);
            synchronized (this) {
                if (this.jobs.size() == 0) {
                    return;
                }
            }

            if (flag) {
                break;
            }
        }

    }

    protected void stop() {
        // The volatile field lets the loader thread see this change; a pass already running still
        // finishes.
        this.isRunning = false;
    }

    private int findUnloadedLevel() {
        boolean flag = GameApplet.flag;
        if (!this.ready) {
            return -1;
        } else {
            int pending = this.pendingLevel;
            if (pending >= 0 && this.entries[pending] == null) {
                return pending;
            } else {
                for(int level = 0; level < GameScreenManager.levelCount; ++level) {
                    if (this.entries[level] == null) {
                        return level;
                    }

                    if (flag) {
                        break;
                    }
                }

                return -1;
            }
        }
    }

    private void fetchTopList(int level) {
        boolean flag = GameApplet.flag;
        String listName = GameApplet.levelNames[level].toLowerCase();
        // Requests five units outside the lock; a null reply is treated as zero units.
        TopListUnit[] units = this.client.server.getTopListUnits(listName, 5);
        synchronized (this) {
            // Replaces any earlier array for this level in one step under the lock.
            this.entries[level] = new String[5][4];
            int count = units != null ? units.length : 0;

            for(int position = 0; position < 5; ++position) {
                fill: {
                    if (position < count) {
                        this.images[level][position] = new CharacterImage(this.client.images, count > 0 ? units[position].getBitmapUrlSmall() : "?", 0);
                        // Column 0 holds the unit's name and columns 1 to 3 hold its getColumn(0)
                        // to getColumn(2).
                        this.entries[level][position][0] = units[position].getName();

                        for(int column = 1; column < 4; ++column) {
                            this.entries[level][position][column] = units[position].getColumn(column - 1);
                            if (flag) {
                                break fill;
                            }

                            if (flag) {
                                break;
                            }
                        }

                        if (!flag) {
                            continue;
                        }
                    }

                    // Empty positions are filled with placeholders
                    for(int column = 0; column < 4; ++column) {
                        this.entries[level][position][column] = "-";
                        if (flag) {
                            break;
                        }
                    }
                }

                if (flag) {
                    break;
                }
            }

        }
    }

    private void submitScore(Settings job) {
        int level = job.getLevel();
        String[] columns = job.getColumns();
        String listName = GameApplet.levelNames[level].toLowerCase();
        // A null result leaves the cache unchanged; result[1] is read as the rank, so rank 2 on
        // level 0 sets entries[0] to null and a later pass refetches it once ready.
        int[] result = this.client.server.addScore(listName, job.getScore(), columns, job.getStatusText(), job.getClientData());
        if (result != null) {
            int rank = result[1];
            // A score that reached the top five invalidates the cached list
            if (rank != -1 && rank < 5) {
                synchronized (this) {
                    this.entries[level] = null;
                }
            }
        }
    }

}
