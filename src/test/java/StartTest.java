import static org.junit.Assert.*;

import org.junit.Test;

/** The logos, the notice and "loading", then the title screen. */
public class StartTest {
    @Test
    public void startShowsLogosNoticeLoadingThenTitle() {
        // Timed from before title() so every step counts: 2000 ms times three plus 1000 gives
        // 7000.
        long start = System.currentTimeMillis();
        GameScreen title = GameDriver.title();
        // two logos and the notice are shown two seconds each, "loading" one more
        assertTrue(System.currentTimeMillis() - start > 7000);
        assertEquals("Loading...", LoadingScreen.getString(177));
        assertTrue(SceneStack.isTop(title));
        assertEquals(240, BaseCanvas.canvasWidth);
        assertEquals(320, BaseCanvas.canvasHeight);
        // Dropping the cached image makes getImage load it anew.
        LoadingScreen.images[20] = null;
        assertNotNull("an image let go loads again", LoadingScreen.getImage(20));
    }
}
