/*
 * Plays a circuit race (race type 3). A rival finishing first makes the player's finish a loss
 * (mode 22), the results table fills as more rivals finish, and the stored best time stays 30000.
 * After a restart the player wins, the won message reports the new best time, and the menus lead
 * to a table cell holding that same time.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The circuit race opens with the overview, is lost and won; the results list fills as racers finish; the best time kept. */
public class CircuitTest extends RaceDriver {
    static void overview() {
        waitScreen(19);
        assertEquals("Player", results()[0][1]);
        assertEquals("Speedy Tony", results()[1][1]);
        started();
    }

    @Test
    public void circuitLostThenWonWithResultsAndBestTime() {
        mainMenu();
        RaceScene r = race(CIRCUIT, 0, 0);
        assertEquals(3, r.raceType);
        overview();
        finish(racer(4));
        finish(r.playerRacer);
        waitScreen(23);
        assertEquals("lost", 22, GameScreen.instance.startMode);
        assertArrayEquals(new String[] {"Speedy Tony", "Player", null}, new String[] {results()[0][1], results()[1][1], results()[2][1]});
        finish(racer(6));
        waitFor("the list filling as rivals finish", () -> "Lola".equals(results()[2][1]));
        press(FIRE);
        waitScreen(22);
        assertEquals("no best time from a lost race", 30000, GameScreen.bestTimes[0]);
        press(FIRE); // restart
        overview();

        finish(r.playerRacer);
        waitScreen(23);
        assertEquals("won", 21, GameScreen.instance.startMode);
        assertEquals("Player", results()[0][1]);
        String time = results()[0][2];
        // The won text is split by '|', and its first part names the time taken from the results.
        assertTrue(toWonMenu().startsWith("New best time: " + time + "|"));
        select(4, 21); // quit
        yes();
        waitScreen(3);
        select(3, 9);
        select(0, 7);
        select(0, 8);
        assertEquals(time, ((String[][])field(GameScreen.instance.findItem((byte)58), "cells"))[0][1]);
    }
}
