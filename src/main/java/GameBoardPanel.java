/*
 * Runs one bubble-shooter style board. A game thread started by startGame loops over rounds: it
 * slides the title art away, builds a grid of colored tiles in offset rows, waits for a click,
 * then steps shots, dropping tiles, popups and a missile every frame until the board settles or
 * the round ends. The phase counter drives the flow: 1 before a board exists, 2 intro waiting for
 * a click, 3 playing, 4 round finished, 5 ending, 6 loss screen shown, and 7 set by gameOver.
 * Mouse handlers, togglePause and finishRound can run on other threads against the same board, so
 * they and the loop's update and draw steps synchronize on lock. After the rounds end the thread
 * may show a continue overlay and poll runState, which finishPurchase sets to 2 to resume play and
 * clearRunState sets to -1 to stop.
 */
import com.playray.bigtext.BigText;
import com.playray.client.ImageManager;
import com.playray.client.Parameters;
import com.playray.client.SPanel;
import com.playray.client.SoundManager;
import com.playray.client.StringDraw;
import com.playray.client.TextManager;
import com.playray.credit.Product;
import com.playray.credit.PurchaseFrame;
import com.playray.credit.PurchaseHandler;
import com.playray.singleclient.SingleClient;
import com.playray.tools.DelayTimer;
import com.playray.tools.Tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

/**
 * Also acts as the PurchaseHandler for the purchase frame it opens, so a successful buy feeds
 * straight back into the continue logic of the game loop.
 */
