import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AstroMIDlet extends MIDlet implements Runnable {
    private AstroCanvas canvas = new AstroCanvas(this);
    public boolean running;
    private Thread loop;

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        // pauseApp clears running, which ends the loop. The next startApp then starts a fresh
        // thread, and a thread that is still running is not duplicated. An older thread that
        // wakes after a quick pause and resume is no longer the loop, so it ends.
        if (!running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    public void pauseApp() { running = false; }
    public void destroyApp(boolean unconditional) {
        running = false;
        canvas.saveHighScore();
    }

    public void run() {
        while (running && loop == Thread.currentThread()) {
            try {
                canvas.updateFrame();
                canvas.renderFrame();
                Thread.sleep(33); // ~30 fps
            } catch (Throwable t) {}
        }
    }
}
