/*
 * Draws and drives a 150×455 side panel for one level. It shows heading text, the pending and
 * total payout counters, the win count and the stored result, and it holds buy buttons for three
 * products plus buttons for sound, numbers, ending the level, playing again and the menu.
 * attachBoard must run before the game calls commitBet, doubleBonus, runCountdown or the payout
 * methods, because they read the board and multiplierHolder. startRound resets the counters for a
 * level, commitBet sets a new target, runCountdown and animateStep move pending value into the
 * payout, and resetRound returns the totals at the end. A buy button starts a purchase through
 * context.purchases and swaps the three buttons for a SpinnerPanel until onAnswer arrives. Drawing
 * goes through an offscreen image.
 */
import com.aapeli.client.IPanel;
import com.aapeli.client.StringDraw;
import com.aapeli.tools.Tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

class GameStatusPanel extends IPanel implements ActionListener, AnswerListener {
    private ClientContext context;
    private GamePanel gamePanel;
    private BubbleShooterPanel board;
    /**
     * Supplied by attachBoard and null until then; every payout and target formula multiplies by
     * its value.
     */
    private NoisyCounter multiplierHolder;
    private NoisyCounter wins;
    private NoisyCounter round;
    private NoisyCounter payout;
    private NoisyCounter bonusCount;
    private NoisyCounter pendingPayout;
    private NoisyCounter target;
    private NoisyCounter bonusPending;
    private NoisyCounter lastPayout;
    private CoinFlip animating;
    private CoinFlip spinEnabled;
    private CoinFlip playEnabled;
    private CoinFlip collectEnabled;
    private Item spinButton;
    private Item playButton;
    private Item collectButton;
    private Item soundButton;
    private Item numbersButton;
    private Item endGameButton;
    private Item playAgainButton;
    private Item menuButton;
    private SpinnerPanel spinnerPanel;
    /**
     * Stored per-level data from readScoreData, or null when the server has none. update shows its
     * first two values, and isOver compares the payout total with the first one.
     */
    private int[] roundResult;
    /**
     * Created on the first update at 150×455, the same size that setSize gives the panel.
     */
    private BufferedImage offscreenImage;
    private Graphics2D offscreenGraphics;
    /**
     * Guards the swap between the three buy buttons and the spinner in openSpinner and
     * closeSpinner.
     */
    private Object lock;
    /**
     * Twenty-two keys, each built by xorChars and then xorDecode. Most are looked up in
     * context.texts; indices 1 and 4 are drawn as text prefixes, and 8, 10 and 15 are passed
     * straight to createItem.
     */
    private static final String[] labelKeys = {xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))};

    /**
     * Creates the counters and flags and builds the buttons. It then calls updateButtons(-1, -1,
     * -1), so all three buy buttons start disabled with their flags false.
     */
    protected GameStatusPanel(ClientContext clientContext, GamePanel gamePanel) {
        boolean lowDetail = Marble.lowDetail;
        this.context = clientContext;
        this.gamePanel = gamePanel;
        setSize(150, 455);
        this.round = new NoisyCounter();
        this.wins = new NoisyCounter();
        this.payout = new NoisyCounter();
        this.target = new NoisyCounter();
        this.pendingPayout = new NoisyCounter();
        this.bonusCount = new NoisyCounter();
        this.bonusPending = new NoisyCounter();
        this.lastPayout = new NoisyCounter();
        this.animating = new CoinFlip();
        this.spinEnabled = new CoinFlip();
        this.playEnabled = new CoinFlip();
        this.collectEnabled = new CoinFlip();
        this.lock = new Object();
        buildButtons();
        updateButtons(-1, -1, -1);
        if (ClientContext.sessionFlag) {
            Marble.lowDetail = !lowDetail;
        }
    }

    protected void attachBoard(BubbleShooterPanel board, NoisyCounter multiplier) {
        this.board = board;
        this.multiplierHolder = multiplier;
    }

    public void update(Graphics graphics) {
        // The offscreen buffer is made once and reused; every call redraws it fully from the
        // background up.
        if (this.offscreenImage == null) {
            this.offscreenImage = new BufferedImage(150, 455, BufferedImage.TYPE_INT_RGB);
            this.offscreenGraphics = (Graphics2D) this.offscreenImage.getGraphics();
            this.offscreenGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        drawBackground(this.offscreenGraphics);
        // Only the background is painted while the round counter is negative.
        if (this.round.getValue() >= 0) {
            this.offscreenGraphics.setFont(GameApplet.headingFont);
            this.offscreenGraphics.setColor(GameApplet.whiteColor);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[7]), 10, 30, -1);
            int bonusWidth = 0;
            if (this.bonusCount.getValue() > 0) {
                // The y=55 row is laid out right to left from x=140: the optional bonus text, then
                // the target text to its left, then the pending total to the left of both. Each
                // returned width shifts the next string. Example: a bonus 30 px wide and a target
                // 40 px wide put the pending total's anchor at 140-70=70.
                bonusWidth = StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, labelKeys[1] + this.bonusPending.getValue() + "/" + (this.bonusCount.getValue() * 10), 140, 55, 1);
            }
            int textWidth = bonusWidth + StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, labelKeys[4] + this.target.getValue(), 140 - bonusWidth, 55, 1);
            this.offscreenGraphics.setFont(GameApplet.titleFont);
            // The pending total is red only when its total is zero and no countdown is running;
            // otherwise it keeps the white set above.
            if (this.pendingPayout.getTotal() == 0 && !this.animating.getValue()) {
                this.offscreenGraphics.setColor(GameApplet.redColor);
            }
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.pendingPayout.getTotal() + "", 140 - textWidth, 55, 1);
            this.offscreenGraphics.setColor(GameApplet.whiteColor);
            this.offscreenGraphics.setFont(GameApplet.headingFont);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[6]), 10, 87, -1);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.getNumber(this.payout.getTotal()), 140, 88, 1);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[3]), 10, 125, -1);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, "" + this.wins.getValue(), 140, 126, 1);
            this.offscreenGraphics.setColor(new Color(255, 240, 224));
            this.offscreenGraphics.setFont(GameApplet.smallBoldFont);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[5]), 10, 158, -1);
            // With a stored result, its first value is formatted as a number and its second as
            // plain text into the labelKeys[0] template; without one, the labelKeys[2] text is
            // shown instead.
            if (this.roundResult != null) {
                StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[0], this.context.texts.getNumber(this.roundResult[0]), this.roundResult[1] + ""), 140, 178, 1);
                if (Marble.lowDetail) {
                    StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[2]), 140, 178, 1);
                }
            } else {
                StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[2]), 140, 178, 1);
            }
        }
        graphics.drawImage(this.offscreenImage, 0, 0, this);
    }

    public void actionPerformed(ActionEvent actionEvent) {
        boolean lowDetail = Marble.lowDetail;
        // Every button press is ignored while a purchase is in progress.
        if (this.context.purchases.isActive()) {
            return;
        }
        Object source = actionEvent.getSource();
        // A buy button opens the spinner only while its flag is true, and updateButtons sets that
        // flag together with the button's enabled state.
        if (source == this.spinButton && this.spinEnabled.getValue()) {
            openSpinner(0);
            if (!lowDetail) {
                return;
            }
        }
        if (source == this.playButton && this.playEnabled.getValue()) {
            openSpinner(1);
            if (!lowDetail) {
                return;
            }
        }
        if (source == this.collectButton && this.collectEnabled.getValue()) {
            openSpinner(2);
            if (!lowDetail) {
                return;
            }
        }
        if (source == this.soundButton) {
            this.context.settings.soundOn = this.soundButton.isSelected();
            if (!lowDetail) {
                return;
            }
        }
        if (source == this.numbersButton) {
            this.context.settings.showNumbers = this.numbersButton.isSelected();
            this.board.repaint();
            if (!lowDetail) {
                return;
            }
        }
        if (source == this.endGameButton) {
            // The level ends only when board.pauseAndWait returns true; the game panel is then
            // told with code 2.
            if (!this.board.pauseAndWait()) {
                return;
            }
            this.gamePanel.onGameFinished(2);
            if (!lowDetail) {
                return;
            }
        }
        if (source == this.playAgainButton) {
            this.context.settings.showEndHint = false;
            // Restarts the same level through getRoundId, which rebuilds the whole game panel
            // through the screen manager.
            this.context.game.startGame(getRoundId());
            if (!lowDetail) {
                return;
            }
        }
        if (source == this.menuButton) {
            this.context.game.showMenu();
        }
    }

    public void onAnswer(NoisyCounter product, CoinFlip bought) {
        boolean lowDetail = Marble.lowDetail;
        // The buy buttons are restored before anything else, whether or not the purchase went
        // through.
        closeSpinner(bought.getValue());
        if (!bought.getValue()) {
            return;
        }
        // Appends the product index to the board's status text.
        this.board.statusText = new StringBuffer().append(this.board.statusText).append("").append(product.getValue()).toString();
        if (product.getValue() == 0) {
            // Each bought product hides its own button, and only commitBet shows all three again.
            // Product 0 shows the aim path.
            this.spinButton.setVisible(false);
            this.board.showAimPath();
            if (!lowDetail) {
                return;
            }
        }
        if (product.getValue() == 1) {
            this.playButton.setVisible(false);
            this.board.undoShot();
            // Product 1 undoes a shot and puts the payout back to lastPayout, which animateStep
            // last set from the payout, then increments the pending counter.
            this.payout.setValue(this.lastPayout.getValue());
            this.pendingPayout.increment();
            repaint();
            if (!lowDetail) {
                return;
            }
        }
        if (product.getValue() == 2) {
            // Product 2 lets the player choose a colour.
            this.collectButton.setVisible(false);
            this.board.chooseColor();
        }
    }

    /**
     * Reads the stored result for the level before zeroing the counters. target and pendingPayout
     * are left alone here because commitBet sets both.
     */
    protected void startRound(int level) {
        this.round.setValue(level);
        this.roundResult = this.context.game.readScoreData(level);
        this.wins.setValue("0");
        this.payout.setValue("0");
        this.lastPayout.setValue("0");
        this.bonusCount.setValue("0");
        this.bonusPending.setValue("0");
        this.animating.setCoin(false);
        this.playAgainButton.setVisible(false);
        this.menuButton.setVisible(false);
        this.endGameButton.setVisible(true);
        repaint();
    }

    protected int commitBet() {
        this.wins.increment();
        // target = m*15 - level*5 - (wins/2)*5, using the already incremented wins and integer
        // division, with a floor of 2*m. Example: m=4, level 1, wins 3 gives 60-5-5=50. With m=2,
        // level 3, wins 6 the formula gives 30-15-15=0, which is raised to 4.
        this.target.setValue((this.multiplierHolder.getValue() * 15) - (this.round.getValue() * 5) - (this.wins.getValue() / 2 * 5));
        if (this.target.getValue() < this.multiplierHolder.getValue() * 2) {
            this.target.setValue(this.multiplierHolder.getValue() * 2);
        }
        // pendingPayout starts equal to target, so remainingPayout is 0 straight after this call.
        this.pendingPayout.setValue(this.target.getValue());
        repaint();
        this.spinButton.setVisible(true);
        this.playButton.setVisible(true);
        this.collectButton.setVisible(true);
        return this.wins.getValue();
    }

    protected boolean canSpin() {
        // True while the pending value is positive, or while bonus rounds exist and the bonus
        // pending value is positive.
        return this.pendingPayout.getValue() > 0 || (this.bonusCount.getValue() > 0 && this.bonusPending.getValue() > 0);
    }

    protected int totalWon() {
        // Returns 0 whenever the host cache flag is false. Otherwise it returns the pending value
        // plus the bonus pending value, and the bonus part counts only once bonusCount is above
        // zero.
        if (!this.context.host.cache.getValue()) {
            return 0;
        }
        return this.pendingPayout.getValue() + (this.bonusCount.getValue() > 0 ? this.bonusPending.getValue() : 0);
    }

    protected int remainingPayout() {
        return this.target.getValue() - this.pendingPayout.getValue();
    }

    protected boolean animateStep(Graphics graphics) {
        NoisyCounter counter;
        // Steps the pending payout while its value is positive and the bonus counter otherwise. It
        // records the payout into lastPayout, redraws, and returns true while the stepped
        // counter's value and total still differ.
        if (this.pendingPayout.getValue() > 0) {
            counter = this.pendingPayout;
            if (Marble.lowDetail) {
                counter = this.bonusPending;
            }
        } else {
            counter = this.bonusPending;
        }
        counter.addDefault();
        this.lastPayout.setValue(this.payout.getValue());
        update(graphics);
        return counter.getValue() != counter.getTotal();
    }

    protected void doubleBonus() {
        this.bonusCount.increment();
        // bonusCount has just been incremented, so each call adds 2*m to the bonus pending value;
        // m=3 adds 6. update shows this value against bonusCount*10.
        this.bonusPending.addValue((this.bonusCount.getValue() > 0 ? this.multiplierHolder.getValue() : 0) * 2);
        repaint();
    }

    protected void applyMultiplier(Graphics graphics, NoisyCounter count, String factor) {
        // Adds count*m*factor to the payout; count 5, m 3 and factor "2" add 30. A factor that is
        // not an integer string makes parseInt throw before anything changes.
        this.payout.addValue(count.getValue() * this.multiplierHolder.getValue() * Integer.parseInt(factor));
        awardBadges(graphics);
    }

    protected void applyFactor(Graphics graphics, String count, String factor) {
        // Same as applyMultiplier but with count also given as a string, so both strings must
        // parse as integers.
        this.payout.addValue(Integer.parseInt(count) * this.multiplierHolder.getValue() * Integer.parseInt(factor));
        awardBadges(graphics);
    }

    protected void setProgress(boolean advance) {
        // The field is read into a local once, so closeSpinner setting it to null between the
        // check and the call cannot cause a null dereference.
        SpinnerPanel spinnerPanel = this.spinnerPanel;
        if (spinnerPanel != null) {
            spinnerPanel.advanceFrame(advance);
        }
    }

    protected void runCountdown() {
        boolean lowDetail = Marble.lowDetail;
        // While animating is true, update does not paint the pending total red.
        this.animating.setCoin(true);
        int value = this.pendingPayout.getValue();
        if (value > 0) {
            // Spread the countdown over about two seconds, clamped per step
            int delay = 2000 / this.pendingPayout.getValue();
            if (delay <= 0) {
                delay = 1;
            } else if (delay > 100) {
                delay = 100;
            }
            // getGraphics is null when the panel cannot be drawn; the loop then runs with no sleep
            // and no redraw.
            Graphics graphics = getGraphics();
            while (this.pendingPayout.getValue() > 0) {
                if (graphics != null) {
                    Tools.sleep(delay);
                }
                this.pendingPayout.addDefault();
                // Each step adds (wins+1)*m*7 to the payout; wins 2 and m 4 add 84.
                this.payout.addValue((this.wins.getValue() + 1) * this.multiplierHolder.getValue() * 7);
                if (graphics != null) {
                    update(graphics);
                    if (lowDetail) {
                        return;
                    }
                    if (lowDetail) {
                        break;
                    }
                }
            }
        }
        // A fixed half-second pause comes before the flag clears, whether or not any counting
        // happened.
        Tools.sleep(500L);
        this.animating.setCoin(false);
    }

    protected int[] resetRound() {
        // Disables all three buy buttons and swaps the end-game button for play-again and menu.
        // Returns {level, wins, payout}.
        updateButtons(-1, -1, -1);
        this.endGameButton.setVisible(false);
        this.playAgainButton.setVisible(true);
        this.menuButton.setVisible(true);
        return new int[]{this.round.getValue(), this.wins.getValue(), this.payout.getValue()};
    }

    protected int getRoundId() {
        return this.round.getValue();
    }

    protected int getWins() {
        return this.wins.getValue();
    }

    protected boolean isOver() {
        // True when there is no stored result; otherwise true only once the payout total is
        // greater than the stored first value.
        if (this.roundResult == null) {
            return true;
        }
        return this.payout.getTotal() > this.roundResult[0];
    }

    protected void updateButtons(int spin, int play, int collect) {
        // Sign convention: a positive argument enables a button, a negative one disables it, and
        // zero leaves it as it is. setCoin's return value is passed to setEnabled, so the flag
        // that actionPerformed checks and the visible state change together.
        if (spin != 0) {
            this.spinButton.setEnabled(this.spinEnabled.setCoin(spin > 0));
        }
        if (play != 0) {
            this.playButton.setEnabled(this.playEnabled.setCoin(play > 0));
        }
        if (collect != 0) {
            this.collectButton.setEnabled(this.collectEnabled.setCoin(collect > 0));
        }
    }

    protected void setEndGameEnabled(boolean enabled) {
        this.endGameButton.setEnabled(enabled);
    }

    private void buildButtons() {
        setLayout(null);
        int x = 8;
        // The buy buttons stack at x=8 from y=198 in 45 px steps (198, 243, 288). Their prices
        // come from the host for products 0, 1 and 2, the same indices that openSpinner passes to
        // the purchase.
        int spinY = 198;
        int spacing = 45;
        this.spinButton = this.context.host.createItem(labelKeys[11], this.context.host.getPriceForProduct(0), true);
        this.spinButton.setLocation(x, spinY);
        this.spinButton.addListener(this);
        add(this.spinButton);
        int playY = spinY + spacing;
        this.playButton = this.context.host.createItem(labelKeys[17], this.context.host.getPriceForProduct(1), true);
        this.playButton.setLocation(x, playY);
        this.playButton.addListener(this);
        add(this.playButton);
        int collectY = playY + spacing;
        this.collectButton = this.context.host.createItem(labelKeys[13], this.context.host.getPriceForProduct(2), true);
        this.collectButton.setLocation(x, collectY);
        this.collectButton.addListener(this);
        add(this.collectButton);
        this.soundButton = this.context.host.createPairedItem(labelKeys[9], this.context.settings.soundOn);
        this.soundButton.setLocation(25, 343);
        this.soundButton.addListener(this);
        add(this.soundButton);
        this.numbersButton = this.context.host.createPairedItem(labelKeys[12], this.context.settings.showNumbers);
        this.numbersButton.setLocation(80, 343);
        this.numbersButton.addListener(this);
        add(this.numbersButton);
        // The end-game and menu buttons nearly share a spot (y 423 and 426); startRound shows only
        // the first and resetRound shows only the second.
        this.endGameButton = this.context.host.createItem(labelKeys[14], labelKeys[15], false);
        this.endGameButton.setLocation(22, 423);
        this.endGameButton.addListener(this);
        add(this.endGameButton);
        this.playAgainButton = this.context.host.createItem(labelKeys[16], labelKeys[10], false);
        this.playAgainButton.setLocation(22, 393);
        this.playAgainButton.addListener(this);
        add(this.playAgainButton);
        this.menuButton = this.context.host.createItem(labelKeys[14], labelKeys[8], false);
        this.menuButton.setLocation(22, 426);
        this.menuButton.addListener(this);
        add(this.menuButton);
    }

    private void awardBadges(Graphics graphics) {
        boolean lowDetail = Marble.lowDetail;
        update(graphics);
        // Redraws, then reports the payout to the server under one of four keys for levels 0 to 3;
        // other levels report nothing.
        if (this.round.getValue() == 0) {
            this.context.server.awardBadges(labelKeys[21], this.payout.getValue(), 2);
            if (!lowDetail) {
                return;
            }
        }
        if (this.round.getValue() == 1) {
            this.context.server.awardBadges(labelKeys[20], this.payout.getValue(), 2);
            if (!lowDetail) {
                return;
            }
        }
        if (this.round.getValue() == 2) {
            this.context.server.awardBadges(labelKeys[19], this.payout.getValue(), 2);
            if (!lowDetail) {
                return;
            }
        }
        if (this.round.getValue() == 3) {
            this.context.server.awardBadges(labelKeys[18], this.payout.getValue(), 2);
        }
    }

    private void openSpinner(int product) {
        synchronized (this.lock) {
            // Nothing changes if the purchase service refuses to start the product.
            if (!this.context.purchases.start(product, this)) {
                return;
            }
            // Replace the three item buttons with a spinner covering their area
            remove(this.spinButton);
            remove(this.playButton);
            remove(this.collectButton);
            this.spinnerPanel = new SpinnerPanel();
            Point location = this.spinButton.getLocation();
            int x = location.x;
            int y = location.y;
            int width = this.spinButton.getSize().width;
            Point collectLocation = this.collectButton.getLocation();
            Dimension collectSize = this.collectButton.getSize();
            // The spinner spans from the top of the spin button to the bottom of the collect
            // button at the spin button's width. With 40 px buttons it runs from 198 to 328, so
            // its height is 130.
            this.spinnerPanel.setBounds(x, y, width, (collectLocation.y + collectSize.height) - y);
            add(this.spinnerPanel);
        }
    }

    private void closeSpinner(boolean bought) {
        synchronized (this.lock) {
            // A purchase that did not complete shows the board's message dialog before the buttons
            // come back.
            if (!bought) {
                this.board.showMessageDialog(false);
            }
            remove(this.spinnerPanel);
            this.spinnerPanel = null;
            add(this.spinButton);
            add(this.playButton);
            add(this.collectButton);
        }
    }

    // Decodes an obfuscated string constant
    private static char[] xorChars(String str) {
        // A one-character input has its single char XORed with '\n'; longer inputs pass through
        // unchanged.
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ '\n');
        }
        return charArray;
    }

    private static String xorDecode(char[] cArr) {
        // XORs each char with one of five keys, chosen by index mod 5, and interns the resulting
        // string.
        for (int i = 0; i < cArr.length; i++) {
            switch (i % 5) {
                case 0:
                    cArr[i] = (char) (cArr[i] ^ 17);
                    break;
                case 1:
                    cArr[i] = (char) (cArr[i] ^ 'l');
                    break;
                case 2:
                    cArr[i] = (char) (cArr[i] ^ 21);
                    break;
                case 3:
                    cArr[i] = (char) (cArr[i] ^ ',');
                    break;
                case 4:
                    cArr[i] = (char) (cArr[i] ^ '\n');
                    break;
            }
        }
        return new String(cArr).intern();
    }
}
