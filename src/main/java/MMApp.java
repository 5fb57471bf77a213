import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the loading screen, then the title, and runs the game loop
 * over the screen stack until the stack empties or the exit is confirmed.
 */
public final class MMApp extends MIDlet implements Runnable {
    public static MMApp app;
    // set while the phone hid the game; the screens see it for one frame once it shows again
    public static boolean suspended;

    private LoadingScreen loading;

    public MMApp() {
        app = this;
    }

    protected void startApp() {
        // startApp runs again after every pause; only the first start creates the loading screen
        // and the game thread.
        if (loading == null) {
            loading = new LoadingScreen();
            Display.getDisplay(this).setCurrent(loading);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        suspend();
    }

    protected void destroyApp(boolean unconditional) {
        LoadingScreen.stopMusic();
    }

    public static final void suspend() {
        suspended = true;
        LoadingScreen.pauseMusic();
    }

    public final void run() {
        try {
            if (loading.loadImages()) {
                SceneStack.stack.addElement(new GameScreen((byte)1, false));
                while (!SceneStack.stack.isEmpty()) {
                    BaseCanvas.latchKeys();
                    // Read before the updates, so every screen in this frame sees the same
                    // suspended value.
                    boolean resumed = suspended;
                    // size() is read on each pass, so a screen pushed during an update is updated
                    // in the same frame.
                    for (int i = 0; i < SceneStack.stack.size(); i++) {
                        ((BaseCanvas)SceneStack.stack.elementAt(i)).update();
                    }
                    // The flag is cleared only once the canvas is shown again, so it stays set
                    // through every frame while hidden.
                    if (resumed && loading.isShown()) {
                        suspended = false;
                        LoadingScreen.restoreMusic();
                    }
                    // serviceRepaints blocks until the frame is drawn, so one update is never more
                    // than one frame ahead.
                    loading.repaint();
                    loading.serviceRepaints();
                    Thread.yield();
                }
            }
        } catch (IllegalThreadStateException e) {
            // loading aborted, or exit confirmed
        }
        // Music is stopped before the MIDlet reports itself destroyed, on every way out of the
        // loop.
        destroyApp(true);
        notifyDestroyed();
    }

    /** Holds the loading screen on its last state for ms, after its logos and notice have shown. */
    public static final void pause(int ms) {
        LoadingScreen screen = app.loading;
        // end stays 0 until the wait state is reached, so the ms start counting only then: wait
        // state at 2000 ms and pause(1500) returns near 3500 ms.
        long end = 0;
        while (end == 0 || getTime() < end) {
            screen.tick();
            if (end == 0 && screen.isStateReady(LoadingScreen.STATE_WAIT)) {
                end = getTime() + ms;
            }
            sleep(10);
        }
    }

    public static final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) { }
    }

    public static final long getTime() {
        return System.currentTimeMillis();
    }
}
