import com.aapeli.client.CharacterImage;
import com.aapeli.singleclient.TopListUnit;
import com.aapeli.tools.Tools;

import java.util.Vector;

public class TopListLoader implements Runnable {

    private ClientContext client;
    private String[][][] graph;
    private CharacterImage[][] userProfiles;
    private Vector jobs;
    private volatile boolean isRunning;
    private ScorePanel controller;
    private boolean ready;
    private int userId;

    protected TopListLoader(ClientContext game) {
        this.client = game;
        this.graph = new String[GameScreenManager.levelCount][][];
        this.userProfiles = new CharacterImage[GameScreenManager.levelCount][5];
        this.jobs = new Vector();
        this.ready = false;
        this.userId = -1;
        this.isRunning = true;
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
                    job = (Settings)this.jobs.elementAt(0);
                }
            }

            if (job != null) {
                this.submitScore(job);
                synchronized (this) {
                    this.jobs.removeElement(job);
                }
            }

            int level = this.findEmptySlot();
            if (level >= 0) {
                this.fetchTopList(level);
                if (this.controller != null && this.ready) {
                    this.controller.repaint();
                }
            }
        } while (this.isRunning);

    }

    public void setListener(ScorePanel listener) {
        this.controller = listener;
    }

    protected void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setPending(int level) {
        this.userId = level;
    }

    public String[][] getEntries(int level) {
        synchronized (this) {
            return this.graph[level];
        }
    }

    public CharacterImage getImage(int level, int position) {
        return this.userProfiles[level][position];
    }

    public void enqueueScore(int level, long score, String[] columns, String firstName, String secondName) {
        Settings job = new Settings(this, level, score, columns, firstName, secondName);
        synchronized (this) {
            this.jobs.addElement(job);
        }
    }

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
        this.isRunning = false;
    }

    private int findEmptySlot() {
        boolean flag = GameApplet.flag;
        if (!this.ready) {
            return -1;
        } else {
            int pending = this.userId;
            if (pending >= 0 && this.graph[pending] == null) {
                return pending;
            } else {
                for(int level = 0; level < GameScreenManager.levelCount; ++level) {
                    if (this.graph[level] == null) {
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
        TopListUnit[] units = this.client.server.getTopListUnits(listName, 5);
        synchronized (this) {
            this.graph[level] = new String[5][4];
            int count = units != null ? units.length : 0;

            for(int position = 0; position < 5; ++position) {
                label53: {
                    if (position < count) {
                        this.userProfiles[level][position] = new CharacterImage(this.client.images, count > 0 ? units[position].getBitmapUrlSmall() : "?", 0);
                        this.graph[level][position][0] = units[position].getName();

                        for(int column = 1; column < 4; ++column) {
                            this.graph[level][position][column] = units[position].getColumn(column - 1);
                            if (flag) {
                                break label53;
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
                        this.graph[level][position][column] = "-";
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
        int level = job.getLimit();
        String[] names = job.getNames();
        String listName = GameApplet.levelNames[level].toLowerCase();
        int[] result = this.client.server.addScore(listName, job.getTimeout(), names, job.getFirstName(), job.getSecondName());
        if (result != null) {
            int rank = result[1];
            // A score that reached the top five invalidates the cached list
            if (rank != -1 && rank < 5) {
                synchronized (this) {
                    this.graph[level] = null;
                }
            }
        }
    }

}
