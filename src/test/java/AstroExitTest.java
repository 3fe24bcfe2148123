/*
 * Starts the game in the headless host, pauses its loop, then checks that both destroyApp and the
 * pound key store highScore as a four-byte big-endian record. It also checks that pound stops the
 * MIDlet, drops it as the host's current MIDlet and ends its frame loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it has a host of its own: surefire forks a JVM for each test class. */
public class AstroExitTest {
    @Test
    public void poundAndDestroyAppSaveTheHighScoreAndPoundEndsTheGame() throws Exception {
        AstroMIDlet midlet = AstroGameTest.start();
        AstroCanvas canvas = AstroGameTest.pause(midlet);
        AstroGameTest.field("highScore").setInt(canvas, 77);
        midlet.destroyApp(true);
        assertArrayEquals(new byte[] {0, 0, 0, 77}, AstroGameTest.savedRecord());

        // Resumes after destroyApp so that the pound path runs on the same canvas.
        midlet.startApp();
        AstroGameTest.field("highScore").setInt(canvas, 99);
        canvas.keyPressed(Canvas.KEY_POUND);
        assertArrayEquals(new byte[] {0, 0, 0, 99}, AstroGameTest.savedRecord());
        assertFalse(midlet.running);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        AstroGameTest.assertLoopStopped(canvas);
    }
}
