import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game full screen and runs its loop on a thread of its own.
 */
public final class GameMidlet extends MIDlet implements Runnable {
    private Hud hud;
    volatile boolean running;

    protected void startApp() {
        // startApp runs again after pauseApp. Later calls only resume, with no new Hud or thread.
        if (hud != null) {
            hud.resume();
            return;
        }
        Platform.midlet = this;
        hud = new Hud();
        Display.getDisplay(this).setCurrent(hud);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        hud.pause();
    }

    protected void destroyApp(final boolean unconditional) {
        // running is volatile, so the loop thread sees this and stops at its next check.
        running = false;
    }

    /** Ends the loop and the MIDlet. */
    void exit() {
        running = false;
        notifyDestroyed();
    }

    public void run() {
        while (running) {
            hud.tick();
            // Only play (stage 3) asks for a repaint every pass.
            if (GameScreen.stage == 3) {
                Platform.repaint();
            }
            // Stages 1 (start-up) and 3 (play) do not wait for the frame themselves.
            Platform.sleep((GameScreen.stage == 1 || GameScreen.stage == 3) ? 40 : 1);
        }
    }
}
