/*
 * Checks BaseCanvas's key mapping and the menus' handling of a held key in the running emulator.
 * The mapping test needs only the canvas that shows while loading, so it waits for that and not
 * for the title. The second test reaches the main menu past the sound question and holds DOWN for
 * 600 ms. A single UP press then brings back the first selection only if the held key acted once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The key rules the screens rest on: phone keys to game keys, and a menu acting once per press. */
public class KeyRulesTest {
    @Test
    public void phoneKeysMapToTheGameKeys() {
        GameDriver.start();
        GameDriver.waitFor("the loading screen", () -> MMApp.app != null && GameDriver.canvas() != null, 10000);
        BaseCanvas canvas = GameDriver.canvas();
        for (int digit = 0; digit <= 9; digit++) {
            // '0' + digit is the character code a digit key sends; '7' (55) maps to 7.
            assertEquals(digit, canvas.toGameKey('0' + digit));
        }
        assertEquals(10, canvas.toGameKey(GameDriver.POUND));
        assertEquals(11, canvas.toGameKey(GameDriver.STAR));
        assertEquals(12, canvas.toGameKey(GameDriver.SOFT_LEFT));
        assertEquals(13, canvas.toGameKey(GameDriver.SOFT_RIGHT));
        assertEquals(16, canvas.toGameKey(GameDriver.LEFT));
        assertEquals(17, canvas.toGameKey(GameDriver.RIGHT));
        assertEquals(18, canvas.toGameKey(GameDriver.UP));
        assertEquals(19, canvas.toGameKey(GameDriver.DOWN));
        assertEquals(20, canvas.toGameKey(GameDriver.FIRE));
        assertEquals(-1, canvas.toGameKey(1000));
    }

    @Test
    public void aHeldKeyActsOnceInTheMenus() {
        GameDriver.title();
        GameDriver.press(GameDriver.FIRE); // name entry
        GameDriver.press(GameDriver.FIRE); // main menu
        GameDriver.press(GameDriver.FIRE); // no sound
        ButtonGroup menu = GameScreen.instance.activeMenu;
        byte first = menu.getSelectedAction();
        GameDriver.hold(GameDriver.DOWN, 600);
        GameDriver.press(GameDriver.UP);
        assertEquals(first, menu.getSelectedAction());
    }
}
