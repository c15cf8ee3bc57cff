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
    private GamePanel screens;
    private BubbleShooterPanel board;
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
    private CoinFlip busyFlagSpin;
    private CoinFlip busyFlagPlay;
    private Item spinButton;
    private Item playButton;
    private Item collectButton;
    private Item betUpButton;
    private Item betDownButton;
    private Item nextRoundButton;
    private Item cashOutButton;
    private Item resetButton;
    private SpinnerPanel spinnerPanel;
    private int[] roundResult;
    private BufferedImage offscreenImage;
    private Graphics2D offscreenGraphics;
    private Object lock;
    private static final String[] labelKeys = {xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")),
            xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))};

    protected GameStatusPanel(ClientContext clientContext, GamePanel gamePanel) {
        boolean z = Marble.lowDetail;
        this.context = clientContext;
        this.screens = gamePanel;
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
        this.busyFlagSpin = new CoinFlip();
        this.busyFlagPlay = new CoinFlip();
        this.lock = new Object();
        buildButtons();
        updateButtons(-1, -1, -1);
        if (ClientContext.sessionFlag) {
            Marble.lowDetail = !z;
        }
    }

    protected void attachBoard(BubbleShooterPanel bubbleShooterPanel, NoisyCounter noisyCounter) {
        this.board = bubbleShooterPanel;
        this.multiplierHolder = noisyCounter;
    }

    public void update(Graphics graphics) {
        if (this.offscreenImage == null) {
            this.offscreenImage = new BufferedImage(150, 455, 1);
            this.offscreenGraphics = (Graphics2D) this.offscreenImage.getGraphics();
            this.offscreenGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        drawBackground(this.offscreenGraphics);
        if (this.round.getValue() >= 0) {
            this.offscreenGraphics.setFont(GameApplet.headingFont);
            this.offscreenGraphics.setColor(GameApplet.whiteColor);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[7]), 10, 30, -1);
            int i = 0;
            if (this.bonusCount.getValue() > 0) {
                i = StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, labelKeys[1] + this.bonusPending.getValue() + "/" + (this.bonusCount.getValue() * 10), 140, 55, 1);
            }
            int drawOutlinedString = i + StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, labelKeys[4] + this.target.getValue(), 140 - i, 55, 1);
            this.offscreenGraphics.setFont(GameApplet.titleFont);
            if (this.pendingPayout.getTotal() == 0 && !this.animating.getValue()) {
                this.offscreenGraphics.setColor(GameApplet.redColor);
            }
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.pendingPayout.getTotal() + "", 140 - drawOutlinedString, 55, 1);
            this.offscreenGraphics.setColor(GameApplet.whiteColor);
            this.offscreenGraphics.setFont(GameApplet.headingFont);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[6]), 10, 87, -1);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.getNumber(this.payout.getTotal()), 140, 88, 1);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[3]), 10, 125, -1);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, "" + this.wins.getValue(), 140, 126, 1);
            this.offscreenGraphics.setColor(new Color(255, 240, 224));
            this.offscreenGraphics.setFont(GameApplet.smallBoldFont);
            StringDraw.drawOutlinedString(this.offscreenGraphics, GameApplet.grayColor, this.context.texts.get(labelKeys[5]), 10, 158, -1);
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
        boolean z = Marble.lowDetail;
        if (this.context.purchases.isActive()) {
            return;
        }
        Object source = actionEvent.getSource();
        if (source == this.spinButton && this.spinEnabled.getValue()) {
            openSpinner(0);
            if (!z) {
                return;
            }
        }
        if (source == this.playButton && this.busyFlagSpin.getValue()) {
            openSpinner(1);
            if (!z) {
                return;
            }
        }
        if (source == this.collectButton && this.busyFlagPlay.getValue()) {
            openSpinner(2);
            if (!z) {
                return;
            }
        }
        if (source == this.betUpButton) {
            this.context.settings.showBanner = this.betUpButton.isSelected();
            if (!z) {
                return;
            }
        }
        if (source == this.betDownButton) {
            this.context.settings.showTimer = this.betDownButton.isSelected();
            this.board.repaint();
            if (!z) {
                return;
            }
        }
        if (source == this.nextRoundButton) {
            if (!this.board.pauseAndWait()) {
                return;
            }
            this.screens.onGameFinished(2);
            if (!z) {
                return;
            }
        }
        if (source == this.cashOutButton) {
            this.context.settings.open = false;
            this.context.game.startGame(getRoundId());
            if (!z) {
                return;
            }
        }
        if (source == this.resetButton) {
            this.context.game.showMenu();
        }
    }

    public void onAnswer(NoisyCounter noisyCounter, CoinFlip coinFlip) {
        boolean z = Marble.lowDetail;
        closeSpinner(coinFlip.getValue());
        if (!coinFlip.getValue()) {
            return;
        }
        BubbleShooterPanel bubbleShooterPanel = this.board;
        StringBuffer append = new StringBuffer().append(bubbleShooterPanel.statusText).append("");
        bubbleShooterPanel.statusText = append.append(noisyCounter.getValue()).toString();
        if (noisyCounter.getValue() == 0) {
            this.spinButton.setVisible(false);
            this.board.onPressRelease();
            if (!z) {
                return;
            }
        }
        if (noisyCounter.getValue() == 1) {
            this.playButton.setVisible(false);
            this.board.releaseShot();
            NoisyCounter noisyCounter3 = this.payout;
            NoisyCounter noisyCounter4 = this.lastPayout;
            noisyCounter3.setValue(noisyCounter4.getValue());
            this.pendingPayout.increment();
            repaint();
            if (!z) {
                return;
            }
        }
        if (noisyCounter.getValue() == 2) {
            this.collectButton.setVisible(false);
            this.board.openMenu();
        }
    }

    protected void startRound(int i) {
        this.round.setValue(i);
        this.roundResult = this.context.game.readScoreData(i);
        this.wins.setValue("0");
        this.payout.setValue("0");
        this.lastPayout.setValue("0");
        this.bonusCount.setValue("0");
        this.bonusPending.setValue("0");
        this.animating.setCoin(false);
        this.cashOutButton.setVisible(false);
        this.resetButton.setVisible(false);
        this.nextRoundButton.setVisible(true);
        repaint();
    }

    protected int commitBet() {
        this.wins.increment();
        this.target.setValue((this.multiplierHolder.getValue() * 15) - (this.round.getValue() * 5) - (this.wins.getValue() / 2 * 5));
        if (this.target.getValue() < this.multiplierHolder.getValue() * 2) {
            NoisyCounter noisyCounter4 = this.target;
            noisyCounter4.setValue(this.multiplierHolder.getValue() * 2);
        }
        this.pendingPayout.setValue(this.target.getValue());
        repaint();
        this.spinButton.setVisible(true);
        this.playButton.setVisible(true);
        this.collectButton.setVisible(true);
        return this.wins.getValue();
    }

    protected boolean canSpin() {
        return this.pendingPayout.getValue() > 0 || (this.bonusCount.getValue() > 0 && this.bonusPending.getValue() > 0);
    }

    protected int totalWon() {
        if (!this.context.host.cache.getValue()) {
            return 0;
        }
        return this.pendingPayout.getValue() + (this.bonusCount.getValue() > 0 ? this.bonusPending.getValue() : 0);
    }

    protected int remainingPayout() {
        NoisyCounter noisyCounter = this.target;
        return noisyCounter.getValue() - this.pendingPayout.getValue();
    }

    protected boolean animateStep(Graphics graphics) {
        NoisyCounter noisyCounter;
        if (this.pendingPayout.getValue() > 0) {
            noisyCounter = this.pendingPayout;
            if (Marble.lowDetail) {
                noisyCounter = this.bonusPending;
            }
        } else {
            noisyCounter = this.bonusPending;
        }
        noisyCounter.addDefault();
        NoisyCounter noisyCounter2 = this.lastPayout;
        NoisyCounter noisyCounter3 = this.payout;
        noisyCounter2.setValue(noisyCounter3.getValue());
        update(graphics);
        return noisyCounter.getValue() != noisyCounter.getTotal();
    }

    protected void doubleBonus() {
        this.bonusCount.increment();
        NoisyCounter noisyCounter = this.bonusPending;
        NoisyCounter noisyCounter2 = this.bonusCount;
        noisyCounter.addValue((noisyCounter2.getValue() > 0 ? this.multiplierHolder.getValue() : 0) * 2);
        repaint();
    }

    protected void applyMultiplier(Graphics graphics, NoisyCounter noisyCounter, String str) {
        NoisyCounter noisyCounter2 = this.payout;
        int value = noisyCounter.getValue();
        NoisyCounter noisyCounter3 = this.multiplierHolder;
        noisyCounter2.addValue(value * noisyCounter3.getValue() * Integer.parseInt(str));
        awardBadges(graphics);
    }

    protected void applyFactor(Graphics graphics, String str, String str2) {
        NoisyCounter noisyCounter = this.payout;
        int parseInt = Integer.parseInt(str);
        NoisyCounter noisyCounter2 = this.multiplierHolder;
        noisyCounter.addValue(parseInt * noisyCounter2.getValue() * Integer.parseInt(str2));
        awardBadges(graphics);
    }

    protected void setProgress(boolean z) {
        SpinnerPanel spinnerPanel = this.spinnerPanel;
        if (spinnerPanel != null) {
            spinnerPanel.advanceFrame(z);
        }
    }

    protected void runCountdown() {
        boolean z = Marble.lowDetail;
        this.animating.setCoin(true);
        int value = this.pendingPayout.getValue();
        if (value > 0) {
            // Spread the countdown over about two seconds, clamped per step
            int i = 2000 / this.pendingPayout.getValue();
            if (i <= 0) {
                i = 1;
            } else if (i > 100) {
                i = 100;
            }
            Graphics graphics = getGraphics();
            while (this.pendingPayout.getValue() > 0) {
                if (graphics != null) {
                    Tools.sleep(i);
                }
                this.pendingPayout.addDefault();
                NoisyCounter noisyCounter = this.payout;
                NoisyCounter noisyCounter2 = this.wins;
                NoisyCounter noisyCounter3 = this.multiplierHolder;
                noisyCounter.addValue((noisyCounter2.getValue() + 1) * noisyCounter3.getValue() * 7);
                if (graphics != null) {
                    update(graphics);
                    if (z) {
                        return;
                    }
                    if (z) {
                        break;
                    }
                }
            }
        }
        Tools.sleep(500L);
        this.animating.setCoin(false);
    }

    protected int[] resetRound() {
        updateButtons(-1, -1, -1);
        this.nextRoundButton.setVisible(false);
        this.cashOutButton.setVisible(true);
        this.resetButton.setVisible(true);
        return new int[]{this.round.getValue(), this.wins.getValue(), this.payout.getValue()};
    }

    protected int getRoundId() {
        return this.round.getValue();
    }

    protected int getWins() {
        return this.wins.getValue();
    }

    protected boolean isOver() {
        if (this.roundResult == null) {
            return true;
        }
        return this.payout.getTotal() > this.roundResult[0];
    }

    protected void updateButtons(int i, int i2, int i3) {
        if (i != 0) {
            this.spinButton.setEnabled(this.spinEnabled.setCoin(i > 0));
        }
        if (i2 != 0) {
            this.playButton.setEnabled(this.busyFlagSpin.setCoin(i2 > 0));
        }
        if (i3 != 0) {
            this.collectButton.setEnabled(this.busyFlagPlay.setCoin(i3 > 0));
        }
    }

    protected void setSpinEnabled(boolean z) {
        this.nextRoundButton.setEnabled(z);
    }

    private void buildButtons() {
        setLayout(null);
        int i = 8;
        int i2 = 198;
        int i3 = 45;
        this.spinButton = this.context.host.createItem(labelKeys[11], this.context.host.getPriceForProduct(0), true);
        this.spinButton.setLocation(i, i2);
        this.spinButton.addListener(this);
        add(this.spinButton);
        int i4 = i2 + i3;
        this.playButton = this.context.host.createItem(labelKeys[17], this.context.host.getPriceForProduct(1), true);
        this.playButton.setLocation(i, i4);
        this.playButton.addListener(this);
        add(this.playButton);
        int i5 = i4 + i3;
        this.collectButton = this.context.host.createItem(labelKeys[13], this.context.host.getPriceForProduct(2), true);
        this.collectButton.setLocation(i, i5);
        this.collectButton.addListener(this);
        add(this.collectButton);
        this.betUpButton = this.context.host.createPairedItem(labelKeys[9], this.context.settings.showBanner);
        this.betUpButton.setLocation(25, 343);
        this.betUpButton.addListener(this);
        add(this.betUpButton);
        this.betDownButton = this.context.host.createPairedItem(labelKeys[12], this.context.settings.showTimer);
        this.betDownButton.setLocation(80, 343);
        this.betDownButton.addListener(this);
        add(this.betDownButton);
        this.nextRoundButton = this.context.host.createItem(labelKeys[14], labelKeys[15], false);
        this.nextRoundButton.setLocation(22, 423);
        this.nextRoundButton.addListener(this);
        add(this.nextRoundButton);
        this.cashOutButton = this.context.host.createItem(labelKeys[16], labelKeys[10], false);
        this.cashOutButton.setLocation(22, 393);
        this.cashOutButton.addListener(this);
        add(this.cashOutButton);
        this.resetButton = this.context.host.createItem(labelKeys[14], labelKeys[8], false);
        this.resetButton.setLocation(22, 426);
        this.resetButton.addListener(this);
        add(this.resetButton);
    }

    private void awardBadges(Graphics graphics) {
        boolean z = Marble.lowDetail;
        update(graphics);
        if (this.round.getValue() == 0) {
            this.context.server.awardBadges(labelKeys[21], this.payout.getValue(), 2);
            if (!z) {
                return;
            }
        }
        if (this.round.getValue() == 1) {
            this.context.server.awardBadges(labelKeys[20], this.payout.getValue(), 2);
            if (!z) {
                return;
            }
        }
        if (this.round.getValue() == 2) {
            this.context.server.awardBadges(labelKeys[19], this.payout.getValue(), 2);
            if (!z) {
                return;
            }
        }
        if (this.round.getValue() == 3) {
            this.context.server.awardBadges(labelKeys[18], this.payout.getValue(), 2);
        }
    }

    private void openSpinner(int i) {
        synchronized (this.lock) {
            if (!this.context.purchases.start(i, this)) {
                return;
            }
            // Replace the three item buttons with a spinner covering their area
            remove(this.spinButton);
            remove(this.playButton);
            remove(this.collectButton);
            this.spinnerPanel = new SpinnerPanel();
            Point location = this.spinButton.getLocation();
            int i2 = location.x;
            int i3 = location.y;
            int i4 = this.spinButton.getSize().width;
            Point location2 = this.collectButton.getLocation();
            Dimension size = this.collectButton.getSize();
            this.spinnerPanel.setBounds(i2, i3, i4, (location2.y + size.height) - i3);
            add(this.spinnerPanel);
        }
    }

    private void closeSpinner(boolean z) {
        synchronized (this.lock) {
            if (!z) {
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
        char[] charArray = str.toCharArray();
        if (charArray.length == 1) {
            charArray[0] = (char) (charArray[0] ^ '\n');
        }
        return charArray;
    }

    private static String xorDecode(char[] cArr) {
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
