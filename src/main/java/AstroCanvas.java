/*
 * Runs a vertical shooter on a fixed 240x320 layout. Each tick, updateFrame reads keys, moves the
 * player, fires from a six-slot laser pool, scrolls the stars, moves the enemies, and resolves
 * hits and enemies that reach the bottom. renderFrame then paints that shared state into the
 * off-screen buffer and flushes it, so the two are meant to be called in that order from one loop
 * thread. The best score persists as one four-byte big-endian record, which is loaded at
 * construction and saved on game over and on exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public class AstroCanvas extends GameCanvas {
    private AstroMIDlet midlet;
    private int screenW, screenH;

    private int playerX, playerY;
    private int shield, score, highScore, wave;
    private int cooldown;
    private boolean gameOver;
    /**
     * Holds GameCanvas action bits set by the number keys; it is ORed with getKeyStates so the
     * keypad and the game keys drive the same logic.
     */
    private int rawMask;

    private int[] starX, starY;
    /**
     * A laserY of -1 marks a free slot, and any value of 0 or more is a shot in flight.
     */
    private int[] laserX, laserY;

    private int[] enemyX, enemyY, enemyDX;

    public AstroCanvas(AstroMIDlet midlet) {
        // Passing false keeps keyPressed and keyReleased events coming, which the number-key
        // mapping below relies on.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);

        screenW = getWidth();
        screenH = getHeight();

        starX = new int[20];
        starY = new int[20];

        laserX = new int[6];
        laserY = new int[6];

        enemyX = new int[5];
        enemyY = new int[5];
        enemyDX = new int[5];

        loadHighScore();
        // resetGame never touches highScore, so the value loaded just before it survives every
        // restart.
        resetGame();
    }

    public void resetGame() {
        playerX = 120;
        playerY = 268;
        shield = 100;
        score = 0;
        wave = 1;
        cooldown = 0;
        gameOver = false;

        for (int i = 0; i < 20; i++) {
            // Spreads the stars across x 4..235; for example, i=6 gives (258+17)%232+4 = 47.
            starX[i] = (i * 43 + 17) % 232 + 4;
            starY[i] = i * 15 + 24;
        }

        for (int i = 0; i < 6; i++) {
            laserY[i] = -1;
        }

        for (int i = 0; i < 5; i++) {
            enemyX[i] = 24 + i * 44;
            enemyY[i] = 30 + i * 28;
            // Even-indexed enemies start moving left and odd-indexed ones start moving right.
            enemyDX[i] = (i % 2 == 0) ? -2 : 2;
        }
    }

    /* ── High-score persistence ─────────────────────────────────── */
    public void loadHighScore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("astro_hi", true);
            // Only the first added record, id 1, is ever written, so it is the only one read.
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                if (data != null && data.length >= 4) {
                    // Reassembles the bytes most significant first; the & 0xFF mask stops negative
                    // bytes from sign-extending.
                    highScore = ((data[0] & 0xFF) << 24)
                              | ((data[1] & 0xFF) << 16)
                              | ((data[2] & 0xFF) << 8)
                              |  (data[3] & 0xFF);
                }
            }
            rs.closeRecordStore();
        } catch (Throwable t) {}
    }

    public void saveHighScore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("astro_hi", true);
            byte[] data = new byte[4];
            int v = highScore;
            data[0] = (byte)(v >> 24); data[1] = (byte)(v >> 16);
            data[2] = (byte)(v >> 8);  data[3] = (byte) v;
            // The first save creates the record, which gets id 1, and later saves overwrite it.
            if (rs.getNumRecords() <= 0) rs.addRecord(data, 0, 4);
            else rs.setRecord(1, data, 0, 4);
            rs.closeRecordStore();
        } catch (Throwable t) {}
    }

    /* ── Sound wrapper ──────────────────────────────────────────── */
    private void playSound(int freq, int dur, int vol) {
        try { Manager.playTone(freq, dur, vol); } catch (Throwable t) {}
    }

    /* ── Input ──────────────────────────────────────────────────── */
    protected void keyPressed(int kc) {
        // Clears running so the run loop stops, and saves first so the score is kept before the
        // MIDlet ends.
        if (kc == Canvas.KEY_POUND) {
            saveHighScore();
            midlet.running = false;
            midlet.notifyDestroyed();
            return;
        }
        if (kc == Canvas.KEY_NUM2) rawMask |= GameCanvas.UP_PRESSED;
        else if (kc == Canvas.KEY_NUM8) rawMask |= GameCanvas.DOWN_PRESSED;
        else if (kc == Canvas.KEY_NUM4) rawMask |= GameCanvas.LEFT_PRESSED;
        else if (kc == Canvas.KEY_NUM6) rawMask |= GameCanvas.RIGHT_PRESSED;
        else if (kc == Canvas.KEY_NUM5) rawMask |= GameCanvas.FIRE_PRESSED;
    }

    /**
     * Any release clears every bit, so releasing one of two held number keys stops both.
     */
    protected void keyReleased(int kc) { rawMask = 0; }

    /* ── Game logic ─────────────────────────────────────────────── */
    public void updateFrame() {
        int st = getKeyStates() | rawMask;

        // While the game is over, only fire is read, and it starts a new game.
        if (gameOver) {
            if ((st & GameCanvas.FIRE_PRESSED) != 0) resetGame();
            return;
        }

        // The bounds are checked before the move, so the player can overshoot by part of a step;
        // for example, x 20 moves to 15 and then stops.
        if ((st & GameCanvas.LEFT_PRESSED) != 0  && playerX > 18)  playerX -= 5;
        if ((st & GameCanvas.RIGHT_PRESSED) != 0 && playerX < 222) playerX += 5;
        if ((st & GameCanvas.UP_PRESSED) != 0    && playerY > 60)  playerY -= 4;
        if ((st & GameCanvas.DOWN_PRESSED) != 0  && playerY < 282) playerY += 4;

        // After a shot, five frames only count down, so at most one laser leaves every six frames.
        if (cooldown > 0) { cooldown--; }
        else if ((st & GameCanvas.FIRE_PRESSED) != 0) {
            for (int i = 0; i < 6; i++) {
                // Takes the first free slot; when all six are busy, nothing fires and cooldown
                // stays 0.
                if (laserY[i] < 0) {
                    laserX[i] = playerX;
                    laserY[i] = playerY - 10;
                    cooldown = 5;
                    playSound(84, 30, 70);
                    break;
                }
            }
        }

        for (int i = 0; i < 20; i++) {
            starY[i] += 3;
            if (starY[i] >= 296) starY[i] = 24;
        }

        for (int i = 0; i < 6; i++) {
            if (laserY[i] >= 0) {
                laserY[i] -= 9;
                // Lasers are freed on reaching the top HUD bar (y below 22).
                if (laserY[i] < 22) laserY[i] = -1;
            }
        }

        for (int i = 0; i < 5; i++) {
            enemyX[i] += enemyDX[i];
            // The x has already moved, so an enemy goes one step past 16 or 224 before it turns
            // back.
            if (enemyX[i] < 16 || enemyX[i] > 224) enemyDX[i] = -enemyDX[i];
            enemyY[i] += 2;

            for (int j = 0; j < 6; j++) {
                // A hit needs the laser within 14 px horizontally and 12 px vertically of the
                // enemy centre, and each enemy takes at most one laser per frame.
                if (laserY[j] >= 0
                        && Math.abs(laserX[j] - enemyX[i]) <= 14
                        && Math.abs(laserY[j] - enemyY[i]) <= 12) {
                    laserY[j] = -1;
                    // A destroyed enemy respawns at the top at its current x.
                    enemyY[i] = 28;
                    score += 25;
                    playSound(62, 65, 85);
                    if (score > highScore) highScore = score;
                    break;
                }
            }

            // Each enemy reaching y 290 costs 20 shield, so from 100 the fifth one ends the game.
            if (enemyY[i] >= 290) {
                enemyY[i] = 28;
                shield -= 20;
                playSound(45, 140, 90);
                if (shield <= 0) {
                    shield = 0;
                    gameOver = true;
                    saveHighScore();
                }
            }
        }
    }

    /* ── Rendering ──────────────────────────────────────────────── */
    public void renderFrame() {
        // Drawing order matters: the HUD bars are painted last and cover any sprite that overlaps
        // the top or bottom strip.
        Graphics g = getGraphics();

        g.setColor(0x060A14);
        g.fillRect(0, 0, 240, 320);

        g.setColor(0x88B4E8);
        for (int i = 0; i < 20; i++) g.fillRect(starX[i], starY[i], 2, 2);

        g.setColor(0x00E5FF);
        g.fillTriangle(playerX, playerY - 10, playerX - 10, playerY + 8, playerX + 10, playerY + 8);

        g.setColor(0xFFEA00);
        for (int i = 0; i < 6; i++) {
            if (laserY[i] >= 0) {
                g.fillRect(laserX[i] - 1, laserY[i], 3, 9);
            }
        }

        g.setColor(0xFF3D71);
        for (int i = 0; i < 5; i++) {
            g.fillRect(enemyX[i] - 9, enemyY[i] - 7, 18, 14);
        }

        g.setColor(0x101A30);
        g.fillRect(0, 0, 240, 22);
        g.setColor(0xFFFFFF);
        g.drawString("SC:" + score + " HI:" + highScore, 4, 3, Graphics.LEFT | Graphics.TOP);

        g.setColor(0x00E676);
        // The bar width is half the shield, so 100 draws 50 px and 0 draws nothing.
        g.fillRect(184, 6, shield / 2, 10);

        if (gameOver) {
            g.setColor(0x280818);
            g.fillRect(24, 128, 192, 54);
            g.setColor(0xFF5252);
            g.drawString("GAME OVER - PRESS 5", 120, 148, Graphics.HCENTER | Graphics.TOP);
        }

        g.setColor(0x101A30);
        g.fillRect(0, 298, 240, 22);
        g.setColor(0x80D8FF);
        g.drawString("2468:Move 5:Laser #:Exit", 120, 302, Graphics.HCENTER | Graphics.TOP);

        // Nothing painted above appears until this call copies the off-screen buffer to the
        // display.
        flushGraphics();
    }
}
