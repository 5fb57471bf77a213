import static org.junit.Assert.*;

import org.junit.Test;

/** The right soft key held while "loading" shows quits the MIDlet before the title. */
public class QuitWhileLoadingTest {
    @Test
    public void rightSoftKeyWhileLoadingQuits() {
        GameDriver.start();
        GameDriver.waitFor("loading screen", () -> MMApp.app != null && GameDriver.canvas() instanceof LoadingScreen, 10000);
        // Sent straight to the canvas, so the key arrives while the loading screen is still
        // current.
        GameDriver.canvas().keyPressed(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the MIDlet to close", GameDriver::destroyed, 20000);
        assertNull(GameScreen.instance);
    }
}
