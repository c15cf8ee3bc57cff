/*
 * Runs one bubble-shooter board: it seeds a hexagonal grid of coloured marbles, lets the player
 * aim with the mouse, and on a click plays the shot on a daemon thread. That thread animates the
 * flight, snaps the marble into the nearest empty cell, pops a same-coloured group of three or
 * more, drops marbles no longer attached to the top row, and awards badges. It then starts a new
 * board when the top row is empty, ends the game when the bottom row is reached, or loads the next
 * shooter. The integer state field sets which drawing and input paths are active (0 setup, 1
 * aiming, 2 shot in flight, 3 board being built, 4 waiting on the answer dialog, 5 end screen).
 * Input-driven actions synchronise on one lock so that only one of them can move the panel out of
 * state 1. Three 480x460 off-screen buffers split the work: one for ordinary repaints, one holding
 * the static board, and one for compositing animation frames.
 */
import com.aapeli.bigtext.BigText;
import com.aapeli.client.Badge;
import com.aapeli.client.IPanel;
import com.aapeli.client.StringDraw;
import com.aapeli.tools.DelayTimer;
import com.aapeli.tools.Tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

/**
 * run() plays exactly one shot and is started from mousePressed; onResult receives the choices
 * made in the dialogs this panel opens.
 */
public class BubbleShooterPanel extends IPanel implements Runnable, MouseMotionListener, MouseListener, ResultHandler {
    /**
     * Vertical distance between row centres in a hexagonal packing, as a fraction of the bubble
     * size; setupLevel multiplies it by the size, so a size of 30 gives rows 25.98 px apart.
     */
    private static final double rowHeightFactor = Math.sqrt(0.75);
    /**
     * Per-level tables are indexed by the level passed to setupLevel and are parsed into counters
     * there; level 0 uses 12 columns.
     */
    private static final String[] columnsPerLevel = new String[]{"12", decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    private static final String[] rowsPerLevel = new String[]{"13", decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    private static final String[] filledColumnsPerLevel = new String[]{"12", decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
    /**
     * Number of top rows seeded with marbles when a board starts; levels 0 to 2 seed 5, 6 and 7
     * rows.
     */
    private static final String[] filledRowsPerLevel = new String[]{"5", "6", "7", decodeString(decodeChars(""))};
    /**
     * First seeded column for each level; every entry is 0, so seeding starts at the left edge.
     */
    private static final String[] firstColumnPerLevel = new String[]{"0", "0", "0", "0"};
    protected static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    /**
     * Indexed by the sidebar's round id, this sets how many colour copies startPlay makes: for
     * example 60 seeded marbles at 0.5 give 30 neighbour copies, which build larger same-coloured
     * groups.
     */
    private static final double[] groupingRatios = new double[]{0.5D, 0.4D, 0.3D, 0.3D};
    private ClientContext game;
    private GamePanel gamePanel;
    private GameStatusPanel sidebar;
    private NoisyCounter colorCount;
    /**
     * 0 setup, 1 aiming, 2 shot thread running, 3 board being built or finished, 4 waiting on the
     * answer dialog, 5 end screen; update, onTick, mousePressed and pauseAndWait all branch on it.
     */
    private int state;
    /**
     * Aim point in panel pixels; -1 in both means there is currently no valid aim, which hides the
     * arrow and makes a click do nothing.
     */
    private int mouseX;
    private int mouseY;
    private NoisyCounter columns;
    private NoisyCounter rows;
    private NoisyCounter filledColumns;
    private NoisyCounter filledRows;
    private NoisyCounter firstColumn;
    /**
     * Bubble diameter in pixels for the current level, parsed from Marble.sizeTexts in setupLevel.
     */
    private int bubbleSize;
    private double rowSpacing;
    /**
     * Set while a shot thread is running and cleared at the end of run; stopGame releases the
     * images itself only when this is null.
     */
    private Thread gameThread;
    /**
     * Checked by the shot thread after each long animation phase so that a stop ends the thread
     * early.
     */
    private boolean stopRequested;
    private Image background;
    /**
     * Indexed as grid[row][column]; odd rows are shifted half a bubble right, and their last cell
     * is created with kind 2.
     */
    private Marble[][] grid;
    private Marble shooter;
    /**
     * Set by showAimPath and cleared on every shot, so the dotted path preview lasts for one shot
     * only.
     */
    private CoinFlip showPath;
    /**
     * Snapshot taken by saveState just before a shot and consumed by undoShot; null means there is
     * nothing to undo.
     */
    private Marble[][] savedGrid;
    private Marble savedShooter;
    private CoinFlip savedDropped;
    private CoinFlip savedMissed;
    private CoinFlip savedAllBounced;
    /**
     * Colour of the shooter that undoShot replaced, offered first by randomColor on the next turn;
     * -1 when there is none.
     */
    private int pendingColor;
    /**
     * lastColor and repeats track the previous shooter colour and how many times in a row it has
     * been reused, for pickTargetColor.
     */
    private NoisyCounter lastColor;
    private NoisyCounter repeats;
    /**
     * Per-board flags read by awardEndBadges: dropped means some shot made marbles fall, missed
     * means some shot popped nothing, and allBounced stays true only while every shot has hit a
     * wall.
     */
    private CoinFlip dropped;
    private CoinFlip missed;
    private CoinFlip allBounced;
    private static final String hintBadgeName = decodeString(decodeChars(""));
    /**
     * Text built up per board: the committed level is appended in startPlay and the total won in
     * awardEndBadges.
     */
    public String statusText;
    /**
     * End-screen captions, each created lazily the first time the end screen needs it.
     */
    private BigText redBigText;
    private BigText greenBigText;
    /**
     * dialog holds the colour or answer dialog; resultDialog holds the message dialog and takes
     * priority for focus in focusOpenDialog.
     */
    private AppDialog dialog;
    private AppDialog resultDialog;
    /**
     * Buffer for ordinary repaints through drawFrame.
     */
    private BufferedImage frameBuffer;
    private Graphics2D frameGraphics;
    /**
     * Board without the moving shooter; the shot animation copies from it to erase the marble's
     * previous position.
     */
    private BufferedImage boardBuffer;
    private Graphics2D boardGraphics;
    /**
     * Buffer where the shot thread composes each animation frame before copying it to the screen.
     */
    private BufferedImage animBuffer;
    private Graphics2D animGraphics;
    /**
     * Tick counter that onTick advances; it drives the shooter slide-in (up to 10), the arrow
     * pulse and the end-screen curtain (up to 20).
     */
    private int frameCount;
    /**
     * Guards the state checks in the button and mouse-press handlers so that a shot, undo, path
     * preview or colour dialog cannot start together.
     */
    private Object lock;
    /**
     * Keys indexed by number for text lookups and badge awards throughout the class.
     */
    private static final String[] messageKeys = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    /**
     * The panel size matches the 480x460 buffers; state stays 0 until setupLevel builds the first
     * board.
     */
    protected BubbleShooterPanel(ClientContext game, GamePanel gamePanel, GameStatusPanel sidebar) {
        this.game = game;
        this.gamePanel = gamePanel;
        this.sidebar = sidebar;
        this.setSize(480, 460);
        this.colorCount = new NoisyCounter();
        this.showPath = new CoinFlip();
        this.dropped = new CoinFlip();
        this.missed = new CoinFlip();
        this.allBounced = new CoinFlip();
        this.state = 0;
        this.frameCount = 1;
        this.lock = new Object();
    }

    /**
     * Frames in states 2 and 3 are painted directly onto the component by run and startPlay, so a
     * normal repaint is skipped then to avoid painting over them.
     */
    public void update(Graphics graphics) {
        if (this.state != 2 && this.state != 3) {
            this.drawFrame(graphics, true);
        }
    }

    /**
     * Composes the background, the board, the aiming aids or the end-screen overlay into
     * frameBuffer and copies the result to the target in one drawImage call.
     */
    private void drawFrame(Graphics graphics, boolean repaintAll) {
        // The buffer is created on the first call and again after releaseImages has cleared it.
        if (this.frameBuffer == null) {
            this.frameBuffer = new BufferedImage(480, 460, BufferedImage.TYPE_INT_RGB);
            this.frameGraphics = (Graphics2D) this.frameBuffer.getGraphics();
            this.frameGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }

        this.drawBackground(this.frameGraphics);
        if (this.background != null) {
            this.frameGraphics.drawImage(this.background, 0, 0, this);
        }

        // Any state above 0 means setupLevel has created the grid, so the board can be drawn.
        if (this.state > 0) {
            this.drawBubbles(this.frameGraphics);
            // The condition reduces to state 1: the aiming aids and the shooter appear only while
            // waiting for a shot.
            if (this.state != 3 && this.state == 1) {
                // Aiming aids need a valid aim point; mouseMoved sets both coordinates to -1
                // inside the bottom band.
                if (this.mouseX >= 0 && this.mouseY >= 0) {
                    if (this.showPath.getValue()) {
                        // preview of the shot's path
                        Marble preview = this.shooter.copy();
                        this.animateShot(preview, this.frameGraphics, 0);
                        preview.draw(this.frameGraphics, 1);
                    }

                    this.drawAimArrow(this.frameGraphics);
                }

                // Slide-in offset for a new shooter: with round id 0 the step is 4, so the offset
                // falls from 40 by 4 each tick to 0 at frameCount 10; with round id 3 it falls
                // from 10 by 1.
                int step = 4 - this.sidebar.getRoundId();
                int offset = step * 10 - this.frameCount * step;
                if (offset < 0) {
                    offset = 0;
                }

                this.shooter.drawAt(this.frameGraphics, 0, offset);
            }
        }

        if (this.state == 5) {
            // The curtain runs over 20 ticks: progress is frameCount/20, capped at 1.
            double progress = this.frameCount < 20 ? this.frameCount / 20.0D : 1.0D;
            this.frameGraphics.setColor(Color.black);
            // Every second scan line down to lineLimit is drawn black; at progress 0.5 the limit
            // is 228, so 114 lines are drawn.
            int lineLimit = (int) (progress * 455.0D + 0.5D);

            for (int line = 0; line < lineLimit; line += 2) {
                this.frameGraphics.drawLine(0, line, 479, line);
            }

            BigText text;
            // The sidebar's isOver result chooses between the green caption and the red one.
            if (!this.sidebar.isOver()) {
                if (this.redBigText == null) {
                    this.redBigText = new BigText(this.game.texts.get(messageKeys[13]), new Color(255, 64, 64), 224, this);
                }
                text = this.redBigText;
            } else {
                if (this.greenBigText == null) {
                    this.greenBigText = new BigText(this.game.texts.get(messageKeys[11]), new Color(64, 255, 64), 224, this);
                }
                text = this.greenBigText;
            }

            // Ease-out for the caption's drop: at progress 0.25 the value is (0.5*4 + 0.25)/5 =
            // 0.45, putting the text at y 66; at progress 1 it rests at y 147.
            double eased = (Math.sqrt(progress) * 4.0D + progress) / 5.0D;
            text.drawText(this.frameGraphics, 240, (int) (eased * 147.0D), 0, 1);
            // The two hint lines appear only once the caption has stopped, which happens at
            // frameCount 20, and only if the setting is on.
            if (eased >= 1.0D && this.game.settings.showEndHint) {
                this.frameGraphics.setColor(Color.white);
                this.frameGraphics.setFont(GameApplet.smallBoldFont);
                StringDraw.drawOutlinedStringWithMaxWidth(this.frameGraphics, Color.black, this.game.texts.get(messageKeys[10]), 465, 410, 1, 460);
                StringDraw.drawOutlinedStringWithMaxWidth(this.frameGraphics, Color.black, this.game.texts.get(messageKeys[12]), 465, 445, 1, 460);
            }
        }

        graphics.drawImage(this.frameBuffer, 0, 0, this);
    }

    /**
     * Plays one shot on the thread started by mousePressed: it animates the flight, places the
     * marble, pops and drops marbles, then either starts a new board, ends the game or loads the
     * next shooter.
     */
    public void run() {
        // These sidebar graphics are handed to the sidebar's animation and scoring calls made
        // during the shot.
        Graphics canvasGraphics = this.sidebar.getGraphics();
        this.sidebar.animateStep(canvasGraphics);
        if (this.boardBuffer == null) {
            this.boardBuffer = new BufferedImage(480, 460, BufferedImage.TYPE_INT_RGB);
        }

        if (this.boardGraphics == null) {
            this.boardGraphics = (Graphics2D) this.boardBuffer.getGraphics();
            this.boardGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }

        // The board buffer is redrawn without the shooter so that the flight animation can restore
        // the pixels behind the moving marble.
        this.boardGraphics.drawImage(this.background, 0, 0, this);
        this.drawBubbles(this.boardGraphics);
        if (this.animBuffer == null) {
            this.animBuffer = new BufferedImage(480, 460, BufferedImage.TYPE_INT_RGB);
        }

        if (this.animGraphics == null) {
            this.animGraphics = (Graphics2D) this.animBuffer.getGraphics();
            this.animGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }

        Graphics graphics = this.getGraphics();
        this.animGraphics.drawImage(this.boardBuffer, 0, 0, this);
        // Mode 1 draws straight onto the component and leaves the shooter snapped to an empty
        // cell, whose indices are read next.
        this.animateShot(this.shooter, graphics, 1);
        int[] gridPos = this.shooter.getGridPos();
        int column = gridPos[0];
        int row = gridPos[1];
        int color = this.shooter.getColor();
        // The landing cell takes the shooter's colour with kind 0, the same kind that seeded
        // marbles use.
        this.grid[row][column].setStateAndColor(0, color);
        // A stop requested during the flight ends the thread here, before any scoring.
        if (this.stopRequested) {
            this.releaseImages();
            return;
        }

        this.animGraphics.drawImage(this.background, 0, 0, this);
        this.drawBubbles(this.animGraphics);
        graphics.drawImage(this.animBuffer, 0, 0, this);
        // Flood fill from the landing cell over same-coloured neighbours; the result includes the
        // new marble itself.
        boolean[][] matched = this.computeConnected(column, row, color);
        NoisyCounter matchCount = this.collectMatches(matched);
        // A group pops only when it has at least three marbles, the new one included.
        if (matchCount.getValue() >= 3) {
            DelayTimer popTimer = new DelayTimer(20);
            this.game.soundPlayer.startPlaying(matchCount.getValue());
            this.boardGraphics.drawImage(this.background, 0, 0, this);
            // The board buffer is rebuilt without the matched cells so that the pop frames are
            // drawn over a board that no longer shows them.
            this.drawFallingBubbles(this.boardGraphics, matched);
            // Pop style from the group size: 3 to 4 gives 0, 5 to 10 gives 1, 11 to 25 gives 2,
            // and more than 25 gives 3.
            int popStyle = 0;
            if (matchCount.getValue() > 25) {
                popStyle = 3;
            } else if (matchCount.getValue() > 10) {
                popStyle = 2;
            } else if (matchCount.getValue() > 4) {
                popStyle = 1;
            }

            for (int r = 0; r < this.rows.getValue(); ++r) {
                for (int c = 0; c < this.columns.getValue(); ++c) {
                    if (matched[r][c]) {
                        this.grid[r][c].jitter(popStyle);
                    }
                }
            }

            // Each frame advances every matched cell that is not yet empty; a cell whose
            // advanceFrame returns false is reset, and the loop repeats until no cell reports it
            // is still animating, at about one frame per 20 ms timer delay.
            int frame = 0;
            boolean popping;
            do {
                this.animGraphics.drawImage(this.boardBuffer, 0, 0, this);
                popping = false;
                for (int r = 0; r < this.rows.getValue(); ++r) {
                    for (int c = 0; c < this.columns.getValue(); ++c) {
                        if (matched[r][c] && !this.grid[r][c].isEmpty()) {
                            if (!this.grid[r][c].advanceFrame(frame)) {
                                this.grid[r][c].reset();
                            } else {
                                popping = true;
                            }

                            this.grid[r][c].draw(this.animGraphics);
                        }
                    }
                }

                ++frame;
                graphics.drawImage(this.animBuffer, 0, 0, this);
                popTimer.doDelay();
            } while (popping);

            // The sidebar is credited with the popped count.
            this.sidebar.applyMultiplier(canvasGraphics, matchCount, "10");
            if (this.stopRequested) {
                this.releaseImages();
                return;
            }

            // A popping shot that bounced off a wall earns this badge.
            if (this.shooter.hasBounced()) {
                this.game.server.awardBadge(messageKeys[15]);
            }

            // cells still on the board that are no longer connected to the top row
            boolean[][] falling = this.computeConnected(-1, -1, -1);
            // The attachment fill is turned into its complement: a cell falls when it is filled
            // but not reachable from the top row.
            for (int r = 0; r < this.rows.getValue(); ++r) {
                for (int c = 0; c < this.columns.getValue(); ++c) {
                    falling[r][c] = this.grid[r][c].isFilled() && !falling[r][c];
                }
            }

            NoisyCounter fallCount = this.collectMatches(falling);
            if (fallCount.getValue() >= 1) {
                // Each falling marble is copied before its cell is reset, so only the copy moves.
                Marble[] fallingMarbles = new Marble[fallCount.getValue()];
                int index = 0;
                for (int r = 0; r < this.rows.getValue(); ++r) {
                    for (int c = 0; c < this.columns.getValue(); ++c) {
                        if (falling[r][c]) {
                            fallingMarbles[index] = this.grid[r][c].copy();
                            // Horizontal speed lies in (-0.5, 0.5] and downward speed in [2.25,
                            // 6.75), so the marbles spread as they fall.
                            fallingMarbles[index].setVelocity(0.5D - Math.random(), 4.5D * (0.5D + Math.random()));
                            ++index;
                            this.grid[r][c].reset();
                        }
                    }
                }

                // The board buffer is rebuilt once, now without the dropped cells, and is reused
                // for every fall frame.
                this.boardGraphics.drawImage(this.background, 0, 0, this);
                this.drawBubbles(this.boardGraphics);
                boolean[] landed = new boolean[fallCount.getValue()];
                for (int i = 0; i < fallCount.getValue(); ++i) {
                    landed[i] = false;
                }

                int landedCount = 0;
                boolean draw = true;
                // While the timer returns false the frame is not drawn, but the positions still
                // advance, so the fall keeps its speed.
                DelayTimer fallTimer = new DelayTimer(200);

                while (true) {
                    if (draw) {
                        this.animGraphics.drawImage(this.boardBuffer, 0, 0, this);
                    }

                    for (int i = 0; i < fallCount.getValue(); ++i) {
                        if (!landed[i]) {
                            fallingMarbles[i].move(true);
                            if (draw) {
                                fallingMarbles[i].draw(this.animGraphics);
                            }

                            // A marble lands once its top edge passes y 455, near the bottom of
                            // the 460-pixel panel.
                            if (fallingMarbles[i].getPosition()[1] - this.bubbleSize * 0.5D > 455.0D) {
                                landed[i] = true;
                                // Each landed marble is credited to the sidebar separately.
                                this.sidebar.applyFactor(canvasGraphics, "2", "10");
                                ++landedCount;
                                // The last palette colour is the one startPlay reserves for the
                                // special marble, and dropping it earns the hint badge.
                                if (fallingMarbles[i].getColor() == Marble.palettes.length - 1) {
                                    this.game.server.awardBadge(hintBadgeName);
                                }
                            }
                        }
                    }

                    if (draw) {
                        graphics.drawImage(this.animBuffer, 0, 0, this);
                    }

                    draw = fallTimer.doDelay();
                    // The fall ends only after every copied marble has landed.
                    if (landedCount >= fallCount.getValue()) {
                        break;
                    }
                }

                if (this.stopRequested) {
                    this.releaseImages();
                    return;
                }

                // The tiered badge uses the smaller of the popped and dropped counts.
                this.game.server.awardBadges(messageKeys[14], Math.min(matchCount.getValue(), fallCount.getValue()), 2);
                if (this.sidebar.getWins() >= 10) {
                    this.game.server.awardBadges(messageKeys[16], this.shooter.getBounces(), 2);
                }

                // dropped is set only when a pop also made something fall.
                this.dropped.setCoin(true);
            }
        } else {
            // A shot that pops nothing sets missed, which blocks its end-of-board badge.
            this.missed.setCoin(true);
        }

        // One shot that does not bounce is enough to clear allBounced for the rest of the board.
        if (!this.shooter.hasBounced()) {
            this.allBounced.setCoin(false);
        }

        // An empty top row wins the board: state 3 blocks input, the badges are awarded, and
        // startPlay builds the next board on this same thread.
        if (this.isTopRowClear()) {
            this.state = 3;
            this.drawFrame(graphics, false);
            this.awardEndBadges(true);
            this.startPlay();
            return;
        }

        // A marble in the bottom row ends the game, with 1 passed to the game panel.
        if (this.isBottomRowFilled()) {
            this.gamePanel.onGameFinished(1);
            return;
        }

        // nextTurn either returns the panel to aiming (state 1) or opens the answer dialog (state
        // 4).
        this.nextTurn();
        if (this.stopRequested) {
            this.releaseImages();
            return;
        }

        // Clearing the thread reference tells stopGame that no shot thread is left to release the
        // images.
        this.gameThread = null;
    }

    /**
     * Tracks the aim point, ignoring movement while a dialog is open or a purchase is active.
     */
    public void mouseMoved(MouseEvent event) {
        if (this.dialog == null && this.resultDialog == null) {
            if (this.game.purchases.isActive()) {
                return;
            }

            this.mouseX = event.getX();
            this.mouseY = event.getY();
            // Points at or below 454 - 3/4 of the bubble size disable aiming; with size 32 that is
            // y 430 and below, which rules out flat or downward shots.
            if (this.mouseY >= 454 - this.bubbleSize * 3 / 4) {
                this.mouseY = -1;
                this.mouseX = -1;
            }

            this.repaint();
        }
    }

    public void mouseDragged(MouseEvent event) {
    }

    /**
     * Entering the panel sets the aim at once, without waiting for the first move.
     */
    public void mouseEntered(MouseEvent event) {
        this.mouseMoved(event);
    }

    /**
     * Leaving the panel clears the aim so the arrow and preview disappear.
     */
    public void mouseExited(MouseEvent event) {
        this.mouseY = -1;
        this.mouseX = -1;
        this.repaint();
    }

    /**
     * Starts a shot when the panel is aiming, no dialog or purchase is open and the host's cache
     * flag is true.
     */
    public void mousePressed(MouseEvent event) {
        synchronized (this.lock) {
            if (this.state != 1) {
                return;
            }

            if (this.focusOpenDialog()) {
                return;
            }

            if (this.game.purchases.isActive()) {
                return;
            }

            if (!this.game.host.cache.getValue()) {
                return;
            }

            // The press position becomes the aim; a press inside the disallowed bottom band leaves
            // the aim at -1 and fires nothing.
            this.mouseMoved(event);
            if (this.mouseX >= 0 && this.mouseY >= 0) {
                // Setting state 2 inside the lock before the thread starts makes any later click
                // or button action return early until the shot ends.
                this.state = 2;
                this.showPath.setCoin(false);
                // The snapshot must be taken before the thread changes the grid, or undo would
                // restore the new board.
                this.saveState();
                // As elsewhere, updateButtons takes three button settings, and the one for the
                // action just used is given -1; here all three get -1 for the duration of the
                // shot.
                this.sidebar.updateButtons(-1, -1, -1);
                this.sidebar.setEndGameEnabled(false);
                this.gameThread = new Thread(this);
                // As a daemon, the shot thread does not keep the JVM alive.
                this.gameThread.setDaemon(true);
                this.gameThread.start();
            }
        }
    }

    /**
     * A release brings any open dialog to the front again.
     */
    public void mouseReleased(MouseEvent event) {
        this.focusOpenDialog();
    }

    public void mouseClicked(MouseEvent event) {
    }

    /**
     * When both dialogs are open only the message dialog is closed, so the other dialog survives;
     * otherwise every dialog is closed.
     */
    public void onResult(BufferedPanel panel, int result) {
        if (this.dialog != null && this.resultDialog != null) {
            this.resultDialog.dispose();
            this.resultDialog = null;
        } else {
            this.closeDialogs(false);
        }

        if (panel instanceof SelectionPanel) {
            // A negative selection leaves the shooter's colour unchanged.
            if (result < 0) {
                return;
            }

            this.shooter.setColor(result);
            return;
        }

        // This dialog is opened by nextTurn when the sidebar cannot spin: result 1 doubles the
        // bonus and continues play, and any other result finishes the game with 0.
        if (panel instanceof AnswerPanel) {
            this.closeDialogs(false);
            if (result == 1) {
                this.sidebar.doubleBonus();
                this.nextTurn();
                return;
            }

            this.gamePanel.onGameFinished(0);
            return;
        }

        // Result 1 from the message dialog opens the credit purchase page.
        if (panel instanceof ButtonMessagePanel && result == 1) {
            this.game.parameters.showCreditPurchasePage();
        }
    }

    /**
     * Loads the level's geometry into counters, resets the per-level fields and builds the first
     * board; level indexes both the size table and the per-level tables.
     */
    protected void setupLevel(int level) {
        this.state = 0;
        this.closeDialogs(false);
        // Row spacing depends on the bubble size, so it is derived from the same size text that
        // the next lines parse.
        this.rowSpacing = Integer.parseInt(Marble.sizeTexts[level]) * rowHeightFactor;
        this.columns = new NoisyCounter(columnsPerLevel[level]);
        this.rows = new NoisyCounter(rowsPerLevel[level]);
        this.filledColumns = new NoisyCounter(filledColumnsPerLevel[level]);
        this.filledRows = new NoisyCounter(filledRowsPerLevel[level]);
        this.firstColumn = new NoisyCounter(firstColumnPerLevel[level]);
        this.bubbleSize = Integer.parseInt(Marble.sizeTexts[level]);
        this.pendingColor = -1;
        this.stopRequested = false;
        this.statusText = "";
        this.startPlay();
    }

    /**
     * The end screen animates over the next 20 ticks, starting from frameCount 0; input is
     * detached without awarding win badges.
     */
    protected void showEndScreen() {
        this.state = 5;
        this.awardEndBadges(false);
        this.frameCount = 0;
        this.repaint();
    }

    /**
     * In aiming state the first 10 ticks always repaint (the shooter slide-in); after that only
     * every fourth tick repaints, and only while aiming, to pulse the arrow. On the end screen
     * ticks continue until frame 20.
     */
    protected void onTick(boolean fourthTick) {
        if (this.state == 1) {
            if (this.frameCount < 10 || this.mouseX >= 0 && this.mouseY >= 0 && fourthTick) {
                ++this.frameCount;
                this.repaint();
            }
            return;
        }

        if (this.state == 5 && this.frameCount < 20) {
            ++this.frameCount;
            this.repaint();
        }
    }

    /**
     * Turns on the dotted path preview for the current shot.
     */
    protected void showAimPath() {
        synchronized (this.lock) {
            if (this.state != 1) {
                return;
            }

            if (this.focusOpenDialog()) {
                return;
            }

            this.showPath.setCoin(true);
            this.repaint();
            this.sidebar.updateButtons(-1, 0, 0);
        }
    }

    /**
     * Restores the board, shooter and flags as they were before the last shot; because savedGrid
     * is then cleared, only one undo is possible per shot.
     */
    protected void undoShot() {
        synchronized (this.lock) {
            if (this.state != 1) {
                return;
            }

            if (this.focusOpenDialog()) {
                return;
            }

            for (int r = 0; r < this.grid.length; ++r) {
                for (int c = 0; c < this.grid[r].length; ++c) {
                    // The saved copies themselves become the live cells, which is why the snapshot
                    // is dropped right after.
                    this.grid[r][c] = this.savedGrid[r][c];
                }
            }

            this.repaint();
            this.savedGrid = null;
            // The colour of the shooter being replaced is kept so that the next turn can offer it
            // again through randomColor.
            this.pendingColor = this.shooter.getColor();
            this.shooter = this.savedShooter;
            this.savedShooter = null;
            this.dropped.setCoin(this.savedDropped.getValue());
            this.missed.setCoin(this.savedMissed.getValue());
            this.allBounced.setCoin(this.savedAllBounced.getValue());
            this.sidebar.updateButtons(0, -1, 0);
        }
    }

    /**
     * Opens the colour dialog; the chosen colour reaches the shooter through onResult.
     */
    protected void chooseColor() {
        synchronized (this.lock) {
            if (this.state != 1) {
                return;
            }

            if (this.focusOpenDialog()) {
                return;
            }

            this.sidebar.updateButtons(0, 0, -1);
            this.dialog = new AppDialog(this);
            SelectionPanel selectionPanel = new SelectionPanel(this.game, this.colorCount.getValue(), this.shooter.getColor());
            this.dialog.show(this.game.host, selectionPanel);
        }
    }

    /**
     * Replaces any message dialog with a new button message dialog; keepDialog stops the other
     * dialog from being closed first.
     */
    public void showMessageDialog(boolean keepDialog) {
        synchronized (this.lock) {
            this.closeDialogs(keepDialog);
            this.resultDialog = new AppDialog(this);
            ButtonMessagePanel messagePanel = new ButtonMessagePanel(this.game);
            this.resultDialog.show(this.game.host, messagePanel);
        }
    }

    /**
     * Closes the dialogs and detaches input, then polls every 100 ms until a shot or board build
     * ends; returns true if the panel has not reached the end screen.
     */
    protected boolean pauseAndWait() {
        if (this.state >= 1 && this.state <= 3) {
            this.closeDialogs(false);
            this.detachInput();

            while (this.state == 2 || this.state == 3) {
                Tools.sleep(100L);
            }

            // Input is detached again because a board that finished during the wait calls
            // attachInput in startPlay.
            this.detachInput();
            return this.state < 5;
        } else {
            return false;
        }
    }

    /**
     * Closes the message dialog, and the other dialog unless keepDialog is set; the one left open
     * is brought to the front.
     */
    public void closeDialogs(boolean keepDialog) {
        if (this.dialog != null && !keepDialog) {
            this.dialog.dispose();
            this.dialog = null;
        }

        if (this.resultDialog != null) {
            this.resultDialog.dispose();
            this.resultDialog = null;
        }

        if (this.dialog != null) {
            this.dialog.toFront();
        }
    }

    /**
     * Requests a stop; with no shot thread running the images are released here, otherwise the
     * thread releases them at its next check. Exceptions are swallowed so that stopping always
     * completes.
     */
    protected void stopGame() {
        this.stopRequested = true;

        try {
            this.detachInput();
            if (this.gameThread == null) {
                this.releaseImages();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new board: it commits the bet to get the level, seeds and groups colours, may place
     * the special marble, reveals the cells in zigzag order and loads the first shooter.
     */
    private void startPlay() {
        this.state = 3;
        int level = this.sidebar.commitBet();
        this.statusText = this.statusText + "" + level;
        // Colour count grows with the level: levels 1 and 2 give 3 colours, 3 and 4 give 4, 5 and
        // 6 give 5.
        this.colorCount.setValue(3 + (level - 1) / 2);
        // The cap keeps the last palette entry out of normal play, since it is reserved for the
        // special marble.
        if (this.colorCount.getValue() > Marble.palettes.length - 1) {
            this.colorCount.setValue(Marble.palettes.length - 1);
        }

        this.createBackBuffer();
        // The board is built in a separate array and only copied into grid during the reveal, so
        // drawBubbles sees the cells appear one by one.
        Marble[][] cells = new Marble[this.rows.getValue()][this.columns.getValue()];
        int filled = 0;
        for (int row = 0; row < this.rows.getValue(); ++row) {
            for (int column = 0; column < this.columns.getValue(); ++column) {
                int kind = 0;
                int color = -1;
                // odd rows are shifted by half a bubble and have one cell less
                if (row % 2 == 0 || column < this.columns.getValue() - 1) {
                    // A cell is seeded when it lies in the first filledRows rows and in the seeded
                    // column range, which is one column shorter on odd rows; other cells get kind
                    // 1.
                    if (column >= this.firstColumn.getValue() && (row % 2 == 0 && column < this.firstColumn.getValue() + this.filledColumns.getValue() || row % 2 == 1 && column < this.firstColumn.getValue() + this.filledColumns.getValue() - 1) && row < this.filledRows.getValue()) {
                        color = (int) (Math.random() * this.colorCount.getValue());
                        ++filled;
                    } else {
                        kind = 1;
                    }
                } else {
                    kind = 2;
                }

                // Centre position: with size 32, row 1 column 0 sits at x 16 + 0 + 16 = 32, while
                // row 0 column 0 sits at x 16.
                double x = (row % 2 == 0 ? 0.0D : this.bubbleSize * 0.5D) + column * this.bubbleSize + this.bubbleSize * 0.5D;
                double y = row * this.rowSpacing + this.bubbleSize * 0.5D;
                cells[row][column] = new Marble(this.game, this, this.sidebar.getRoundId(), kind, color, column, row, x, y);
            }
        }

        // copy colors onto neighbouring cells so that groups form
        int copies = (int) (filled * groupingRatios[this.sidebar.getRoundId()] + 0.5D);
        // Each copy picks a random filled cell in the seeded rows, then keeps drawing random cells
        // until it hits a filled hex neighbour, and paints that neighbour in the source colour.
        for (int done = 0; done < copies; ++done) {
            int sourceColumn;
            int sourceRow;
            do {
                sourceColumn = (int) (Math.random() * this.columns.getValue());
                sourceRow = (int) (Math.random() * this.filledRows.getValue());
            } while (!cells[sourceRow][sourceColumn].isFilled());

            int sourceColor = cells[sourceRow][sourceColumn].getColor();
            while (true) {
                int targetColumn = (int) (Math.random() * this.columns.getValue());
                int targetRow = (int) (Math.random() * this.filledRows.getValue());
                if (cells[targetRow][targetColumn].isFilled() && areNeighbours(sourceColumn, sourceRow, targetColumn, targetRow)) {
                    cells[targetRow][targetColumn].setColor(sourceColor);
                    break;
                }
            }
        }

        // make sure every color is present at least once
        int missingColor = this.findFreeColor(cells);
        // Recolouring may overwrite the only marble of another colour, so the check runs again
        // after every change until no colour is missing.
        while (missingColor >= 0) {
            int column;
            int row;
            do {
                column = (int) (Math.random() * this.columns.getValue());
                row = (int) (Math.random() * this.filledRows.getValue());
            } while (!cells[row][column].isFilled());

            cells[row][column].setColor(missingColor);
            missingColor = this.findFreeColor(cells);
        }

        // The special marble is considered only for a registered player whose badge is active, not
        // yet owned and has a positive threshold.
        if (this.game.server.isRegistered() && hintBadgeName != null) {
            Badge badge = this.game.server.getBadge(hintBadgeName);
            if (badge != null) {
                int threshold = badge.getThreshold();
                if (badge.isActive() && !badge.isOwned() && threshold > 0) {
                    int difficulty = this.sidebar.getRoundId();
                    // Higher round ids need lower levels (round 3 from level 2, round 0 from level
                    // 5), and then the chance is 1 in threshold.
                    if ((difficulty == 3 && level >= 2 || difficulty == 2 && level >= 3 || difficulty == 1 && level >= 4 || difficulty == 0 && level >= 5) && (int) (Math.random() * threshold) == 0) {
                        while (true) {
                            int column = (int) (Math.random() * this.columns.getValue());
                            // The row is drawn from 1 to rows - 1, so the special marble is never
                            // placed in the top row; with 13 rows it falls in rows 1 to 12.
                            int row = 1 + (int) (Math.random() * (this.rows.getValue() - 1.0D));
                            Marble cell = cells[row][column];
                            if (!cell.isFilled()) {
                                continue;
                            }

                            cell.setColor(Marble.palettes.length - 1);
                            break;
                        }
                    }
                }
            }
        }

        Graphics graphics = this.getGraphics();
        this.grid = new Marble[this.rows.getValue()][this.columns.getValue()];
        // The reveal delay per marble grows with the round id: 40 ms for round 0 and 220 ms for
        // round 3.
        DelayTimer revealTimer = new DelayTimer(40 + this.sidebar.getRoundId() * 60);
        boolean draw = true;

        // reveal the board row by row in a zigzag order
        for (int row = 0; row < this.rows.getValue(); ++row) {
            int start;
            int end;
            int direction;
            if (row % 2 == 0) {
                start = 0;
                end = this.columns.getValue();
                direction = 1;
            } else {
                start = this.columns.getValue() - 1;
                end = -1;
                direction = -1;
            }

            for (int column = start; column != end; column += direction) {
                this.grid[row][column] = cells[row][column];
                // Only filled cells cost a frame and a delay; empty cells are copied in at once,
                // and nothing is drawn if the component has no graphics.
                if (cells[row][column].isFilled() && graphics != null) {
                    if (draw) {
                        this.drawFrame(graphics, false);
                    }

                    draw = revealTimer.doDelay();
                }
            }
        }

        // The per-board flags start cleared, except allBounced, which a single shot without a
        // bounce will clear.
        this.dropped.setCoin(false);
        this.missed.setCoin(false);
        this.allBounced.setCoin(true);
        this.attachInput();
        this.savedGrid = null;
        this.savedShooter = null;
        // lastColor starts from the text at message key 9, parsed the same way as the level
        // tables.
        this.lastColor = new NoisyCounter(messageKeys[9]);
        this.repeats = new NoisyCounter();
        this.nextTurn();
    }

    /**
     * Listeners are removed before being added so that repeated calls never register the panel
     * twice.
     */
    private void attachInput() {
        this.removeMouseMotionListener(this);
        this.removeMouseListener(this);
        this.setCursor(crosshairCursor);
        this.addMouseMotionListener(this);
        this.addMouseListener(this);
        this.mouseY = -1;
        this.mouseX = -1;
    }

    /**
     * The background image is built once and reused until releaseImages clears it.
     */
    private void createBackBuffer() {
        if (this.background != null) {
            return;
        }

        this.background = this.createImage(480, 460);
        this.drawBackground(this.background.getGraphics());
    }

    /**
     * Returns the lowest colour below colorCount that no filled cell in the seeded rows uses, or
     * -1 when every colour is present.
     */
    private int findFreeColor(Marble[][] cells) {
        boolean[] used = new boolean[this.colorCount.getValue()];

        for (int row = 0; row < this.filledRows.getValue(); ++row) {
            for (int column = 0; column < this.columns.getValue(); ++column) {
                if (cells[row][column].isFilled()) {
                    used[cells[row][column].getColor()] = true;
                }
            }
        }

        for (int color = 0; color < this.colorCount.getValue(); ++color) {
            if (!used[color]) {
                return color;
            }
        }

        return -1;
    }

    /**
     * Loads the next shooter, or, if the sidebar cannot spin, opens the answer dialog and waits in
     * state 4.
     */
    private void nextTurn() {
        if (!this.sidebar.canSpin()) {
            this.sidebar.updateButtons(-1, -1, -1);
            this.dialog = new AppDialog(this);
            AnswerPanel answerPanel = new AnswerPanel(this.game, this);
            this.dialog.show(this.game.host, answerPanel);
            this.state = 4;
            return;
        }

        // The undo button is offered only when a snapshot exists.
        this.sidebar.updateButtons(1, this.savedGrid != null ? 1 : -1, 1);
        this.sidebar.setEndGameEnabled(true);
        boolean[] present = new boolean[this.colorCount.getValue()];

        for (int i = 0; i < this.colorCount.getValue(); ++i) {
            present[i] = false;
        }

        // Colours outside 0..colorCount-1, such as -1 or the special colour, do not count as
        // present.
        for (int row = 0; row < this.rows.getValue(); ++row) {
            for (int column = 0; column < this.columns.getValue(); ++column) {
                int color = this.grid[row][column].getColor();
                if (color >= 0 && color < this.colorCount.getValue()) {
                    present[color] = true;
                }
            }
        }

        int nextColor = this.pickTargetColor(present);
        // New shooters start at the launch point (240, 454 - size/4) with no grid cell (-1, -1)
        // until a shot snaps them.
        this.shooter = new Marble(this.game, this, this.sidebar.getRoundId(), 0, nextColor, -1, -1, 240.0D, 454 - this.bubbleSize / 4);
        this.frameCount = 0;
        this.state = 1;
        this.repaint();
    }

    /**
     * Picks a colour present on the board, re-drawing a repeat of the previous colour up to
     * repeats - 2 times; for example, after three repeats one redraw is allowed. A repeat that is
     * kept increases the counter, and a new colour resets it to 0.
     */
    private int pickTargetColor(boolean[] present) {
        int retries = this.repeats.getValue() - 2;

        while (true) {
            int color = this.randomColor(present);
            if (color != this.lastColor.getValue()) {
                this.lastColor.setValue(color);
                this.repeats.setValue("0");
                return color;
            }

            if (retries <= 0) {
                this.repeats.increment();
                return color;
            }

            --retries;
        }
    }

    /**
     * Returns the pending colour if it is still on the board, otherwise random colours until one
     * is present; the pending colour is used once either way.
     */
    private int randomColor(boolean[] present) {
        while (true) {
            int candidate;
            if (this.pendingColor >= 0) {
                candidate = this.pendingColor;
                this.pendingColor = -1;
            } else {
                candidate = (int) (Math.random() * this.colorCount.getValue());
            }

            if (present[candidate]) {
                return candidate;
            }
        }
    }

    /**
     * Always detaches input; on a won board it awards the win-tier, payout, no-drop, no-miss,
     * per-difficulty and all-bounced badges, then runs the sidebar countdown.
     */
    private void awardEndBadges(boolean won) {
        this.detachInput();
        if (!won) {
            return;
        }

        // The win-tier badge level comes from a fixed table of (round id, wins) pairs, from tier 1
        // for round 0 with 3 wins up to tier 10 for round 3 with 7 wins; other pairs award no
        // tier.
        int difficulty = this.sidebar.getRoundId();
        int wins = this.sidebar.getWins();
        if (difficulty == 0 && wins == 3) {
            this.game.server.awardBadges(messageKeys[2], 1, 2);
        } else if (difficulty == 0 && wins == 4) {
            this.game.server.awardBadges(messageKeys[2], 2, 2);
        } else if (difficulty == 1 && wins == 3) {
            this.game.server.awardBadges(messageKeys[2], 3, 2);
        } else if (difficulty == 1 && wins == 4) {
            this.game.server.awardBadges(messageKeys[2], 4, 2);
        } else if (difficulty == 1 && wins == 5) {
            this.game.server.awardBadges(messageKeys[2], 5, 2);
        } else if (difficulty == 2 && wins == 5) {
            this.game.server.awardBadges(messageKeys[2], 6, 2);
        } else if (difficulty == 2 && wins == 6) {
            this.game.server.awardBadges(messageKeys[2], 7, 2);
        } else if (difficulty == 3 && wins == 5) {
            this.game.server.awardBadges(messageKeys[2], 8, 2);
        } else if (difficulty == 3 && wins == 6) {
            this.game.server.awardBadges(messageKeys[2], 9, 2);
        } else if (difficulty == 3 && wins == 7) {
            this.game.server.awardBadges(messageKeys[2], 10, 2);
        }

        this.game.server.awardBadges(messageKeys[8], this.sidebar.remainingPayout(), 1);
        // No marble fell during the whole board: the badge level is the round id plus one.
        if (!this.dropped.getValue()) {
            this.game.server.awardBadges(messageKeys[0], difficulty + 1, 2);
        }

        if (!this.missed.getValue()) {
            this.game.server.awardBadge(messageKeys[7]);
        }

        if (difficulty == 0) {
            this.game.server.awardBadges(messageKeys[6], wins, 2);
        } else if (difficulty == 1) {
            this.game.server.awardBadges(messageKeys[4], wins, 2);
        } else if (difficulty == 2) {
            this.game.server.awardBadges(messageKeys[5], wins, 2);
        } else if (difficulty == 3) {
            this.game.server.awardBadges(messageKeys[3], wins, 2);
        }

        if (this.allBounced.getValue()) {
            this.game.server.awardBadge(messageKeys[1]);
        }

        this.sidebar.runCountdown();
        this.statusText = this.statusText + "" + this.sidebar.totalWon();
    }

    /**
     * Null cells are skipped because during the reveal grid is only partly filled.
     */
    private void drawBubbles(Graphics graphics) {
        for (int row = 0; row < this.rows.getValue(); ++row) {
            for (int column = 0; column < this.columns.getValue(); ++column) {
                if (this.grid[row][column] != null) {
                    this.grid[row][column].draw(graphics);
                }
            }
        }
    }

    /**
     * Draws every cell that is not marked, which is used to build a board without the popping
     * group.
     */
    private void drawFallingBubbles(Graphics graphics, boolean[][] skipped) {
        for (int row = 0; row < this.rows.getValue(); ++row) {
            for (int column = 0; column < this.columns.getValue(); ++column) {
                if (!skipped[row][column]) {
                    this.grid[row][column].draw(graphics);
                }
            }
        }
    }

    /**
     * Draws a triangle pointing at the mouse: its tip lies 1.4 bubble sizes from the shooter
     * centre, and its base half-width is a tenth of that, so size 30 gives a 42 px arrow with 4.2
     * px sides.
     */
    private void drawAimArrow(Graphics2D graphics) {
        double[] position = this.shooter.getPosition();
        double originX = position[0];
        double originY = position[1];
        double deltaX = this.mouseX - originX;
        double deltaY = this.mouseY - originY;
        double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        double scale = this.bubbleSize * 1.4D / distance;
        double tipX = deltaX * scale;
        double tipY = deltaY * scale;
        double sideX = tipY * 0.1D;
        double sideY = -tipX * 0.1D;
        double otherSideX = -sideX;
        double otherSideY = -sideY;
        int[] xPoints = new int[]{(int) (originX + tipX + 0.5D), (int) (originX + sideX + 0.5D), (int) (originX + otherSideX + 0.5D)};
        int[] yPoints = new int[]{(int) (originY + tipY + 0.5D), (int) (originY + sideY + 0.5D), (int) (originY + otherSideY + 0.5D)};
        Color[] colors = this.shooter.getColors();
        // The fill factor cycles once every 50 frames between 0.55 and 1.15, so the arrow darkens
        // and brightens.
        double pulse = 0.85D + Math.sin(6.283185307179586D * ((this.frameCount + 37) % 50) * 0.02D) * 0.3D;
        graphics.setColor(shadeColor(colors[1], pulse));
        graphics.fillPolygon(xPoints, yPoints, 3);
        graphics.setColor(colors[0]);
        graphics.drawPolygon(xPoints, yPoints, 3);
    }

    /**
     * Factors below 1 scale each channel down; factors above 1 move each channel toward 255 by the
     * excess, so 200 at 1.15 becomes 208 and 200 at 0.55 becomes 110.
     */
    private static Color shadeColor(Color color, double factor) {
        if (factor == 1.0D) {
            return color;
        }

        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        if (factor < 1.0D) {
            red = (int) (red * factor + 0.5D);
            green = (int) (green * factor + 0.5D);
            blue = (int) (blue * factor + 0.5D);
        } else {
            double lighten = factor - 1.0D;
            red = (int) (red + (255 - red) * lighten + 0.5D);
            green = (int) (green + (255 - green) * lighten + 0.5D);
            blue = (int) (blue + (255 - blue) * lighten + 0.5D);
        }

        return new Color(red, green, blue);
    }

    // mode 0 traces the path as dots, mode 1 animates the flying marble
    private void animateShot(Marble marble, Graphics graphics, int mode) {
        // The direction is taken from the fixed launch point, not from the marble's position, so
        // the preview copy and the real shot follow the same path.
        double directionX = this.mouseX - 240.0D;
        double directionY = this.mouseY - (454 - this.bubbleSize / 4);
        if (mode == 1) {
            this.drawFrame(graphics, false);
        }

        // The velocity is scaled so that each step moves 2.5 px along the aim, whatever the
        // distance to the mouse.
        double speedScale = 2.5D / Math.sqrt(directionX * directionX + directionY * directionY);
        marble.setVelocity(directionX * speedScale, directionY * speedScale);
        // Half a pixel more than the radius so that the repaint rectangles fully cover the
        // marble's antialiased edge.
        double radius = this.bubbleSize * 0.5D + 0.5D;
        boolean hit = false;
        boolean draw = true;
        double[] previous = marble.getPosition();
        if (mode == 0) {
            graphics.setColor(this.shooter.getColors()[0]);
        }

        DelayTimer timer = null;
        if (mode == 1) {
            timer = new DelayTimer(400);
        }

        while (true) {
            marble.move(false);
            double[] position = marble.getPosition();
            // The marble bounces as soon as its edge touches either side wall.
            if (position[0] - this.bubbleSize * 0.5D <= 0.0D || position[0] + this.bubbleSize * 0.5D >= 480.0D) {
                marble.bounce();
            }

            // Reaching the ceiling counts as a hit, so the marble snaps into the top row.
            if (position[1] - this.bubbleSize * 0.5D <= 0.0D) {
                hit = true;
            }

            if (!hit) {
                for (int row = 0; row < this.rows.getValue(); ++row) {
                    for (int column = 0; column < this.columns.getValue(); ++column) {
                        if (this.grid[row][column].isNear(position[0], position[1])) {
                            hit = true;
                        }
                    }
                }
            }

            if (mode == 1) {
                if (draw) {
                    // Dirty-rectangle update: the old area is restored from the board buffer, the
                    // marble is drawn at its new place, and only the union of the old and new
                    // rectangles is copied to the screen.
                    int oldLeft = (int) (previous[0] - radius) - 1;
                    int oldTop = (int) (previous[1] - radius) - 1;
                    int oldRight = (int) (previous[0] + radius) + 1;
                    int oldBottom = (int) (previous[1] + radius) + 1;
                    this.animGraphics.drawImage(this.boardBuffer, oldLeft, oldTop, oldRight, oldBottom, oldLeft, oldTop, oldRight, oldBottom, this);
                    marble.draw(this.animGraphics);
                    int newLeft = (int) (position[0] - radius) - 1;
                    int newTop = (int) (position[1] - radius) - 1;
                    int newRight = (int) (position[0] + radius) + 1;
                    int newBottom = (int) (position[1] + radius) + 1;
                    int left = oldLeft < newLeft ? oldLeft : newLeft;
                    int top = oldTop < newTop ? oldTop : newTop;
                    int right = oldRight > newRight ? oldRight : newRight;
                    int bottom = oldBottom > newBottom ? oldBottom : newBottom;
                    graphics.drawImage(this.animBuffer, left, top, right, bottom, left, top, right, bottom, this);
                    previous = position;
                }

                draw = timer.doDelay();
            } else {
                // The preview plots one pixel per 2.5 px step, which gives a dotted line.
                graphics.fillRect((int) (position[0] + 0.5D), (int) (position[1] + 0.5D), 1, 1);
            }

            if (!hit) {
                continue;
            }

            // snap to the nearest empty cell
            double bestDistance = this.bubbleSize + 1.0D;
            int bestColumn = -1;
            int bestRow = -1;
            for (int row = 0; row < this.rows.getValue(); ++row) {
                for (int column = 0; column < this.columns.getValue(); ++column) {
                    if (this.grid[row][column].isEmpty()) {
                        double distance = this.grid[row][column].distanceTo(position[0], position[1]);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            bestColumn = column;
                            bestRow = row;
                        }
                    }
                }
            }

            double[] target = this.grid[bestRow][bestColumn].getPosition();
            // The marble takes the cell's exact centre and indices, which run then reads back with
            // getGridPos.
            marble.setPosition(bestColumn, bestRow, target[0], target[1]);
            return;
        }
    }

    // color < 0 marks everything still attached to the top row
    private boolean[][] computeConnected(int column, int row, int color) {
        boolean[][] marked = new boolean[this.rows.getValue()][this.columns.getValue()];

        for (int r = 0; r < this.rows.getValue(); ++r) {
            for (int c = 0; c < this.columns.getValue(); ++c) {
                if (color >= 0) {
                    marked[r][c] = c == column && r == row;
                } else {
                    marked[r][c] = r == 0 && this.grid[r][c].isFilled();
                }
            }
        }

        // Full scans repeat until one pass marks nothing new, so a group grows by at least one
        // ring per pass until it is complete.
        boolean changed;
        do {
            changed = false;
            for (int r = 0; r < this.rows.getValue(); ++r) {
                for (int c = 0; c < this.columns.getValue(); ++c) {
                    if (this.isConnectedCell(marked, c, r, color)) {
                        marked[r][c] = true;
                        changed = true;
                    }
                }
            }
        } while (changed);

        return marked;
    }

    /**
     * True when a cell can join the marking: it is not already a marked filled cell, its colour
     * matches (or, in attachment mode, is any non-negative colour), and one of its hex neighbours
     * is already marked.
     */
    private boolean isConnectedCell(boolean[][] marked, int column, int row, int color) {
        if (this.grid[row][column].isFilled() && marked[row][column]) {
            return false;
        }

        int cellColor = this.grid[row][column].getColor();
        if (color >= 0) {
            if (cellColor != color) {
                return false;
            }
        } else if (cellColor < 0) {
            return false;
        }

        // The 3x3 window around the cell is narrowed to the six hex neighbours by areNeighbours.
        for (int r = row - 1; r <= row + 1; ++r) {
            for (int c = column - 1; c <= column + 1; ++c) {
                if (c >= 0 && c < this.columns.getValue() && r >= 0 && r < this.rows.getValue() && marked[r][c] && areNeighbours(column, row, c, r)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Cells in the same row are neighbours at column ±1; in the rows above and below, the same
     * column is a neighbour, plus column - 1 from an even row or column + 1 from an odd row,
     * because odd rows are shifted right. For example, (3, row 2) touches columns 2 and 3 in rows
     * 1 and 3.
     */
    private static boolean areNeighbours(int column, int row, int otherColumn, int otherRow) {
        int columnDelta = otherColumn - column;
        int rowDelta = otherRow - row;
        return rowDelta == 0 && (columnDelta == -1 || columnDelta == 1) || (rowDelta == -1 || rowDelta == 1) && (columnDelta == 0 || row % 2 == 0 && columnDelta == -1 || row % 2 == 1 && columnDelta == 1);
    }

    /**
     * Counts the marked cells.
     */
    private NoisyCounter collectMatches(boolean[][] marked) {
        NoisyCounter count = new NoisyCounter();

        for (int row = 0; row < this.rows.getValue(); ++row) {
            for (int column = 0; column < this.columns.getValue(); ++column) {
                if (marked[row][column]) {
                    count.increment();
                }
            }
        }

        return count;
    }

    /**
     * An empty top row means the board has been cleared.
     */
    private boolean isTopRowClear() {
        for (int column = 0; column < this.columns.getValue(); ++column) {
            if (this.grid[0][column].isFilled()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Any filled cell in the last row ends the game.
     */
    private boolean isBottomRowFilled() {
        for (int column = 0; column < this.columns.getValue(); ++column) {
            if (this.grid[this.rows.getValue() - 1][column].isFilled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deep-copies every cell and the shooter, and takes fresh copies of the three per-board flags,
     * so that the shot cannot change the snapshot.
     */
    private void saveState() {
        this.savedGrid = new Marble[this.grid.length][];

        for (int row = 0; row < this.grid.length; ++row) {
            this.savedGrid[row] = new Marble[this.grid[row].length];
            for (int column = 0; column < this.grid[row].length; ++column) {
                this.savedGrid[row][column] = this.grid[row][column].copy();
            }
        }

        this.savedShooter = this.shooter.copy();
        this.savedDropped = new CoinFlip(this.dropped.getValue());
        this.savedMissed = new CoinFlip(this.missed.getValue());
        this.savedAllBounced = new CoinFlip(this.allBounced.getValue());
    }

    /**
     * Brings the message dialog forward first, then the other dialog; returns true if either was
     * open, so callers can ignore the input that arrived.
     */
    private boolean focusOpenDialog() {
        if (this.resultDialog != null) {
            this.resultDialog.toFront();
            return true;
        } else if (this.dialog != null) {
            this.dialog.toFront();
            return true;
        } else {
            return false;
        }
    }

    private void detachInput() {
        this.removeMouseListener(this);
        this.removeMouseMotionListener(this);
        this.setCursor(defaultCursor);
    }

    /**
     * Flushes and drops all four images; startPlay and drawFrame recreate them on demand, and
     * exceptions are ignored so that a stop always completes.
     */
    private void releaseImages() {
        try {
            if (this.background != null) {
                this.background.flush();
                this.background = null;
            }

            if (this.boardBuffer != null) {
                this.boardBuffer.flush();
                this.boardBuffer = null;
            }

            if (this.animBuffer != null) {
                this.animBuffer.flush();
                this.animBuffer = null;
            }

            if (this.frameBuffer != null) {
                this.frameBuffer.flush();
                this.frameBuffer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * An array of exactly one character gets an extra XOR with 'U' before decodeString; longer
     * arrays pass through unchanged.
     */
    private static char[] decodeChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 'U';
        }

        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by its position modulo 5, and
     * interns the result so that equal results share one String instance.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 27;
                    break;
                case 1:
                    chars[i] ^= 99;
                    break;
                case 2:
                    chars[i] ^= 30;
                    break;
                case 3:
                    chars[i] ^= 6;
                    break;
                default:
                    chars[i] ^= 'U';
            }
        }

        return (new String(chars)).intern();
    }
}
