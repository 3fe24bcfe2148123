/*
 * Runs the game in MicroEmulator's headless host, which is started once for the class. Before each
 * test the loop is paused, the stored record deleted and the canvas reset, so frames are stepped
 * by hand with updateFrame. AstroCanvas's private fields are read and written through reflection,
 * and ints returns the live arrays, so writing into them changes the game itself. Further helpers
 * aim lasers, force enemy escapes and sample painted pixels. The static helpers are shared with
 * AstroExitTest.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game's jobs, run in MicroEmulator's headless host as it starts the MIDlet. */
public class AstroGameTest {
    /**
     * Static because every test in the class shares the one MIDlet started in startHost.
     */
    private static AstroMIDlet midlet;
    private AstroCanvas canvas;

    static AstroMIDlet start() {
        // The large device gives the 240 by 320 canvas that the first test asserts.
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--rms", "memory", "--appclassloader", "system", "AstroMIDlet"});
        return (AstroMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Stops the game's own loop, so that frames are driven by hand. */
    static AstroCanvas pause(AstroMIDlet m) throws InterruptedException {
        m.pauseApp();
        Thread.sleep(100); // lets the loop's last 33 ms frame end
        // The cast holds only while the canvas is the displayable being shown.
        return (AstroCanvas) Display.getDisplay(m).getCurrent();
    }

    /** Fails if the game's loop still advances the stars after its last frame. */
    static void assertLoopStopped(AstroCanvas c) throws Exception {
        Thread.sleep(100);
        // Cloned because ints returns the live array, which the loop would keep changing under the
        // comparison.
        int[] stars = ints(c, "starY").clone();
        Thread.sleep(150);
        assertArrayEquals("the loop has stopped", stars, ints(c, "starY"));
    }

    static Field field(String name) throws Exception {
        // getDeclaredField sees only fields declared on AstroCanvas itself, not inherited ones.
        Field f = AstroCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int[] ints(AstroCanvas c, String name) throws Exception {
        return (int[]) field(name).get(c);
    }

    static byte[] savedRecord() throws Exception {
        // Passing false means the store is not created, so this throws unless a save has already
        // happened.
        RecordStore rs = RecordStore.openRecordStore("astro_hi", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @BeforeClass
    public static void startHost() {
        midlet = start();
    }

    @Before
    public void newGame() throws Exception {
        // Paused again for every test, since some tests restart the loop.
        canvas = pause(midlet);
        try {
            // Clears any record a previous test saved, and the exception when no store exists yet
            // is ignored.
            RecordStore.deleteRecordStore("astro_hi");
        } catch (Exception noStoreYet) {
        }
        set("highScore", 0);
        canvas.resetGame();
        // Any release clears every held direction, so keys left held by the previous test stop
        // here.
        canvas.keyReleased(0);
    }

    private int get(String name) throws Exception {
        return field(name).getInt(canvas);
    }

    private void set(String name, int value) throws Exception {
        field(name).setInt(canvas, value);
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) canvas.updateFrame();
    }

    private int lasersInFlight() throws Exception {
        int n = 0;
        // A negative y marks a free laser slot, and a freed laser reads -1.
        for (int y : ints(canvas, "laserY")) if (y >= 0) n++;
        return n;
    }

    /** Puts laser i where, after the next frame's moves, it stands dx across and dy below enemy 0. */
    private void aimAtEnemy0(int i, int dx, int dy) throws Exception {
        ints(canvas, "laserX")[i] = ints(canvas, "enemyX")[0] + ints(canvas, "enemyDX")[0] + dx;
        // Lasers climb 9 px a frame and enemies fall 2, as the 31 to 22 and 288 to 290 cases below
        // show, hence the +2 and +9.
        ints(canvas, "laserY")[i] = ints(canvas, "enemyY")[0] + 2 + dy + 9;
    }

    /** Enemy 0 reaches y 290 on the next frame. */
    private void escape() throws Exception {
        ints(canvas, "enemyY")[0] = 288;
        canvas.updateFrame();
    }

    private int pixel(int x, int y) {
        // Sized to the canvas so paint covers the whole screen, and the mask drops alpha so
        // colours compare as plain RGB.
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsTheCanvasAndItsLoopRunsUntilPaused() throws Exception {
        assertEquals(240, canvas.getWidth());
        assertEquals(320, canvas.getHeight());
        int[] stars = ints(canvas, "starY").clone();
        midlet.startApp();
        Thread.sleep(200);
        assertFalse(Arrays.equals(stars, ints(canvas, "starY")));
        midlet.pauseApp();
        // The stack scan then counts threads inside AstroMIDlet.run, so a second loop started
        // before the first saw the pause would count 2.
        midlet.startApp(); // resumed while the old loop still sleeps in its frame
        Thread.sleep(100);
        int loops = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("AstroMIDlet") && e.getMethodName().equals("run")) loops++;
        assertEquals("one loop after a quick pause and resume", 1, loops);
        midlet.pauseApp();
        assertLoopStopped(canvas);
    }

    @Test
    public void keysMoveTheShipWithinItsLimits() throws Exception {
        canvas.keyPressed(Canvas.KEY_NUM4);
        canvas.keyPressed(Canvas.KEY_NUM2);
        frames(2);
        // From the start at 120, 268, two frames at 5 px across and 4 px up give 110, 260.
        assertEquals(110, get("playerX"));
        assertEquals(260, get("playerY"));
        canvas.keyReleased(Canvas.KEY_NUM6); // any release stops every direction
        frames(1);
        assertEquals(110, get("playerX"));
        canvas.keyPressed(Canvas.KEY_NUM6);
        canvas.keyPressed(Canvas.KEY_NUM8);
        frames(1);
        assertEquals(115, get("playerX"));
        assertEquals(264, get("playerY"));
        canvas.keyReleased(Canvas.KEY_NUM8);

        // Each row is a key, a start value and the value after three frames; left from 20 takes
        // one step to 15 and is then held there, and right stops at 225, up at 60 and down at 284.
        int[][] limits = {{Canvas.KEY_NUM4, 20, 15}, {Canvas.KEY_NUM6, 220, 225},
                          {Canvas.KEY_NUM2, 64, 60}, {Canvas.KEY_NUM8, 280, 284}};
        for (int[] limit : limits) {
            String axis = limit[0] == Canvas.KEY_NUM4 || limit[0] == Canvas.KEY_NUM6 ? "playerX" : "playerY";
            set(axis, limit[1]);
            canvas.keyPressed(limit[0]);
            frames(3);
            canvas.keyReleased(limit[0]);
            assertEquals(limit[2], get(axis));
        }

        // The device's game key, as the host delivers it, reaches getKeyStates.
        set("playerX", 120);
        DisplayAccess host = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Goes through the host with the device's key code for RIGHT instead of calling the canvas
        // directly.
        host.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        frames(1);
        assertEquals(125, get("playerX"));
        host.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        frames(1);
        int stopped = get("playerX");
        frames(1);
        // After the release the ship must not drift from one frame to the next.
        assertEquals(stopped, get("playerX"));
        Thread.sleep(100); // lets the host's queued key events reach the canvas
    }

    @Test
    public void fireShootsAtMostEverySixthFrameAndSixLasersAtOnce() throws Exception {
        canvas.keyPressed(Canvas.KEY_NUM5);
        frames(1);
        assertEquals(120, ints(canvas, "laserX")[0]);
        // Fired from the ship at 120, 268, it appears 10 px above the ship and has already climbed
        // 9 in its first frame.
        assertEquals(268 - 10 - 9, ints(canvas, "laserY")[0]);
        frames(5);
        assertEquals(1, lasersInFlight());
        frames(1);
        // No shot in the five frames after one, then a second on the seventh frame.
        assertEquals(2, lasersInFlight());

        int[] laserY = ints(canvas, "laserY");
        // All six slots taken at y 200, so even with the cooldown at zero the frame finds no slot
        // and fires nothing.
        Arrays.fill(laserY, 200);
        set("cooldown", 0);
        frames(1);
        assertEquals(6, lasersInFlight());
        assertEquals("no slot, no cooldown", 0, get("cooldown"));

        canvas.keyReleased(Canvas.KEY_NUM5);
        laserY[0] = 30;
        laserY[1] = 31;
        frames(1);
        assertEquals("freed in the status bar", -1, laserY[0]);
        // 30 moves to 21 and is freed, while 31 moves to 22 and stays, so the status bar's edge
        // lies between those rows.
        assertEquals(22, laserY[1]);
    }

    @Test
    public void aLaserThatHitsAnEnemyScoresAndSendsItBack() throws Exception {
        aimAtEnemy0(0, 15, 12);
        aimAtEnemy0(1, 14, 12);
        frames(1);
        assertTrue("15 px across misses", ints(canvas, "laserY")[0] >= 0);
        assertEquals(-1, ints(canvas, "laserY")[1]);
        assertEquals(25, get("score"));
        assertEquals(25, get("highScore"));
        // 14 px across hits and 15 misses; a hit scores 25, raises highScore with it and sends the
        // enemy back to y 28.
        assertEquals(28, ints(canvas, "enemyY")[0]);

        aimAtEnemy0(2, 0, 0);
        aimAtEnemy0(3, 0, 0);
        frames(1);
        assertEquals(50, get("score"));
        // Two lasers on one enemy in one frame score once; the survivor and laser 0 from the
        // earlier miss stay in flight.
        assertEquals("one laser an enemy a frame", 2, lasersInFlight());
    }

    @Test
    public void escapesCostShieldAndTheFifthEndsTheGameAndSavesTheHighScore() throws Exception {
        escape();
        // Each escape takes 20 from the shield of 100.
        assertEquals(80, get("shield"));
        assertEquals(28, ints(canvas, "enemyY")[0]);
        escape();
        escape();
        escape();

        ints(canvas, "enemyY")[0] = 288;
        aimAtEnemy0(0, 0, 0);
        frames(1);
        // Four escapes leave 20, and reaching y 290 when shot on that same frame takes nothing.
        assertEquals("shot on its last frame, no cost", 20, get("shield"));

        set("highScore", 0x01020304);
        escape();
        assertEquals(0, get("shield"));
        assertTrue(field("gameOver").getBoolean(canvas));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, savedRecord());
    }

    @Test
    public void fiveAfterGameOverStartsANewGameAndKeepsTheHighScore() throws Exception {
        set("score", 75);
        set("highScore", 75);
        for (int i = 0; i < 5; i++) escape();
        canvas.keyPressed(Canvas.KEY_NUM4);
        frames(1);
        // Left is ignored once the game is over.
        assertEquals("no move after game over", 120, get("playerX"));
        canvas.keyPressed(Canvas.KEY_NUM5);
        frames(1);
        assertFalse(field("gameOver").getBoolean(canvas));
        assertEquals(0, get("score"));
        assertEquals(100, get("shield"));
        assertEquals(75, get("highScore"));
    }

    @Test
    public void aNewCanvasLoadsTheSavedHighScoreButNotAShortRecord() throws Exception {
        set("highScore", 300);
        canvas.saveHighScore();
        set("highScore", 4321);
        canvas.saveHighScore();
        // A fresh canvas loads the later of two saves, and the count check shows the second
        // replaced record 1.
        assertEquals(4321, field("highScore").getInt(new AstroCanvas(midlet)));
        RecordStore rs = RecordStore.openRecordStore("astro_hi", false);
        assertEquals("a second save rewrites record 1", 1, rs.getNumRecords());
        rs.setRecord(1, new byte[] {0, 0, 1}, 0, 3);
        rs.closeRecordStore();
        // A three-byte record is too short to load, so highScore stays 0.
        assertEquals(0, field("highScore").getInt(new AstroCanvas(midlet)));
    }

    @Test
    public void theScreenShowsTheShieldBarAndGameOverPanel() throws Exception {
        int green = 0x00E676, panel = 0x280818;
        canvas.renderFrame();
        assertEquals(green, pixel(233, 10));
        assertNotEquals(green, pixel(234, 10));
        assertNotEquals(panel, pixel(30, 135));
        escape();
        canvas.renderFrame();
        // At full shield the bar ends at x 233, and after one escape (80) at 223, so it is 10 px
        // shorter per 20 shield.
        assertEquals(green, pixel(223, 10));
        assertNotEquals(green, pixel(224, 10));
        for (int i = 0; i < 4; i++) escape();
        canvas.renderFrame();
        // The panel colour at 30, 135 appears only once five escapes end the game.
        assertEquals(panel, pixel(30, 135));
    }

    @Test
    public void enemiesTurnBackAtTheEdges() throws Exception {
        int[] enemyX = ints(canvas, "enemyX");
        frames(5);
        assertEquals(14, enemyX[0]);
        frames(1);
        assertEquals(16, enemyX[0]);
        frames(29);
        assertEquals(226, enemyX[3]);
        frames(1);
        // Enemy 0 reads 14 after five frames and 16 after six, moving right by 2; enemy 3 reaches
        // 226 after 35 frames and is back at 224 on the next.
        assertEquals(224, enemyX[3]);
    }
}
