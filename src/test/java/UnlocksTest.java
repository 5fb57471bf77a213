import static org.junit.Assert.*;

import org.junit.Test;

/** Winning the fourth circuit race opens the checkpoint hunt (its level list shows it), its messages shown once. */
public class UnlocksTest extends RaceDriver {
    /**
     * Finishes the player's race and returns the won screen's messages (screen 23) as toWonMenu
     * gives them.
     */
    static String won(RaceScene r) {
        finish(started().playerRacer);
        waitScreen(23);
        return toWonMenu();
    }

    @Test
    public void fourthCircuitRaceUnlocksTheHuntOnce() {
        mainMenu();
        for (int i = 39; i < 42; i++) {
            GameScreen.saveData[i] = 3; // a saved game: three circuit races done
        }
        GameScreen.saveData[42] = 1;
        select(2, 6);
        assertNull("the hunt locked: no select key", GameScreen.instance.findItem((byte)3));
        press(BACK);
        waitScreen(3);

        RaceScene r = race(CIRCUIT, 0, 3);
        assertEquals(11, GameScreen.saveData[12]);
        String shown = won(r);
        // The three messages must come in this order: best time, circuit completion, unlock.
        assertTrue(shown, shown.matches("New best time: .*\\|Well done! You have completed all the Circuit Races!\\|New race mode unlocked: Checkpoint Hunts!\\|null\\|"));
        press(FIRE); // restart: no next level after the last
        yes();
        waitFor("the race again", () -> SceneStack.stack.size() <= 2 && r.mode == 0);
        shown = won(r);
        // A second win of the same race may bring neither the completion nor the unlock message
        // back.
        assertFalse("shown once: " + shown, shown.contains("Well done") || shown.contains("unlocked"));

        select(3, 21); // quit
        yes();
        waitScreen(3);
        select(2, 6);
        assertNotNull("hunt level 1 open", GameScreen.instance.findItem((byte)3));
        select(1, 17);
    }
}