public class GameBoardPanel extends SPanel implements Runnable, MouseMotionListener, MouseListener,
                                                      PurchaseHandler
{
    /**
     * Resource and text keys used by index throughout, for example strings[26] as the sound looped
     * while waiting for the first click and strings[24] as the image drawn over every frame; all
     * are built once when the class loads.
     */
    private static final String strings[] = new String[] {
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars("")),
        charsToString(xorChars(""))
    };

    /**
     * Per-score size of the flying-shot array in level 2, i.e. how many shots may be in the air at
     * once; other levels allow a single shot.
     */
    private static final int pieceLimits[] = new int[] { 30, 50, 80, 150 };
    /**
     * Per-score cooldown, in game-loop frames, after a shot is fired before the next click is
     * accepted; score 0 waits 10 frames.
     */
    private static final int launchSteps[] = new int[] { 10, 8, 6, 4 };
    /**
     * Per-score number of popup label slots; addPopup silently drops a popup when all slots are
     * busy.
     */
    private static final int bonusSlots[] = new int[] { 5, 7, 8, 10 };

    /**
     * Per-score tables read by the constructor to initialise the board dimension counters, so the
     * score must index into these four entries.
     */
    private static final String tileTypeNames[] = new String[] { "", charsToString(xorChars("")), charsToString(xorChars("")), charsToString(xorChars("")) };
    private static final String rowNames[] = new String[] { "", charsToString(xorChars("")), charsToString(xorChars("")), charsToString(xorChars("")) };
    private static final String cellNames[] = new String[] { "", charsToString(xorChars("")), charsToString(xorChars("")), charsToString(xorChars("")) };
    private static final String bonusNames[] = new String[] { "", "", "", charsToString(xorChars("")) };
    private static final String modeNames[] = new String[] { "", "", "", "" };

    private static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR),
                                crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    private static final Color blackColor = Color.black, whiteColor = Color.white,
                               greenColor = Color.green, blueColor = new Color(32, 32, 255),
                               redColor = Color.red;

    /**
     * Fraction of the initially filled cells that buildBoard recolors to match a neighbor; with 40
     * filled cells at score 0 that is 20 recolors.
     */
    private static final double spawnRatios[] = new double[] { 0.5, 0.4, 0.3, 0.3 };


    /**
     * Wires in the collaborators and sizes the board from the score; no thread starts here, that
     * waits for startGame.
     */
    protected GameBoardPanel(GameApplet applet, Parameters params, SingleClient cli,
                             TextManager txtMgr, ImageManager imgMgr, SoundManager sndMgr,
                             ImageLoader renderer, ImageBank factory, GameScreen screen,
                             PuzzlePanel column, ControlPanel stats, TimerPanel state)
    {
        hostApplet = applet;
        client = cli;
        textManager = txtMgr;
        imageManager = imgMgr;
        soundManager = sndMgr;
        boardRenderer = renderer;
        tileFactory = factory;
        gameSettings = screen;
        progress = column;
        playerStats = stats;
        inputState = state;

        // Guards every piece of board state shared between the game thread, the mouse handlers,
        // togglePause, finishRound and drawFrame.
        lock = new Object();
        // The panel is fixed at 480 by 460, the same size as the off-screen buffer and every
        // hard-coded edge test below.
        setSize(480, 460);

        // The score value picks a row in every per-score table here and later, so it must stay in
        // the 0..3 range these four-entry tables allow.
        int score = screen.getScore();
        ambientEffects = new AmbientEffects(sndMgr, score);

        colorCount = new Counter();

        chainFlag = new ObfuscatedBoolean();
        // Starts at -1 until finishRound or gameOver records how the game ended.
        resultCode = new Counter(-1);

        // History of the last four launched colors, newest at index 0; launchTile reads it to
        // break up long runs of one color.
        recentResults = new Counter[4];
        for (int i = 0; i < 4; ++i)
        {
            recentResults[i] = new Counter();
        }

        // Shot state: 0 means ready, -1 means a click has requested a launch, and a positive value
        // is the remaining cooldown in frames.
        shotTimer = new Counter();
        pauseFlag = new ObfuscatedBoolean(false);

        // Phase 0 means uninitialised; startGame refuses to run unless it still holds 0.
        phase = new Counter(0);
        columns = new Counter(tileTypeNames[score]);

        rows = new Counter(rowNames[score]);
        startRowCount = new Counter(cellNames[score]);
        rowLimit = new Counter(bonusNames[score]);
        startColumn = new Counter(modeNames[score]);

        // Cell size for this score; the launcher position, the mouse cutoff, hit radii and edge
        // bounces all derive from it.
        cellSize = Sprite.sizes[score];

        // The launcher sits at the horizontal center and a quarter cell above the bottom row of
        // pixels; with a 20 pixel cell centerY is 459 - 5 = 454.
        centerX = 240.0;
        centerY = 459.0 - cellSize * 0.25;

        // Overlay.create may yield null, and every later use of overlay checks for that.
        overlay = Overlay.create(params, cli, txtMgr, this);

        // Run state 0 while playing; run sets it to 1 while waiting on the continue overlay.
        runState = new Counter();
    }

    /**
     * Repaint path: draws a full frame into the given graphics and puts the overlay on top when
     * one exists.
     */
    public void paintContent( Graphics2D g2 )
    {
        drawFrame(g2);

        if (overlay != null)
        {
            overlay.draw(g2);
        }
    }


    /**
     * Body of the game thread. The outer loop repeats only when the player buys a continue
     * (runState 2); the inner loop runs one round per pass until phase reaches 5 or more, which
     * finishRound or gameOver can set at any moment.
     */
    public void run()
    {
        // Frames are composed into bi and then copied to the screen in one drawImage, so the
        // player never sees a half-drawn frame.
        final Graphics g = getGraphics();
        final BufferedImage bi = new BufferedImage(480, 460, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g2 = bi.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Frame delay handed to DelayTimer; every animation loop below calls doDelay once per
        // frame.
        final int delay = 50;
        // Set after a continue so the next pass skips the title slide and the wait for a click and
        // goes straight into shooting.
        boolean resumed = false;
        Counter results[];

        runState.set(0);
        do
        {
            // A new timer is made for each pass of the outer loop, i.e. once at start and once
            // after each continue.
            DelayTimer timer = new DelayTimer(delay, false);

            do
            {
                // Normal round start: slide the title, build the board and wait for the starting
                // click.
                if (!resumed)
                {
                    int pause = 10, increment;
                    BufferedImage image1, image2;
                    playSound(strings[27]);

                    // Two consecutive frames of background art are rendered so one can slide down
                    // while the next slides in above it; the render calls are bracketed by the
                    // timer's pause calls.
                    increment = progress.getFrame();
                    timer.startPause();
                    boolean animated = inputState.isAnimated();
                    int animPhase = inputState.getPhase();
                    image1 = boardRenderer.render(increment, animated, animPhase);
                    image2 = boardRenderer.render(increment + 1, animated, animPhase);
                    timer.endPause();

                    //  Slide title panel off screen:
                    for (int y = 0; y <= 460 && phase.get() < 5; y += pause)
                    {
                        // Moves image1 down by y while image2 follows 460 pixels above it; at step
                        // 10 the slide takes 47 frames, and it stops early if the game ends
                        // meanwhile.
                        g2.drawImage(image1, 0, y, this);
                        g2.drawImage(image2, 0, y - 460, this);
                        g2.drawImage(imageManager.get(strings[24]), 0, 0, this);
                        g.drawImage(bi, 0, 0, this);
                        timer.doDelay();
                    }

                    // Only build and wait when the slide was not cut short by the game ending.
                    if (phase.get() < 5)
                    {
                        // buildBoard sets phase 2 on success, which is what keeps the wait loop
                        // below spinning.
                        buildBoard();

                        // Tracks whether the wait sound is running so the loop can start or stop
                        // it when the player toggles sound during the wait.
                        boolean soundPlaying = inputState.isSoundOn();

                        if (soundPlaying)
                        {
                            soundManager.loop(strings[26]);
                        }

                        //  Wait for the click that starts the round:
                        for ( ;; )
                        {
                            boolean fastMove = inputState.isFast();

                            // Tiles are animated during the wait so the new board is already live
                            // before the first shot.
                            for (int i = 0; i < rows.get(); ++i)
                            {
                                for (int j = 0; j < columns.get(); ++j)
                                {
                                    tiles[j][i].update(fastMove);
                                }
                            }

                            drawFrame(g2);
                            g.drawImage(bi, 0, 0, this);
                            timer.doDelay();

                            if (inputState.isSoundOn())
                            {
                                if (!soundPlaying)
                                {
                                    soundManager.loop(strings[26]);
                                    soundPlaying = true;
                                }
                            }
                            else if (soundPlaying)
                            {
                                soundManager.stop(strings[26]);
                                soundPlaying = false;
                            }

                            // mousePressed moves phase 2 to 3 on the starting click; a jump to 5
                            // or more means the game ended during the wait, in which case the hint
                            // and start sound are skipped.
                            if (phase.get() != 2)
                            {
                                soundManager.stop(strings[26]);
                                if (phase.get() < 5)
                                {
                                    playerStats.hideHint();
                                    playSound(strings[25]);
                                }
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // A resumed pass skips the intro; runState goes to -1 so the outer loop ends
                    // unless another continue sets 2 again.
                    runState.set(-1);
                    resumed = false;
                }

                //  Clear vars:
                peakFlying = new Counter(0);
                // Per-round counters: peak shots in flight, the three-shot streak (-1 when not
                // tracking), special-tile combos and tiles popped by blasts, all read by the badge
                // awards.
                badgeStreak = new Counter(-1);
                comboCount = new Counter(0);
                shotCount = new Counter(0);

                //  SHOOT SEQUENCE****************************************
                if (phase.get() < 5)
                {
                    // Clears any leftover cooldown or pending shot request from the previous
                    // round.
                    shotTimer.set(0);
                    System.currentTimeMillis();
                    int frameNum = 0;
                    wavePhase = 0.0;

                    // The crosshair marks the aiming period; it is reset to the default cursor
                    // when the round loop exits.
                    setCursor(crosshairCursor);
                    inputState.start();
                    for ( ;; )
                    {
                        //  Handle shooting:
                        synchronized (lock)
                        {
                            // While paused nothing moves: shots, cooldown and new active tiles all
                            // freeze, but wavePhase and the frame still advance so the pause menu
                            // keeps drawing.
                            if (!pauseFlag.getFlag())
                            {
                                // A cooldown counts down first; only a value of -1 set by
                                // mousePressed, a valid press point and a waiting active tile lead
                                // to a launch.
                                int timerValue = shotTimer.get();

                                if (timerValue > 0)
                                {
                                    //  Continue decrementing:
                                    shotTimer.decrement();
                                }
                                else if (timerValue == -1 &&
                                         pressX >= 0 &&
                                         pressY >= 0 &&
                                         activeTile != null &&
                                         launchActiveTile())
                                {
                                    // Cooldown starts only when launchActiveTile actually found a
                                    // free flying slot; otherwise shotTimer stays -1 and the
                                    // launch is retried next frame.
                                    playerStats.fireShot();
                                    shotTimer.set(launchSteps[gameSettings.getScore()]);
                                }

                                //  Update moving tiles:
                                updateFalling();

                                //  Prepare next active tile:
                                launchTile();
                            }

                            // Advances the aim marker's pulse by 0.05 radians per frame and wraps
                            // at 2π, about 126 frames per full pulse.
                            wavePhase += 0.05;
                            if (wavePhase >= 2.0 * Math.PI)
                            {
                                wavePhase -= 2.0 * Math.PI;
                            }

                            // Drawn inside the same lock as the update so the frame never mixes
                            // states from a half-applied step.
                            drawFrame(g2);
                        }

                        ++frameNum;
                        g.drawImage(bi, 0, 0, this);

                        //  Wait if necessary:
                        timer.doDelay();

                        // The end-of-round check is done after the frame delay under a second
                        // lock, so a click or finishRound between the two sections is seen here.
                        boolean roundDone;
                        synchronized (lock)
                        {
                            if (!pauseFlag.getFlag())
                            {
                                boolean topEmpty, pendingInSlots, fallingInSlots, noWait;

                                //  Top row empty?
                                topEmpty = isTopRowEmpty();
                                // Any non-null slot means a shot is still flying or a tile is
                                // still falling.
                                pendingInSlots = !isSlotsEmpty(flyingTiles);
                                fallingInSlots = !isSlotsEmpty(fallingTiles);

                                //  Are there any moving/dropping blocks?
                                noWait = topEmpty && !pendingInSlots && !fallingInSlots &&
                                         missile == null;

                                // The board counts as settled when the top row is empty and
                                // nothing moves; the round only ends once every popup has also
                                // expired.
                                roundDone = noWait && isSlotsEmpty(popups);

                                // In level 2 a settled board with popups still showing starts
                                // fading them all so the round can finish promptly.
                                if (noWait && !roundDone && gameSettings.getLevel() == 2)
                                {
                                    triggerPopups();
                                }

                                // Level 2 out of pieces: the board still has tiles, nothing is
                                // moving and no shielded tile is waiting, so the round ends with
                                // result 1.
                                if (phase.get() < 5 && !roundDone && gameSettings.getLevel() == 2 &&
                                    !playerStats.hasPending() && !topEmpty && !pendingInSlots &&
                                    !fallingInSlots && !hasHeavyTile())
                                {
                                    finishRound(1);
                                }
                            }
                            else
                            {
                                // A paused game can never finish its round.
                                roundDone = false;
                            }
                        }

                        // Ends the shooting loop either because the board was cleared or because
                        // the game ended elsewhere.
                        if (roundDone || phase.get() >= 5)
                        {
                            inputState.stop();
                            setCursor(defaultCursor);
                            break;
                        }
                    }
                }

                // Skipped when the game ended; then the outer code handles the game-over sequence
                // instead.
                if (phase.get() < 5)
                {
                    //  Round is completed:
                    phase.set(4);
                    // Phase 4 hides the play-only drawing (aim marker, flying and falling tiles)
                    // for the closing frame.
                    timer.startPause();

                    //  Remove last active tile:
                    activeTile = null;

                    drawFrame(g2);
                    g.drawImage(bi, 0, 0, this);

                    //  Update status/stats:
                    statusLog = new StringBuffer().append(statusLog)
                                        .append(gameSettings.getLevel() != 2 ? "" : "")
                                        .append(playerStats.getLabel())
                                        .toString();
                    // The sound manager is passed only when sound is on, so refreshing the stats
                    // makes no sound otherwise.
                    playerStats.refresh(inputState.isSoundOn() ? soundManager : null, progress);
                    timer.endPause();

                    // Awards badges for the round's peak of shots in flight at once.
                    client.awardBadges(strings[29], peakFlying.get(), 2);

                    // Back to phase 1 so the next pass of the inner loop can build a new board.
                    phase.set(1);
                }
            }
            while (phase.get() < 5);

            // Decided before results are collected: the overlay is offered only when one exists,
            // the game ended with result 0, the stats say the game is not finished, and no
            // continue decision is pending.
            boolean showingContinueOverlay = (overlay != null &&
                                              resultCode.get() == 0 &&
                                              !playerStats.isFinished() &&
                                              runState.get() == 0);

            // Results are gathered from the final result code now; the same array is submitted
            // when the thread finishes, after any continues.
            results = gameSettings.collectResults(resultCode.get());

            //////////////////// gameover phases ////////////////////
            if (phase.get() == 5 && resultCode.get() != 4)
            {
                playSound(strings[28]);
                // drawFrame returns the plain background render, not the composed buffer, so this
                // loop copies background scanlines over the screen.
                Image image = drawFrame(g2);

                //  Roll the board off screen:
                for (int y = 0; y < 460; y += 2)
                {
                    // Restores every other one-pixel line from the background, top to bottom, 2 ms
                    // apart, leaving a striped fade over the board.
                    g.drawImage(image, 0, y, 480, y + 1, 0, y, 480, y + 1, this);
                    Tools.sleep(2L);
                }

                // Phase 6 makes drawFrame add the striped background and the loss text on later
                // frames.
                phase.set(6);
            }

            gameSettings.finishTournament();

            setCursor(defaultCursor);

            //  Show overlay:
            if (showingContinueOverlay)
            {
                // The last composed frame becomes the panel background behind the overlay.
                setBackground(bi);
                overlay.show();
            }

            repaint();

            //  Wait for overlay to close:
            if (showingContinueOverlay)
            {
                // Blocks the game thread until finishPurchase sets 2 or clearRunState sets -1,
                // polling every 50 ms.
                runState.set(1);
                do
                {
                    Tools.sleep(50L);
                }
                while (runState.get() == 1);

                //  Continue the game:
                if (runState.get() == 2)
                {
                    // Continue: refills pieces and progress, resets phase to playing and the
                    // result code to -1, and re-adds the listeners that finishRound removed.
                    playerStats.resetPieces();

                    progress.reset();
                    statusLog = new StringBuffer().append(statusLog).append("").toString();

                    gameSettings.resumeGame();

                    // Phase 3 is set directly because the resumed pass skips the intro that would
                    // normally set it.
                    phase.set(3);
                    resultCode.set(-1);
                    addMouseMotionListener(this);
                    addMouseListener(this);

                    // Makes the next inner-loop pass skip the title slide and wait; the outer loop
                    // repeats because runState is still 2.
                    resumed = true;
                }
            }
        }
        while (runState.get() == 2);

        // Cleanup and submission happen once, after the last continue has been declined or
        // cancelled.
        g2.dispose();
        g.dispose();
        // results holds the array gathered on the last pass of the outer loop.
        gameSettings.submitResults(results);
    }

    /**
     * Stores the pointer for aiming; positions too close to the bottom are stored as -1, -1, which
     * hides the aim marker and blocks shots.
     */
    public void mouseMoved( MouseEvent evt )
    {
        // These fields are written by the event thread without the lock and read by the game
        // thread in drawAimLine and mousePressed.
        mouseX = evt.getX();
        mouseY = evt.getY();

        //  Too far down?
        if (mouseY >= 459 - cellSize * 3 / 4)
        {
            // The cutoff 459 - cellSize*3/4 always lies above the launcher's y of 459 -
            // cellSize/4, so a valid aim point can never coincide with the launcher; with a 20
            // pixel cell the cutoff is 444.
            mouseX = mouseY = -1;
        }
    }

    public void mouseDragged( MouseEvent evt )
    {
    }

    /**
     * Entering the panel takes the position at once, so the aim marker shows without waiting for a
     * move.
     */
    public void mouseEntered( MouseEvent evt )
    {
        mouseMoved(evt);
    }

    public void mouseExited( MouseEvent evt )
    {
        //  Invalidate mouse position until next move/click:
        mouseX = mouseY = -1;
    }

    /**
     * Handles clicks under the lock: the first click in phase 2 starts the round, clicks while
     * paused go to the pause menu, and clicks while playing request a shot.
     */
    public void mousePressed( MouseEvent evt )
    {
        synchronized (lock)
        {
            int phaseValue = phase.get();

            // The starting click only changes the phase; it does not also fire a shot.
            if (phaseValue == 2)
            {
                phase.set(3);
                return;
            }

            if (pauseFlag.getFlag())
            {
                // While paused the click is only passed to the pause menu.
                pauseMenu.tryHit(evt.getX(), evt.getY());

                return;
            }

            //  Playing game?
            if (phaseValue == 3)
            {
                // A shot is requested only when a tile is waiting and the cooldown is 0; clicks
                // during cooldown or while a shot is already pending are ignored.
                if (activeTile != null && shotTimer.get() == 0)
                {
                    //  Find rough mouse position:
                    mouseMoved(evt);
                    // mouseMoved applies the same bottom cutoff, so a click too low records -1 and
                    // fires nothing.
                    pressX = mouseX;
                    pressY = mouseY;

                    // Setting -1 hands the launch to the game loop, which fires on its next frame.
                    if (pressX >= 0 && pressY >= 0)
                    {
                        //  Fire tile:
                        shotTimer.set(-1);
                    }
                }
            }
        }
    }

    public void mouseReleased( MouseEvent evt )
    {
    }

    public void mouseClicked( MouseEvent evt )
    {
    }

    /**
     * Starts the game once; later calls return because phase is no longer 0. The flag turns on
     * first-shot hint tracking and blocking of the host's external popups.
     */
    protected void startGame(boolean status)
    {
        //  Must be uninitialized:
        if (phase.get() != 0)
        {
            return;
        }

        phase.set(1);

        // launchStage goes 1 to 2 on the first launch and 2 to 3 once the first shots are
        // resolved; 0 means hints are off.
        launchStage = (status ? 1 : 0);
        popupsBlocked = status;

        //  Do first time popup blocking:
        if (popupsBlocked)
        {
            // Popups stay blocked until finishRound or gameOver allows them again.
            hostApplet.blockExternalPopups();
        }

        // statusLog is a running text log that later steps append to; getStatusText hands it out.
        statusLog = new StringBuffer().append("")
                            .append(gameSettings.getLevel())
                            .append("")
                            .append(gameSettings.getScore())
                            .toString();

        addMouseListener(this);
        addMouseMotionListener(this);

        // The game thread runs run() on this panel.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Returns 1 when pausing, -1 when resuming and 0 when not in phase 3; the return value of
     * setFlag is taken as the new pause state.
     */
    protected int togglePause()
    {
        synchronized (lock)
        {
            //  Only while playing:
            if (phase.get() != 3)
            {
                return 0;
            }

            boolean pausing = pauseFlag.setFlag(!pauseFlag.getFlag());

            if (pausing)
            {
                // Each pause gets a fresh pause menu layer.
                pauseMenu = new SpriteLayer();
            }

            return pausing ? 1 : -1;
        }
    }

    /**
     * Ends the game with a result code: 0 no turns left, 1 level 2 out of pieces, 2 no room at the
     * launcher or no cell to land in. Calls while phase is 1 or already 5 and above are ignored,
     * so the first result wins.
     */
    protected void finishRound( int result )
    {
        synchronized (lock)
        {
            // Phase 1 is between rounds, when there is no board to end.
            if (phase.get() != 1)
            {
                if (phase.get() >= 5)
                {
                    return;
                }

                // The game loop notices phase 5 at its next check and leaves the round.
                resultCode.set(result);
                phase.set(5);

                // Input stops with the game; the continue path re-adds these listeners.
                removeMouseMotionListener(this);
                removeMouseListener(this);

                //  Allow external popups again:
                if (popupsBlocked)
                {
                    hostApplet.allowExternalPopups();
                    popupsBlocked = false;
                }
            }
        }
    }

    protected String getStatusText()
    {
        return statusLog;
    }

    public void playAmbient()
    {
        //  Ambient sound:
        if (inputState.isSoundOn())
        {
            ambientEffects.tick();
        }
    }

    /**
     * Hits every occupied cell whose center lies within half a cell of (x, y), using integer
     * division, so a 25 pixel cell gives radius 12.
     */
    public void popTilesAt(double x, double y, boolean warn)
    {
        for (int i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                boolean fixed = tiles[j][i].isFixed();

                // Active or fixed cells are considered; empty cells are skipped.
                if ((tiles[j][i].isActive() || fixed) && tiles[j][i].distanceTo(x, y) <= cellSize / 2)
                {
                    if (!fixed)
                    {
                        // Only unshielded tiles count toward the popped-tile badge, though
                        // shielded ones are still damaged.
                        if (!tiles[j][i].isShielded())
                        {
                            shotCount.increment();
                            client.awardBadges(strings[0], shotCount.get(), 2);
                        }

                        tiles[j][i].onBlast();
                        tiles[j][i].onDamage(1);
                    }
                    else if (warn || tiles[j][i].getKind() != 7)
                    {
                        // Fixed cells are cleared to empty, except that cells of kind 7 survive
                        // unless warn is set.
                        tiles[j][i] = new Monster(tileFactory, this, gameSettings.getScore(), j, i);
                    }
                }
            }
        }
    }

    /**
     * Shows a timed offer popup at the board center: 10 on a rebuy, 20 otherwise, passed as a
     * number into the text lookup.
     */
    protected void showBuyPrompt(boolean rebuy)
    {
        int time;
        String label;

        playSound(strings[35]);
        time = rebuy ? 10 : 20;
        // The text key is assembled from three parts, choosing the middle part by rebuy.
        label = textManager.get( strings[36] +
                                 (rebuy ? strings[37] : strings[38]) +
                                 strings[34],
                                 time);

        addPopup(480 / 2, label, 1, true, null);
    }

    /**
     * Ends the game from outside the loop: phase 7 with code 4 skips the roll-off and loss screen
     * and also stops the continue overlay.
     */
    protected void gameOver()
    {
        phase.set(7);
        resultCode.set(4);

        removeMouseMotionListener(this);
        removeMouseListener(this);

        //  Allow external popups again:
        if (popupsBlocked)
        {
            hostApplet.allowExternalPopups();
            popupsBlocked = false;
        }
    }

    /**
     * Replaces the overlay with the purchase window for the chosen product.
     */
    protected void onProductBought(Product prod)
    {
        if (overlay != null)
        {
            overlay.hide();
        }

        openPurchase(prod);

        repaint();
    }

    ////////////////////////////////////////////////////////////////////

    private void openPurchase( Product prod )
    {
        // Closing first keeps at most one purchase window open.
        closePurchase();

        purchaseFrame = new PurchaseFrame(hostApplet, this,
                                          prod, client.getCredits(),
                                          textManager.get(strings[21]),
                                          textManager.get(strings[22]),
                                          textManager.get(strings[23]));

        purchaseFrame.open(hostApplet);
    }

    private void closePurchase()
    {
        if (purchaseFrame == null)
        {
            return;
        }

        purchaseFrame.close();
        purchaseFrame = null;

        // Focus returns to the applet so it gets input again once the window closes.
        hostApplet.requestFocus();
    }

    ////////////////////////////////////////////////////////////////////

    // Purchase handler methods:

    public int refreshCredits()
    {
        // A negative result from refreshCredits means no fresh value came back, so the cached
        // credit count is used instead.
        int i, credits = client.refreshCredits();

        if (credits >= 0)
        {
            i = credits;
        }
        else
        {
            i = client.getCredits();
        }

        return i;
    }

    /**
     * Returns 0 when the client reports code 51, -1 for any other failure, and 1 on success, after
     * closing the window and releasing the continue wait.
     */
    public int userBuyProduct( Product prod, Object manager )
    {
        int result;

        result = client.buyProduct(prod);

        if (result == 51)
        {
            return 0;
        }
        else if (result != 1)
        {
            return -1;
        }

        // Closes the window before finishPurchase so the game thread resumes with no purchase
        // window open.
        closePurchase();
        finishPurchase();
        return 1;
    }

    public void userCanceled()
    {
        closePurchase();
    }

    ////////////////////////////////////////////////////////////////////

    protected void finishPurchase()
    {
        if (overlay != null)
        {
            overlay.hide();
        }

        // Releases the overlay wait in run with runState 2, which resumes the game.
        runState.set(2);
    }

    protected void clearRunState()
    {
        // Releases the overlay wait with -1, which makes run finish the game instead of
        // continuing.
        runState.set(-1);
    }

    ////////////////////////////////////////////////////////////////////

    private void buildBoard()
    {
        // Boards are built only between rounds; phase 2 on exit marks success.
        if (phase.get() != 1)
        {
            return;
        }

        //  Level:
        int level = progress.getSelection();

        //  No level available:
        if (level == -1)
        {
            return;
        }

        // progress.getSelection returns -1 when no level is left, and then the board is not built.
        playerStats.setBoardSize(level);

        //  Set number of colors:
        int tiers = 3 + (level - 1) / 2;
        // Colors grow by one every two levels: level 1 gives 3, level 3 gives 4, level 5 gives 5,
        // capped at Monster.maxColors.
        if (tiers > Monster.maxColors)
        {
            tiers = Monster.maxColors;
        }
        colorCount.set(tiers);

        tileFactory.setTier(tiers);

        //  Status:
        statusLog = new StringBuffer().append(statusLog).append("").append(level).toString();

        // The grid is indexed [column][row]; row 0 is the top row that holds the board up.
        tiles = new MovingSprite[columns.get()][rows.get()];
        // Every cell always holds a sprite, empty ones included, so the scans below never meet
        // null.
        int score = gameSettings.getScore();
        int i;

        //  Fill columns:
        int startWidth = 0;
        for (i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                //  Odd rows have no cell in the last column:
                if (i % 2 == 1 && j >= columns.get() - 1)
                {
                    // Odd rows are shifted half a cell, so their last column is filled with a
                    // placeholder built with the false flag.
                    tiles[j][i] = new Monster(tileFactory, this, score, false, j, i);
                    continue;
                }

                //  Is empty?
                if (j < startColumn.get() ||
                    i % 2 == 0 && j >= startColumn.get() + startRowCount.get() ||
                    i % 2 == 1 && j >= startColumn.get() + startRowCount.get() - 1 ||
                    i >= rowLimit.get())
                {
                    // Outside the starting block: left of startColumn, past startRowCount cells
                    // (one fewer on odd rows), or at or below rowLimit; such cells get an empty
                    // sprite.
                    tiles[j][i] = new Monster(tileFactory, this, score, j, i);
                    continue;
                }

                //  Not empty:
                ++startWidth;
                // Each filled cell gets a uniformly random color below tiers, and startWidth
                // counts the filled cells.
                tiles[j][i] = new Monster(tileFactory, this, score, (int)(Math.random() * tiers), j, i);
            }
        }

        //  Number of extra changes:
        int singles = (int)(startWidth * spawnRatios[score] + 0.5);

        // Each pass copies the color of a random filled cell to a random adjacent filled cell,
        // which grows same-color clusters out of the random start.
        for (i = 0; i < singles; ++i)
        {
            int j, k, l, m, id1;

            //  Choose random filled location:
            do
            {
                j = (int)(Math.random() * columns.get());
                k = (int)(Math.random() * rowLimit.get());
            }
            while (!tiles[j][k].isActive());

            // Searches are bounded by rowLimit because no filled cell lies at or below it at this
            // point.
            id1 = tiles[j][k].getVariant();

            //  Choose random adjacent partner:
            do
            {
                l = (int)(Math.random() * columns.get());
                m = (int)(Math.random() * rowLimit.get());
            }
            while (!tiles[l][m].isActive() || !isAdjacent(j, k, l, m));

            //  Copy the color to the partner:
            tiles[l][m].setState(id1);
        }

        int ii, j;

        // Only level 1 places gems: score + 1 of them, plus 1 more with probability 0.2625 or 2
        // more with probability 0.0375.
        if (gameSettings.getLevel() == 1)
        {
            //  Generate numbers:
            ii = score + 1 + (Math.random() < 0.3 ? (Math.random() < 0.125 ? 2 : 1) : 0);

            //  Place properly:
            for (i = 0; i < ii; ++i)
            {
                int position[] = pickSpawnCell();

                // pickSpawnCell can give up, and then that gem is skipped.
                if (position != null)
                {
                    tiles[position[0]][position[1]] = new Gem(tileFactory, score, position[0], position[1]);
                }
            }
        }

        //  Make sure every color is present:
        while ((j = nextMissingColor()) >= 0)
        {
            // Recoloring a random filled cell can remove the only instance of another color, so
            // the loop checks again until every color is present.
            do
            {
                ii = (int)(Math.random() * columns.get());
                i = (int)(Math.random() * rowLimit.get());
            }
            while (!tiles[ii][i].isActive());

            tiles[ii][i].setState(j);
        }

        //  Create moving tile arrays:
        flyingTiles = new MovingSprite[gameSettings.getLevel() == 2 ? pieceLimits[score] : 1];
        // Falling slots are sized by the grid size minus 5, since falling tiles come from the
        // grid.
        fallingTiles = new MovingSprite[columns.get() * rows.get() - 5];

        //  Popups:
        popups = new Label[bonusSlots[score]];

        //  Other vars:
        missile = null;
        // A -1 in every history slot means no run of one color is being counted at the start of
        // the round.
        for (i = 0; i < 4; ++i)
        {
            recentResults[i].set(-1);
        }

        //  Intro line:
        titleText = new BigText(imageManager,
                                textManager.get(strings[30], level),
                                greenColor, 480 / 3);

        // Clears the chain state left by a board-wide drop, so specials can score again this
        // round.
        chainFlag.setFlag(false);

        phase.set(2);
    }

    /**
     * Picks a filled cell below the top row with no adjacent fixed tile, returning {column, row},
     * or null when attempt 100 or later still finds a fixed neighbor.
     */
    private int[] pickSpawnCell()
    {
        int attempts = 0;
        int x, y;
        boolean accepted;

        do
        {
            ++attempts;

            do
            {
                x = (int)(Math.random() * columns.get());
                // Rows run from 1 to rowLimit - 1, so the top row never gets a gem.
                y = (int)(1.0 + Math.random() * (rowLimit.get() - 1));
            }
            while (!tiles[x][y].isActive());

            //  Cannot be adjacent to a fixed tile:
            accepted = true;

            for (int i = y - 1; i <= y + 1; ++i)
            {
                for (int j = x - 1; j <= x + 1; ++j)
                {
                    // The 3 by 3 box is filtered by isAdjacent, so only the six hex neighbors
                    // count.
                    if (j >= 0 && j < columns.get() && i >= 0 && i < rows.get() &&
                        (j != x || i != y) && isAdjacent(x, y, j, i) && tiles[j][i].isFixed())
                    {
                        // The give-up test runs only after a conflict is found, so a clean cell on
                        // any attempt is still accepted.
                        if (attempts >= 100)
                        {
                            return null;
                        }

                        accepted = false;
                    }
                }
            }
        }
        while (!accepted);

        return new int[] { x, y };
    }

    /**
     * Returns the lowest color index absent from the rows above rowLimit, or -1 when every color
     * is present.
     */
    private int nextMissingColor()
    {
        int i;

        final boolean usedColors[] = new boolean[colorCount.get()];

        for (i = 0; i < rowLimit.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                if (tiles[j][i].isActive())
                {
                    usedColors[tiles[j][i].getVariant()] = true;
                }
            }
        }

        for (i = 0; i < colorCount.get(); ++i)
        {
            if (!usedColors[i])
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Prepares the next active tile at the launcher when the rules allow, and ends the round when
     * turns run out or the launcher is blocked.
     */
    private void launchTile()
    {
        //  Is an active tile waiting already?
        if (activeTile != null)
        {
            return;
        }

        // Level 2 allows shots while others are still in flight, needing only a free slot; other
        // levels wait for the board to settle completely.
        boolean progress = (gameSettings.getLevel() == 2);
        if (!progress)
        {
            // An empty top row means the board is cleared and the round is ending, so no new tile
            // appears.
            if (isTopRowEmpty())
            {
                return;
            }

            //  Do any blocks exist in the "moving" zone?
            if (!isSlotsEmpty(flyingTiles) || !isSlotsEmpty(fallingTiles))
            {
                return;
            }

            // In single-shot mode shielded and splitting tiles on the board also hold the next
            // tile back.
            if (hasHeavyTile())
            {
                return;
            }

            if (hasTimedTile())
            {
                return;
            }

            //  Wait for missile:
            if (missile != null)
            {
                return;
            }
        }
        else if (findFreeSlot(flyingTiles) == -1)
        {
            return;
        }

        //  Do we still have turns left?
        if (!playerStats.hasPending())
        {
            // Level 2 out of pieces is left to the game loop, which ends with result 1 once
            // everything has settled.
            if (!progress)
            {
                finishRound(0);
            }
            return;
        }

        //  Is there enough room at the launcher?
        if (!isTopRowsClear())
        {
            // A tile near the launcher leaves no room to fire from.
            finishRound(2);
            return;
        }

        int score = gameSettings.getScore();

        // Level 1 has a one-in-eight chance of a Bird shot instead of a colored tile.
        if (gameSettings.getLevel() == 1 && Math.random() < 0.125)
        {
            activeTile = new Bird(tileFactory, score, centerX, centerY);
            // The Bird records -1, which breaks any color run in the history.
            pushRecentResult(-1);
            statusLog = new StringBuffer().append(statusLog).append(strings[39]).append(activeTile.getKind()).toString();

            return;
        }

        // Only colors still on the board (and in flight in level 2) are offered, so every shot can
        // match something.
        boolean availableColors[] = collectUsedColors();

        // id is drawn uniformly from those colors.
        int id = pickAllowedColor(availableColors);

        //  Avoid long runs of the same color:
        if (id == recentResults[0].get() && id == recentResults[1].get() &&
            id == recentResults[2].get())
        {
            // If the last three were all this color, it is redrawn once; if the redraw gives the
            // same color and the fourth entry matches too, it is redrawn again. With history
            // 2,2,2,2 a draw of 2 can be redrawn twice, but a fifth 2 is still possible.
            int id2;

            id2 = id;

            //  Try again?
            id = pickAllowedColor(availableColors);

            if (id == id2 && id == recentResults[3].get())
            {
                id = pickAllowedColor(availableColors);
            }
        }

        //  Push back:
        pushRecentResult(id);

        // The new tile starts at the launcher center.
        activeTile = new Monster(tileFactory, this, score, id, centerX, centerY);

        // In level 2 the tile's onBlast is called as soon as it is made; other levels may show the
        // buy prompt instead.
        if (progress)
        {
            activeTile.onBlast();
        }
        else if (playerStats.hasBuyPrompt())
        {
            showBuyPrompt(true);
        }
    }

    /**
     * Returns false when any occupied cell in the two bottom rows lies within one cell size of the
     * launcher center.
     */
    private boolean isTopRowsClear()
    {
        //  Check the two rows nearest the launcher:
        for (int j = rows.get() - 1; j >= rows.get() - 2; --j)
        {
            for (int k = 0; k < columns.get(); ++k)
            {
                if (tiles[k][j].isActive())
                {
                    //  Far enough away?
                    if (tiles[k][j].distanceTo(centerX, centerY) <= cellSize)
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Marks colors present in the grid, plus those of shots in flight in level 2, where several
     * can be airborne.
     */
    private boolean[] collectUsedColors()
    {
        int i;

        final int tiers = colorCount.get();
        boolean usedColors[] = new boolean[tiers];
        for (i = 0; i < tiers; ++i)
        {
            usedColors[i] = false;
        }

        for (i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                if (tiles[j][i].isActive())
                {
                    usedColors[tiles[j][i].getVariant()] = true;
                }
            }
        }

        if (gameSettings.getLevel() == 2)
        {
            for (i = 0; i < flyingTiles.length; ++i)
            {
                if (flyingTiles[i] != null)
                {
                    usedColors[flyingTiles[i].getVariant()] = true;
                }
            }
        }

        return usedColors;
    }

    /**
     * Draws uniformly until it hits a true entry, so each allowed color is equally likely; at
     * least one entry must be true for the loop to end.
     */
    private int pickAllowedColor(boolean colors[])
    {
        int id, tiers;

        tiers = colorCount.get();

        do
        {
            id = (int)(Math.random() * tiers);
        }
        while (!colors[id]);

        return id;
    }

    /**
     * Shifts the history one step, dropping the oldest entry.
     */
    private void pushRecentResult(int result)
    {
        for (int i = 3; i > 0; --i)
        {
            recentResults[i].set(recentResults[i - 1].get());
        }

        recentResults[0].set(result);
    }

    /**
     * Advances everything that moves for one frame, then scores and drops orphaned tiles when
     * anything has left the grid.
     */
    private void updateFalling()
    {
        // Shots and falling tiles move in 4 substeps per frame, except in level 2 where they move
        // once per frame.
        final int steps = (gameSettings.getLevel() == 2 ? 1 : 4);
        int points = 0;
        boolean fastMove, dropAll = false;
        fastMove = inputState.isFast();

        //  Get current flying tile count:
        int growCount = 0;
        // Counts shots in flight before any move, for the peak counter and the three-shot streak
        // below.
        for (int j = 0, k = flyingTiles.length; j < k; ++j)
        {
            if (flyingTiles[j] != null)
            {
                ++growCount;
            }
        }

        //  Update peak:
        if (growCount > peakFlying.get())
        {
            peakFlying.set(growCount);
        }

        // The streak counts matching landings among three shots in the air at once; flying plus
        // matched must stay 3, so more than 3 in flight or any landing without a match resets it.
        if (growCount > 3 || badgeStreak.get() >= 0 &&
            growCount + badgeStreak.get() != 3)
        {
            badgeStreak.set(-1);
        }

        // Tracking begins when exactly three shots are airborne.
        if (badgeStreak.get() == -1 && growCount == 3)
        {
            badgeStreak.set(0);
        }

        // All three landed and matched: for example 3 flying and 0, then 2 and 1, 1 and 2, 0 and 3
        // awards the badge.
        if (badgeStreak.get() == 3 && growCount == 0)
        {
            client.awardBadge(strings[3]);
            badgeStreak.set(-1);
        }

        //  Do first time launch detections:
        if (launchStage == 2)
        {
            // After the first launch, if all shots have resolved the hint popup appears; firing a
            // second shot first skips the hint.
            if (growCount == 0)
            {
                addPopup(240.0, textManager.get(strings[4]), -1, true, GameApplet.smallFont);
                launchStage = 3;
            }
            else if (growCount > 1)
            {
                launchStage = 3;
            }
        }

        //  Update:
        for (int step = 0; step < steps; ++step)
        {
            int i1, l;

            //  Do moving:
            for (i1 = 0, l = flyingTiles.length; i1 < l; ++i1)
            {
                // The sprite's own update runs only on the first substep, while movement and
                // collisions run on every substep.
                if (flyingTiles[i1] != null && !updateMovingTile(flyingTiles[i1], step == 0, fastMove))
                {
                    flyingTiles[i1] = null;

                    // In level 1 a finished shot may have detached tiles, so orphans are checked
                    // after the update.
                    if (gameSettings.getLevel() == 1)
                    {
                        dropAll = true;
                    }
                }
            }

            //  Do dropping:
            for (i1 = 0, l = fallingTiles.length; i1 < l; ++i1)
            {
                if (fallingTiles[i1] != null)
                {
                    int dropResult = updateDroppingTile(fallingTiles[i1], step == 0, fastMove);

                    // A result of 0 or more means the tile left; only scoring results of 1 or 2 on
                    // invisible sprites add to the frame's points.
                    if (dropResult >= 0)
                    {
                        if (dropResult >= 1 && !fallingTiles[i1].isVisible())
                        {
                            points += dropResult;
                        }

                        fallingTiles[i1] = null;
                    }
                }
            }
        }

        //  Do static:
        for (int i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                // A grid tile whose update returns false leaves the board, becomes an empty cell
                // and triggers the orphan check; invisible ones add 2 points.
                if (!tiles[j][i].update(fastMove))
                {
                    dropAll = true;

                    if (!tiles[j][i].isVisible())
                    {
                        points += 2;
                    }

                    tiles[j][i] = new Monster(tileFactory, this, gameSettings.getScore(), j, i);
                }
            }
        }

        //  Do labels:
        for (int i2 = 0, l = popups.length; i2 < l; ++i2)
        {
            if (popups[i2] != null)
            {
                // Expired labels free their slot; live ones drift.
                if (!popups[i2].update(fastMove))
                {
                    popups[i2] = null;
                }
                else
                {
                    popups[i2].move(false);
                }
            }
        }

        //  Update missile:
        if (missile != null && !missile.update(fastMove))
        {
            missile = null;
        }

        if (activeTile != null)
        {
            activeTile.update(fastMove);
        }

        // Points are collected over the whole frame and handed to awardPoints once.
        if (points > 0)
        {
            awardPoints(points);
        }

        //  Rebuild links?
        if (dropAll)
        {
            // Everything no longer connected to the top row is sent falling.
            dropOrphans();

            //  Make sure the active tile's color is still on the board:
            if (activeTile != null && !isTopRowEmpty() && gameSettings.getLevel() == 2)
            {
                // In level 2 the waiting tile is recolored when its color has vanished from the
                // board, so it can still match.
                boolean availableColors[] = collectUsedColors();
                if (!availableColors[activeTile.getVariant()])
                {
                    activeTile.setState(pickAllowedColor(availableColors));
                }
            }
        }
    }

    /**
     * Moves one shot and resolves its landing. Returns true while it keeps flying and false once
     * it has been removed from its flying slot, having landed, merged, exploded or expired.
     */
    private boolean updateMovingTile(MovingSprite sprite, boolean smoothMove, boolean fastMove)
    {
        // The sprite's own update runs once per frame; smoothMove is true only on the first
        // substep.
        if (smoothMove)
        {
            sprite.update(fastMove);
        }

        sprite.move(false);

        // Sprites whose isTimed() is false get kind -1 and always take the place-and-merge path;
        // special kinds apply only when isTimed() is true.
        int kind = sprite.isTimed() ? sprite.getKind() : -1;
        // Kind 1 is the one special shot that bounces off the top and damages tiles it passes
        // rather than sticking.
        boolean timed = kind == 1;
        double pos[] = sprite.getPosition();

        //  Bounce off edges:
        if (pos[0] - cellSize * 0.5 <= 0.0 || pos[0] + cellSize * 0.5 >= 480.0)
        {
            if (!timed)
            {
                playSound(strings[20]);
            }

            // Bouncing off either side wall reverses horizontal motion; the sound is skipped for
            // kind 1.
            sprite.flipX();
        }

        //  Reached top?
        boolean bounceY = pos[1] - cellSize * 0.5 <= 0.0;

        if (timed && bounceY)
        {
            sprite.flipY();
        }

        if (timed)
        {
            // Kind 1 ends when its value reaches 2, or when it is above 0 and the shot reaches the
            // bottom edge.
            int collisionTiming = sprite.getValue();

            if (collisionTiming >= 2 || collisionTiming > 0 && pos[1] + cellSize * 0.5 >= 460.0)
            {
                if (collisionTiming >= 2)
                {
                    playSound(strings[15]);
                }

                return false;
            }
        }

        // Reaching the top counts as landing for every shot except kind 1, which already bounced
        // there.
        boolean alreadyProcessed = bounceY;
        boolean timeoutDestroy = false;
        // The score value is passed to every Monster created below.
        int count = gameSettings.getScore();

        if (!alreadyProcessed)
        {
            for (int popY = 0; popY < rows.get(); ++popY)
            {
                for (int popX = 0; popX < columns.get(); ++popX)
                {
                    // Checks every cell, so a shot on a cell border can touch more than one.
                    if (tiles[popX][popY].contains(pos[0], pos[1]))
                    {
                        if (timed)
                        {
                            // Kind 1 damages active tiles and clears fixed ones, and kind 7 cells
                            // destroy it.
                            if (tiles[popX][popY].isActive())
                            {
                                tiles[popX][popY].onBlast();
                                tiles[popX][popY].onDamage(1);
                            }
                            else if (tiles[popX][popY].getKind() != 7)
                            {
                                tiles[popX][popY] = new Monster(tileFactory, this, count, popX, popY);
                            }
                            else
                            {
                                // Hitting a kind 7 cell destroys the kind 1 shot right after the
                                // scan.
                                timeoutDestroy = true;
                            }
                        }

                        alreadyProcessed = true;
                    }
                }
            }
        }

        if (timeoutDestroy)
        {
            playSound(strings[17]);
            return false;
        }

        //  Attempt to link:
        if (alreadyProcessed && !timed)
        {
            boolean heavy = kind == 3;

            // Kinds 2 and 3 explode where they hit; every other kind settles into a cell.
            if (kind != 2 && !heavy)
            {
                int find[];

                //  Find closest empty cell as drop point:
                if ((find = nearestEmptyCell(pos[0], pos[1])) == null)
                {
                    //  Failed to find:
                    finishRound(2);
                    return false;
                }

                if (kind == 0)
                {
                    // Kind 0 acts as a wildcard: the landing cell is tried with each color, every
                    // color that forms a group of three is popped, and matches counts the colors
                    // that did.
                    int tiers = colorCount.get();
                    int matches = 0;
                    boolean anyMatch = false;

                    //  Try every color in the landing cell:
                    for (int c = 0; c < tiers; ++c)
                    {
                        tiles[find[0]][find[1]] = new Monster(tileFactory, this, count, c, find[0], find[1]);
                        if (tryMergeGroup(find[0], find[1], c))
                        {
                            ++matches;
                            anyMatch = true;
                        }
                    }

                    if (anyMatch)
                    {
                        // After any match the landing cell itself becomes empty; the popped groups
                        // were set up by tryMergeGroup.
                        tiles[find[0]][find[1]] = new Monster(tileFactory, this, count, find[0], find[1]);
                        client.awardBadges(strings[16], matches, 2);
                        return false;
                    }

                    playSound(strings[19]);
                    // With no match the wildcard takes a color from one of its neighbors instead.
                    tiles[find[0]][find[1]] = new Monster(tileFactory, this, count,
                                                          pickNeighborColor(find[0], find[1]), find[0], find[1]);
                    // Any settled tile may now crowd the launcher, so the launcher room is
                    // rechecked.
                    ensureLaunchRoom();
                    return false;
                }

                // Kind 4 lands with a random color and also fills every adjacent cell that isSolid
                // reports true for with random colors.
                if (kind == 4)
                {
                    boolean changed = false;

                    tiles[find[0]][find[1]] = new Monster(tileFactory, this, count,
                                                          (int)(Math.random() * colorCount.get()), find[0], find[1]);

                    //  Fill adjacent cells:
                    for (int y = find[1] - 1; y <= find[1] + 1; ++y)
                    {
                        for (int x = find[0] - 1; x <= find[0] + 1; ++x)
                        {
                            // The same isSolid test nearestEmptyCell uses to pick a landing cell
                            // selects which neighbors get filled.
                            if (x >= 0 && x < columns.get() && y >= 0 && y < rows.get() &&
                                (x != find[0] || y != find[1]) && isAdjacent(find[0], find[1], x, y) &&
                                tiles[x][y].isSolid())
                            {
                                tiles[x][y] = new Monster(tileFactory, this, count,
                                                          (int)(Math.random() * colorCount.get()), x, y);
                                changed = true;
                            }
                        }
                    }

                    if (changed)
                    {
                        playSound(strings[18]);
                    }

                    ensureLaunchRoom();
                    return false;
                }

                //  Place the tile into its cell:
                sprite.place(find[0], find[1]);
                // The shot becomes the grid tile itself, so its flying slot must be cleared by the
                // caller, which this false return causes.
                tiles[find[0]][find[1]] = sprite;

                //  Try to solve:
                if (!tryMergeGroup(find[0], find[1], sprite.getVariant()))
                {
                    playSound(strings[19]);
                    ensureLaunchRoom();
                    return false;
                }

                // Only a matched landing extends a streak that is being tracked.
                if (badgeStreak.get() >= 0)
                {
                    badgeStreak.increment();
                }

                ensureLaunchRoom();
                return false;
            }

            // Kind 2 makes a normal explosion and kind 3 a strong one, at the point of impact.
            spawnMissile(pos[0], pos[1], heavy);
            return false;
        }

        //  Continue flying!
        return true;
    }

    /**
     * Returns {column, row} of the isSolid cell whose center is closest to the point, or null when
     * there is none.
     */
    private int[] nearestEmptyCell(double x, double y)
    {
        double dist, min;
        int bestX, bestY;

        min = Double.MAX_VALUE;
        bestX = bestY = -1;

        for (int i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                if (tiles[j][i].isSolid())
                {
                    dist = tiles[j][i].distanceTo(x, y);
                    if (dist < min)
                    {
                        min = dist;

                        bestX = j;
                        bestY = i;
                    }
                }
            }
        }

        if (bestX >= 0 && bestY >= 0)
        {
            return new int[] { bestX, bestY };
        }

        return null;
    }


    /**
     * Picks a random color held by one of the six hex neighbors; after 100 misses, for example
     * when no neighbor is active, the last random color is kept.
     */
    private int pickNeighborColor(int x, int y)
    {
        int tiers, j;

        boolean usedColors[];
        usedColors = new boolean[tiers = colorCount.get()];
        for (j = 0; j < tiers; ++j)
        {
            usedColors[j] = false;
        }

        //  Do 3x3 neighbor check:
        for (int i = y - 1; i <= y + 1; ++i)
        {
            for (j = x - 1; j <= x + 1; ++j)
            {
                if (j >= 0 && j < columns.get() && i >= 0 && i < rows.get() &&
                    (j != x || i != y) && isAdjacent(x, y, j, i))
                {
                    if (tiles[j][i].isActive())
                    {
                        usedColors[tiles[j][i].getVariant()] = true;
                    }
                }
            }
        }

        //  Choose a neighbor's color, giving up after 100 tries:
        int attempts = 0;
        int id;
        do
        {
            id = (int)(Math.random() * tiers);
            ++attempts;
        }
        while (!usedColors[id] && attempts < 100);

        return id;
    }

    /**
     * Ends the game with result 2 when a waiting tile has no room at the launcher; without a
     * waiting tile nothing is checked.
     */
    private void ensureLaunchRoom()
    {
        if (activeTile == null)
        {
            return;
        }

        if (!isTopRowsClear())
        {
            finishRound(2);
        }
    }

    /**
     * The explosion sound name is built from a common prefix plus the strong or normal suffix.
     */
    private void spawnMissile(double x, double y, boolean strong)
    {
        missile = new Explosion(tileFactory, this, gameSettings.getScore(), x, y, strong);
        playSound(new StringBuffer().append(strings[33])
                            .append(strong ? strings[31] : strings[32])
                            .toString());
    }

    ////////////////////////////////////////////////////////////////////

    //  Marks the group of the given color at (x, y) for popping.
    //  Returns false if the group has fewer than 3 tiles:
    private boolean tryMergeGroup(int x, int y, int id)
    {
        // The map holds, for each cell of the group, its pass number: the landing cell is 1, and
        // its same-colored neighbors 2, then 3 and so on.
        int mergeMap[][] = buildGroupMap(x, y, id);

        // Groups under three tiles are left alone, so a single landing or a pair never pops.
        if (countMarked(mergeMap) < 3)
        {
            return false;
        }

        for (int i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                //  Convert to popping tile:
                if (mergeMap[j][i] > 0)
                {
                    // Each tile gets its distance ring, so a straight line of three gets 1, 2 and
                    // 3 outward from where the shot landed.
                    tiles[j][i].setup(mergeMap[j][i], gameSettings.getLevel(), gameSettings.getScore());
                }
            }
        }

        return true;
    }

    //  Drops every tile that is no longer connected to the top row:
    private void dropOrphans()
    {
        // The colorless map marks everything reachable from the top row, plus tiles whose isTarget
        // is true.
        int mergeMap[][] = buildGroupMap(-1, -1, -1);

        for (int i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                // Inverts the map: occupied (active or fixed) cells that were not reached become
                // 1, all others 0.
                mergeMap[j][i] = !tiles[j][i].isActive() && !tiles[j][i].isFixed() || mergeMap[j][i] != 0 ? 0 : 1;
            }
        }

        int orphans = countMarked(mergeMap);
        if (orphans == 0)
        {
            return;
        }

        // A large drop, at least startRowCount tiles, gets an extra sound.
        if (orphans >= startRowCount.get())
        {
            playSound(strings[5]);
        }

        for (int i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                if (mergeMap[j][i] == 1)
                {
                    launchLooseTile(j, i);
                }
            }
        }
    }

    /**
     * Moves a grid tile into a falling slot with a random sideways speed in (-1, 1] and a downward
     * speed between 1.75 and 5.25, and leaves an empty cell behind.
     */
    private void launchLooseTile(int x, int y)
    {
        int slot = findFreeSlot(fallingTiles);

        fallingTiles[slot] = tiles[x][y];
        fallingTiles[slot].setVelocity(1.0 - Math.random() * 2.0, 3.5 * (0.5 + Math.random()));

        tiles[x][y] = new Monster(tileFactory, this, gameSettings.getScore(), x, y);
    }

    //  Returns: 2 when the tile expired, 1 for a scoring drop, 0 for a non-scoring drop,
    //  -1 while still falling:
    private int updateDroppingTile(MovingSprite sprite, boolean smoothMove, boolean fastMove)
    {
        // A sprite whose update fails is finished and reports 2.
        if (smoothMove && !sprite.update(fastMove))
        {
            return 2;
        }

        // Falling tiles move with the true flag, unlike shots, which pass false.
        sprite.move(true);

        double pos[];

        //  Bounce off edges:
        if ((pos = sprite.getPosition())[0] - cellSize * 0.5 <= 0.0 || pos[0] + cellSize * 0.5 >= 480.0)
        {
            sprite.flipX();
        }

        //  Still on screen?
        if (pos[1] - cellSize * 0.5 <= 460.0)
        {
            // Still within the 460 pixel height, counting half a cell of overlap.
            return -1;
        }

        // Once a kind 5 drop has set the chain flag, later drops this round neither trigger
        // specials nor score.
        boolean wasChained = chainFlag.getFlag();

        // Fixed tiles trigger their special effect when they fall off the bottom and always report
        // 0, so they never add grid points.
        if (sprite.isFixed())
        {
            if (!wasChained)
            {
                int kind = sprite.getKind();
                double effectX = sprite.getPosition()[0];

                statusLog = new StringBuffer().append(statusLog)
                                    .append(strings[13])
                                    .append(kind)
                                    .toString();

                // Kinds 0 to 3 give point popups of 50, 100, 250 and 1000, with sound tiers 1 to
                // 4.
                if (kind >= 0 && kind <= 3)
                {
                    int tier, sparklePoints;

                    tier = 1;
                    sparklePoints = 50;

                    if (kind == 1)
                    {
                        tier = 2;
                        sparklePoints *= 2;
                    }

                    if (kind == 2)
                    {
                        tier = 3;
                        sparklePoints *= 5;
                    }

                    if (kind == 3)
                    {
                        tier = 4;
                        sparklePoints *= 20;
                    }

                    playSound(new StringBuffer().append(strings[10]).append(tier).toString());
                    addPopup(effectX, textManager.get(strings[7], sparklePoints),
                             0, false, null);

                    awardPoints(sparklePoints);
                }

                // Kind 4 adds 10 to the player's bonus.
                if (kind == 4)
                {
                    playSound(strings[12]);
                    addPopup(effectX, textManager.get(strings[9]), 0, false, null);

                    //  Give bonus:
                    playerStats.addBonus(10);
                }

                // Kind 5 sends every active tile and every fixed non-target tile falling at once,
                // then sets the chain flag.
                if (kind == 5)
                {
                    playSound(strings[8]);
                    addPopup(effectX, textManager.get(strings[14]), 0, false, null);

                    //  Send tiles falling:
                    for (int i = 0; i < rows.get(); ++i)
                    {
                        for (int j = 0; j < columns.get(); ++j)
                        {
                            if (tiles[j][i].isActive() ||
                                tiles[j][i].isFixed() && !tiles[j][i].isTarget())
                            {
                                launchLooseTile(j, i);
                            }
                        }
                    }

                    chainFlag.setFlag(true);
                }

                // Kind 6 gives each row a new color, never the same as the row above, with the
                // delay counting up across tiles so the change ripples through the board.
                if (kind == 6)
                {
                    int delay = 1;
                    int lastId = -1;

                    //  Give each row a new color, different from the row above:
                    for (int i = 0; i < rows.get(); ++i)
                    {
                        int id;

                        do
                        {
                            id = (int)(Math.random() * colorCount.get());
                        }
                        while (id == lastId);

                        for (int j = 0; j < columns.get(); ++j)
                        {
                            if (tiles[j][i].isActive())
                            {
                                tiles[j][i].setDelays(delay, id);
                                ++delay;
                            }
                        }

                        lastId = id;
                    }
                }

                // Every special that fires counts toward the combo badge.
                comboCount.increment();
                client.awardBadges(strings[11], comboCount.get(), 2);
            }

            return 0;
        }

        // Normal tiles report 1 for a scoring drop, or 0 once the chain flag is set.
        return wasChained ? 0 : 1;
    }

    /**
     * Passes the frame's points to progress; a non-negative result picks a ScorePanel.titles entry
     * to announce with a popup and sound.
     */
    private void awardPoints( int points )
    {
        int previous;

        previous = progress.findBadge(points);

        if (previous >= 0)
        {
            playSound(strings[2]);
            addPopup( 240.0,
                      textManager.get( strings[1] +
                                       ScorePanel.titles[previous]),
                      2, true, null);
        }
    }

    /**
     * Creates a label in the first free popup slot; when none is free the popup is dropped.
     */
    private void addPopup(double x, String title, int lifetime, boolean animate, Font font)
    {
        int slot = findFreeSlot(popups);

        if (slot == -1)
        {
            return;
        }

        popups[slot] = new Label( imageManager, tileFactory,
                                 gameSettings.getScore(), x, title, lifetime, animate, font);
    }

    /**
     * Starts the fade on every live popup so the round can end once they expire.
     */
    private void triggerPopups()
    {
        for (int i = 0, c = popups.length; i < c; ++i)
        {
            if (popups[i] != null)
            {
                popups[i].startFade();
            }
        }
    }

    /**
     * Composes a full frame under the lock and returns the plain background render, which the
     * game-over roll uses.
     */
    private Image drawFrame( Graphics2D g )
    {
        int i;
        BufferedImage board;

        //  Start imaging to local buffer:
        synchronized (lock)
        {
            int phaseValue = phase.get();
            boolean smooth = inputState.isSmoothOn();
            boolean detail = inputState.isDetailOn();
            // While paused, the grid, falling tiles, shots and missile are hidden and the pause
            // menu drawn in their place.
            boolean hasPauseMenu = (phaseValue == 3 && pauseFlag.getFlag());

            // The background is rendered fresh each frame from the current progress frame and
            // animation settings.
            board = boardRenderer.render(progress.getFrame(), inputState.isAnimated(), inputState.getPhase());
            g.drawImage(board, 0, 0, this);

            //  Don't draw rest before the board exists:
            if (phaseValue > 1)
            {
                // Popups are drawn first, beneath the tiles.
                for (i = 0; i < popups.length; ++i)
                {
                    if (popups[i] != null)
                    {
                        popups[i].draw(g, this, smooth, detail);
                    }
                }

                // Phase 2 and above draw the grid, since buildBoard has made it; phase 1 shows
                // only the background.
                if (!hasPauseMenu)
                {
                    for (i = 0; i < rows.get(); ++i)
                    {
                        for (int k = 0; k < columns.get(); ++k)
                        {
                            tiles[k][i].draw(g, this, smooth, detail);
                        }
                    }

                    //  Draw dropping orphans?
                    if (phaseValue == 3)
                    {
                        int i1, l;

                        for (i1 = 0, l = fallingTiles.length; i1 < l; ++i1)
                        {
                            if (fallingTiles[i1] != null)
                            {
                                fallingTiles[i1].draw(g, this, smooth, detail);
                            }
                        }

                        //  Draw flying:
                        for (i1 = 0, l = flyingTiles.length; i1 < l; ++i1)
                        {
                            if (flyingTiles[i1] != null)
                            {
                                flyingTiles[i1].draw(g, this, smooth, detail);
                            }
                        }
                    }

                    if (missile != null)
                    {
                        missile.draw(g, this, smooth, detail);
                    }
                }
            }

            // The aim marker and waiting tile appear only while playing.
            if (phaseValue == 3 && activeTile != null)
            {
                //  Draw aim marker:
                drawAimLine(g);

                //  Draw active tile:
                activeTile.draw(g, this, smooth, detail);
            }

            // Phase 2 shows the level title and the click prompt.
            if (phaseValue == 2)
            {
                titleText.drawText(g, 240, 290, 0, 1);

                g.setFont(GameApplet.largeFont);
                g.setColor(whiteColor);
                StringDraw.drawOutlinedString(g, blackColor, textManager.get(strings[43]), 240, 320, 0);
            }

            if (hasPauseMenu)
            {
                pauseMenu.drawAll(g);

                // The paused text is built once and reused.
                if (pausedText == null)
                {
                    pausedText = new BigText(imageManager,
                                             textManager.get(strings[46]),
                                             blueColor, 480 / 3);
                }

                pausedText.drawText(g, 240, 290, 0, 1);
            }

            if (phaseValue == 6)
            {
                int phase2 = resultCode.get();

                // Code 4 from gameOver shows no loss screen.
                if (phase2 != 4)
                {
                    //  Redraw every other line of the background:
                    for (i = 0; i < 460; i += 2)
                    {
                        // Every other line is redrawn from the background, matching the striped
                        // roll-off done in run.
                        g.drawImage(board, 0, i, 480, i + 1, 0, i, 480, i + 1, this);
                    }

                    if (lostText == null)
                    {
                        lostText = new BigText(imageManager,
                                               textManager.get(strings[44]),
                                               redColor, 480 / 3);
                    }

                    lostText.drawText(g, 240, 290, 0, 1);

                    // Result codes 0 to 3 each choose a text key; the final message key is the
                    // loss prefix plus that key.
                    String resultKey = null;

                    if (phase2 == 0)
                    {
                        resultKey = strings[41];
                    }
                    else if (phase2 == 1)
                    {
                        resultKey = strings[40];
                    }
                    else if (phase2 == 2)
                    {
                        resultKey = strings[42];
                    }
                    else if (phase2 == 3)
                    {
                        resultKey = strings[45];
                    }

                    g.setFont(GameApplet.largeFont);
                    g.setColor(whiteColor);
                    StringDraw.drawOutlinedString(g, blackColor, textManager.get(new StringBuffer().append(strings[44]).append(resultKey).toString()), 240, 320, 0);
                }
            }

            // This image is drawn last on every frame, above everything else.
            g.drawImage(imageManager.get(strings[24]), 0, 0, this);
        }

        return board;
    }

    /**
     * Draws a small diamond from the launcher toward the pointer in the waiting tile's colors;
     * nothing is drawn when the pointer is invalid.
     */
    private void drawAimLine(Graphics g)
    {
        if (mouseX < 0 || mouseY < 0)
        {
            return;
        }

        //  Get position to launch at:
        final int startX = 240, startY = 459 - cellSize / 4;
        // The vector runs from the launcher to the pointer; mouseMoved's cutoff keeps the pointer
        // above the launcher, so its length is never zero.
        double moveX = mouseX - startX;
        double moveY = mouseY - startY;

        double hyp = Math.sqrt(moveX * moveX + moveY * moveY);
        // Scales the vector to 1.4 cells, pulsing by 10% with wavePhase; with a 20 pixel cell the
        // marker is 28 pixels long and varies from 25.2 to 30.8.
        final double factor = cellSize * 1.4 * (1.0 + Math.sin(wavePhase) * 0.1) / hyp;

        moveX *= factor;
        moveY *= factor;

        //  Width of the marker relative to its length:
        final double side = 0.1;

        double x[], y[];
        x = new double[4];
        // Four corners relative to the launcher: the tip, a side point at right angles, a tail
        // point behind the launcher, and the other side point, the side and tail points each at
        // 10% of the length.
        x[0] = moveX;
        x[1] = moveY * side;
        x[2] = -moveX * side;
        x[3] = -(moveY * side);

        y = new double[4];
        y[0] = moveY;
        y[1] = -moveX * side;
        y[2] = -moveY * side;
        y[3] = -(-moveX * side);

        int pointX[], pointY[];
        pointX = new int[4];
        pointY = new int[4];

        for (int i = 0; i < 4; ++i)
        {
            // Adding 0.5 before the cast rounds to the nearest pixel for the non-negative
            // coordinates inside the panel.
            pointX[i] = (int)(x[i] + startX + 0.5);
            pointY[i] = (int)(y[i] + startY + 0.5);
        }

        // Color 1 fills and color 0 outlines the marker.
        Color color[] = activeTile.getColors();
        g.setColor(color[1]);
        g.fillPolygon(pointX, pointY, 4);
        g.setColor(color[0]);
        g.drawPolygon(pointX, pointY, 4);
    }

    /**
     * Breadth-first grouping over the hex grid. With a color, it starts at (x, y) and spreads
     * through that color; with id -1 it starts from every occupied top-row cell and spreads
     * through any occupied cell. Each cell holds the pass that reached it, and 0 means unreached.
     */
    private int[][] buildGroupMap(int x, int y, int id)
    {
        int i, j;
        int mergeMap[][] = new int[columns.get()][rows.get()];

        for (i = 0; i < rows.get(); ++i)
        {
            for (j = 0; j < columns.get(); ++j)
            {
                if (id >= 0)
                {
                    // Seeding marks only the given cell as pass 1; its color is not checked here.
                    mergeMap[j][i] = (j == x && i == y ? 1 : 0);
                }
                else
                {
                    //  Without a color, start from the top row:
                    mergeMap[j][i] = (i == 0 && (tiles[j][i].isActive() ||
                                      tiles[j][i].isFixed())) ? 1 : 0;
                }
            }
        }

        //  Repeat until no changes:
        int pass = 2;
        boolean repeat;
        do
        {
            repeat = false;

            for (i = 0; i < rows.get(); ++i)
            {
                for (j = 0; j < columns.get(); ++j)
                {
                    // Only cells touching one marked in the previous pass join, so cells marked
                    // during this sweep do not chain further within it, and pass numbers stay true
                    // distances.
                    if (isConnectedCell(mergeMap, j, i, id, pass - 1))
                    {
                        mergeMap[j][i] = pass;
                        repeat = true;
                    }
                }
            }

            // The loop ends after a pass that marks nothing new.
            ++pass;
        }
        while (repeat);

        if (id < 0)
        {
            for (i = 0; i < rows.get(); ++i)
            {
                for (j = 0; j < columns.get(); ++j)
                {
                    // In the colorless map, cells whose isTarget is true count as connected even
                    // when unreached, so dropOrphans never drops them.
                    if (mergeMap[j][i] == 0 && tiles[j][i].isTarget())
                    {
                        mergeMap[j][i] = 1;
                    }
                }
            }
        }

        return mergeMap;
    }

    /**
     * Returns true when cell (x, y) is unmarked, occupied, matches the color filter and is a hex
     * neighbor of a cell marked with the test pass.
     */
    private boolean isConnectedCell(int merge[][], int x, int y, int color, int test)
    {
        int i, j;

        //  Cell must be free to join map
        if (merge[x][y] > 0)
        {
            return false;
        }

        //  Cell must be of given type
        boolean active = tiles[x][y].isActive(), fixed = tiles[x][y].isFixed();

        if (!active && !fixed)
        {
            return false;
        }

        int variant = tiles[x][y].getVariant();

        if (color >= 0)
        {
            if (variant != color)
            {
                return false;
            }
        }
        else
        {
            // In the colorless search active tiles with a negative variant are excluded, while
            // fixed tiles join whatever their variant.
            if (active && variant < 0)
            {
                return false;
            }
        }

        //  Is connected to a cell of the previous pass
        for (i = y - 1; i <= y + 1; ++i)
        {
            for (j = x - 1; j <= x + 1; ++j)
            {
                if (j >= 0 && j < columns.get() && i >= 0 && i < rows.get())
                {
                    if (merge[j][i] == test)
                    {
                        if (isAdjacent(x, y, j, i))
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }


    /**
     * Hex neighbors in offset rows: two on the same row, the cells directly above and below, and
     * one diagonal on each of those rows, to the left on even rows and to the right on odd ones.
     * For (3,2) the neighbors are (2,2), (4,2), (3,1), (2,1), (3,3) and (2,3).
     */
    private static boolean isAdjacent(int x, int y, int x2, int y2)
    {
        int dx, dy;

        //  Horizontal:
        dy = y2 - y;
        dx = x2 - x;
        if (dy == 0 && (dx == -1 || dx == 1))
        {
            return true;
        }

        //  Vert:
        if (dy == -1 || dy == 1)
        {
            if (dx == 0)
            {
                return true;
            }

            if (y % 2 == 0 && dx == -1)
            {
                return true;
            }

            if (y % 2 == 1 && dx == 1)
            {
                return true;
            }
        }
        return false;
    }

    private int countMarked(int[][] mask)
    {
        int sum = 0;

        for (int i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                if (mask[j][i] > 0)
                {
                    ++sum;
                }
            }
        }

        return sum;
    }

    //  Launches the active tile toward the pressed position:
    private boolean launchActiveTile()
    {
        //  Do we have a free slot?
        int slot = findFreeSlot(flyingTiles);

        if (slot == -1)
        {
            return false;
        }

        playSound(strings[6]);
        double moveX, moveY;

        // The direction runs from the launcher to the recorded press point; mousePressed accepts
        // only points above the launcher, so the distance is never zero.
        moveX = pressX - 240.0;
        moveY = pressY - (459 - cellSize / 4);

        //  Scale to the launch speed:
        double hyp = 2.5 / Math.sqrt(moveX * moveX + moveY * moveY);

        // Every shot moves at 2.5 pixels per move step whatever the aim distance; a press straight
        // up gives velocity (0, -2.5), which is 10 pixels per frame with 4 substeps.
        activeTile.setVelocity(moveX * hyp, moveY * hyp);

        flyingTiles[slot] = activeTile;

        // The first launch moves hint tracking from stage 1 to 2.
        if (launchStage == 1)
        {
            launchStage = 2;
        }

        // The tile now lives in the flying slot, and launchTile makes a new one on a later frame.
        activeTile = null;
        return true;
    }

    /**
     * Returns the first null index, or -1 when the array is full.
     */
    private static int findFreeSlot(MovingSprite find[])
    {
        for (int i = 0, j = find.length; i < j; ++i)
        {
            if (find[i] == null)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * True when every slot is null, including for a zero-length array.
     */
    private static boolean isSlotsEmpty(MovingSprite find[])
    {
        for (int i = 0, j = find.length; i < j; ++i)
        {
            if (find[i] != null)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True when any active grid tile has isShielded set; in single-shot mode this holds back the
     * next tile and the level 2 end-of-pieces check.
     */
    private boolean hasHeavyTile()
    {
        for (int i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                if (tiles[j][i].isActive() && tiles[j][i].isShielded())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when any active grid tile has isSplitting set; single-shot mode waits for these before
     * making the next tile.
     */
    private boolean hasTimedTile()
    {
        for (int i = 0; i < rows.get(); ++i)
        {
            for (int j = 0; j < columns.get(); ++j)
            {
                if (tiles[j][i].isActive() && tiles[j][i].isSplitting())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An empty top row means the board has been cleared, since everything else hangs from it.
     */
    private boolean isTopRowEmpty()
    {
        for (int k = 0; k < columns.get(); ++k)
        {
            if (tiles[k][0].isActive())
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Every effect sound goes through here and plays only while sound is on.
     */
    private void playSound( String title )
    {
        if (inputState.isSoundOn())
        {
            soundManager.play(title);
        }
    }


    ////////////////////////////////////////////////////////////////////


    private GameApplet hostApplet;
    private SingleClient client;
    private TextManager textManager;
    private ImageManager imageManager;
    private SoundManager soundManager;

    /**
     * Renders the background frames drawn behind the board.
     */
    private ImageLoader boardRenderer;
    /**
     * Passed to every tile, label and explosion this class creates.
     */
    private ImageBank tileFactory;

    //  Reference Members:
    private GameScreen gameSettings;
    private PuzzlePanel progress;
    private ControlPanel playerStats;
    private TimerPanel inputState;

    //  Ambient sound system:
    private AmbientEffects ambientEffects;


    ////////////////////////////////////////////////////////////////////
    //  State Members:
    private Counter phase;
    /**
     * Number of colors in play this board, from 3 up to Monster.maxColors; the color arrays and
     * random picks are sized by it.
     */
    private Counter colorCount;
    private Counter shotTimer;

    //  Data Members:
    private int mouseX, mouseY;
    /**
     * Pointer position captured by the last accepted click, read by launchActiveTile; -1 means
     * invalid.
     */
    private int pressX, pressY;
    /**
     * Grid width, height, starting block width and the row where the starting block ends, set once
     * per game in the constructor.
     */
    private Counter columns, rows, startRowCount, rowLimit;
    private Counter startColumn;
    /**
     * Edge of one cell in pixels, the basis for every hit radius, bounce test and launcher offset.
     */
    private int cellSize;
    private double centerX, centerY;

    //  Threading members:
    private Thread gameThread;

    /**
     * Set when a kind 5 special clears the board, suppressing later specials and drop points until
     * the next buildBoard.
     */
    private ObfuscatedBoolean chainFlag;

    /**
     * How the game ended: -1 while playing, 0 to 2 from finishRound and 4 from gameOver; drawFrame
     * also maps 3 to a message.
     */
    private Counter resultCode;
    ////////////////////////////////////////////////////////////////////


    private MovingSprite tiles[][];
    /**
     * One slot in most levels and pieceLimits[score] slots in level 2; null marks a free slot.
     */
    private MovingSprite flyingTiles[];  //  for shots
    private MovingSprite fallingTiles[];  //  for disconnected tiles
    /**
     * The tile waiting at the launcher, or null while none is ready.
     */
    private MovingSprite activeTile;
    private Label popups[];
    /**
     * At most one explosion at a time; single-shot mode waits for it to finish before making the
     * next tile.
     */
    private Explosion missile;

    private ObfuscatedBoolean pauseFlag;
    /**
     * Rebuilt each time the game pauses, and hit-tested by mousePressed while paused.
     */
    private SpriteLayer pauseMenu;


    //  Recently launched colors:
    private Counter recentResults[];


    /**
     * Running text log appended to by start, board build, specials and round ends, and returned by
     * getStatusText.
     */
    private String statusLog;
    /**
     * The paused and loss texts are built on first use; the title text is rebuilt with each board.
     */
    private BigText titleText, pausedText, lostText;

    /**
     * Pulse angle for the aim marker, kept between 0 and 2π.
     */
    private double wavePhase;


    private Overlay overlay;
    /**
     * The open purchase window, or null when none is open.
     */
    private PurchaseFrame purchaseFrame;

    /**
     * Continue handshake with the overlay: 0 normal, 1 waiting, 2 continue bought, -1 stop.
     */
    private Counter runState;

    /**
     * First-shot hint stage: 0 off, 1 before the first launch, 2 waiting for the first shots to
     * resolve, 3 done.
     */
    private int launchStage;
    /**
     * True while the host's external popups are blocked, so they are allowed again only once.
     */
    private boolean popupsBlocked;

    private Counter peakFlying;
    /**
     * -1 when no three-shot streak is tracked, otherwise the number of matched landings so far.
     */
    private Counter badgeStreak;
    private Counter comboCount;

    private Counter shotCount;

    /**
     * The single monitor guarding board state shared between the game thread and event callbacks.
     */
    private Object lock;


    /**
     * Transforms the array in place, one character at a time with a key that repeats every five
     * positions, and returns the interned text, so equal texts share one String.
     */
    private static String charsToString(final char chars[])
    {
        int by = 0;

        do
        {
            int key;

            switch (by % 5)
            {
            case 0:
                key = 52;
                break;

            case 1:
                key = 11;
                break;

            case 2:
                key = 79;
                break;

            case 3:
                key = 11;
                break;

            default:
                key = 70;
                break;
            }

            chars[by] = (char)(chars[by] ^ key);
            ++by;
        }
        while (by < chars.length);

        return (new String(chars)).intern();
    }


    /**
     * Masks only one-character input here; longer input passes through unchanged for charsToString
     * to handle.
     */
    private static char[] xorChars(final String encoded)
    {
        final char chars[] = encoded.toCharArray();

        //  Only single characters are pre-masked:
        if (chars.length < 2)
        {
            chars[0] ^= 0x46;
        }

        return chars;
    }
}
