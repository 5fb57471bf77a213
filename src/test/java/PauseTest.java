/*
 * Pauses one race in three ways: the star key, the right soft key, and the display switching to
 * another Form until MMApp reports it is suspended. Each time, paused checks that pause screen 20
 * stands over the race, which stays first on SceneStack with its raceTime frozen. From the pause
 * menu the test opens options and help, returns, resumes with FIRE, and quits with a confirmation
 * back to the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** '*', the right soft key and the phone hiding the game pause the race under the pause menu; resume, options, help, quit. */
public class PauseTest extends RaceDriver {
    static void paused(RaceScene r) {
        waitScreen(20);
        assertSame(r, SceneStack.stack.firstElement());
        int t = r.raceTime;
        GameDriver.sleep(300);
        assertEquals("the race stands still", t, r.raceTime);
        // The dimmed race leaves black rows: at x = 1, row 300 is black and row 301 is not.
        assertTrue("the race dimmed: black rows", pixel(1, 300) == 0 && pixel(1, 301) != 0);
    }

    static void resume(RaceScene r) {
        press(FIRE);
        int t = r.raceTime;
        waitFor("the race going on", () -> SceneStack.stack.size() == 1 && r.raceTime > t);
    }

    @Test
    public void pauseMenuResumesOptionsHelpAndQuits() {
        mainMenu();
        RaceScene r = race(AMBULANCE, 0, 0);
        started();
        press(GameDriver.STAR);
        paused(r);
        resume(r);
        press(BACK);
        paused(r);
        select(2, 9);
        press(BACK);
        waitScreen(20);
        select(3, 12);
        press(BACK);
        paused(r);
        resume(r);

        Display display = Display.getDisplay(MMApp.app);
        Displayable game = display.getCurrent();
        display.setCurrent(new Form("call"));
        waitFor("the game hidden", () -> MMApp.suspended);
        display.setCurrent(game);
        paused(r);
        select(4, 20);
        yes();
        waitScreen(3);
        assertNull(RaceScene.instance);
        assertEquals(1, SceneStack.stack.size());
    }
}
