import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator does (headless, the MIDlet in the test's class loader,
 * record stores in memory, a 240x320 screen) and presses keys through the screen's own handlers.
 */
public final class GameDriver {
    public interface Condition {
        boolean holds();
    }

    // phone key codes, as MicroEmulator sends them
    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

    /**
     * The emulator runs once per JVM unless restart clears this.
     */
    private static boolean started;
    // "memory", or "file" (under user.home) for a test that starts the MIDlet twice
    public static String recordStores = "memory";

    public static void start() {
        if (!started) {
            started = true;
            String jad = GameDriver.class.getResource("/mmapp.jad").getPath();
            // --usesystemclassloader keeps the game's classes in the test's loader, so tests read
            // its static fields.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", recordStores, "--resizableDevice", "240", "320",
                "--propertiesjad", jad, "MMApp"});
        }
    }

    /** Starts the MIDlet again in the same emulator (its record stores kept). */
    public static void restart() {
        // Cleared so title waits for the new start's screen, not the old one.
        GameScreen.instance = null;
        SceneStack.stack.removeAllElements(); // the first start's screens (a phone would start with fresh classes)
        started = false;
        start();
    }

    /** Starts the game and waits for the title screen. */
    public static GameScreen title() {
        start();
        // Loading the images can take far longer than a menu step.
        waitFor("title screen", () -> GameScreen.instance != null && GameScreen.instance.screenId == 1 && ready(), 30000);
        return GameScreen.instance;
    }

    public static BaseCanvas canvas() {
        return (BaseCanvas)Display.getDisplay(MMApp.app).getCurrent();
    }

    public static boolean ready() {
        GameScreen screen = GameScreen.instance;
        // No game screen counts as ready, so presses work before the first one exists.
        return screen == null || screen.pendingItemIds == null && screen.layout.isReady();
    }

    public static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != MMApp.app;
    }

    /** Presses and releases a key once the menus are still; then lets a few frames pass. */
    public static void press(int keyCode) {
        waitFor("menus at rest", GameDriver::ready, 10000);
        BaseCanvas canvas = canvas();
        // Handlers run on the test thread; 80 ms each way lets the game loop latch the press and
        // the release in separate frames.
        canvas.keyPressed(keyCode);
        sleep(80);
        canvas.keyReleased(keyCode);
        sleep(80);
        waitFor("menus at rest", GameDriver::ready, 10000);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Holds a key for ms. */
    public static void hold(int keyCode, int ms) {
        // No wait for still menus, so it can steer during a race.
        BaseCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        sleep(ms);
        canvas.keyReleased(keyCode);
    }

    public static void waitFor(String what, Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the clock, so a condition met late still passes.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of shortening the wait.
            throw new RuntimeException(e);
        }
    }
}
