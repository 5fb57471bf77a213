import static org.junit.Assert.*;

import org.junit.Test;


/** Exit confirmed on the main menu saves and closes; the next start reads it back. */
public class SavedStateTest {
    @Test
    public void exitSavesAndNextStartReadsItBack() throws Exception {
        // record stores in files of a fresh home folder, so that they outlive the first start
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("mmopt").toString());
        GameDriver.recordStores = "file";
        GameScreen title = GameDriver.title();
        assertTrue("first start is a first run", title.firstRun);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("name entry", () -> GameScreen.instance.screenId == 2, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("main menu", () -> GameScreen.instance.screenId == 3, 5000);
        GameDriver.press(GameDriver.FIRE); // no to the sound question
        GameScreen.saveData[9] = 0;        // auto throttle off: not the default
        GameDriver.press(GameDriver.UP);   // exit is the last item
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("exit dialog", () -> GameScreen.instance.dialog != null, 5000);
        GameDriver.press(GameDriver.LEFT); // yes
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the MIDlet to close", GameDriver::destroyed, 5000);

        // Overwrite the saved values in memory before restarting, so the asserts below pass only
        // if the store was read back.
        GameScreen.saveData[9] = 1;
        GameScreen.playerName = null;
        GameDriver.restart();
        GameScreen again = GameDriver.title();
        assertFalse(again.firstRun);
        assertEquals(0, GameScreen.saveData[9]);
        // Name entry was confirmed without an edit, so string 12 is the name that was saved.
        assertEquals(LoadingScreen.getString(12), GameScreen.playerName);
    }
}
