/*
 * Plays a hunt race through RaceDriver's steps. It opens the hunt in saveData and checks that
 * every checkpoint is enabled. It reaches the last checkpoint first, finishes the rest and expects
 * the won menu. It then starts the next level, lets rival racer 5 finish before the player, and
 * expects the lost result.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The checkpoint hunt, every checkpoint in any order against three rivals, won, then the next level lost. */
public class HuntTest extends RaceDriver {
    @Test
    public void huntWonInAnyOrderThenNextLevelLost() {
        mainMenu();
        GameScreen.saveData[47] = 1; // a saved game: the hunt open
        RaceScene r = race(HUNT, 0, 0);
        assertEquals(2, r.raceType);
        waitScreen(19);
        Racer me = started().playerRacer;
        int last = r.trackLength - 1;
        for (int i = 0; i <= last; i++) {
            assertTrue("every checkpoint shown", checkpoint(i).enabled);
        }
        put(me, checkpoint(last).transform, () -> me.checkpointCount == 1);
        // With a trackLength of 4, last is 3, so the expected mask is 7: the low three bits set.
        assertEquals("the last one first", (1 << last) - 1, me.checkpointMask);
        finish(me);
        waitScreen(23);
        assertEquals("won", 21, GameScreen.instance.startMode);
        assertEquals("Player", results()[0][1]);
        toWonMenu();

        press(FIRE); // next level
        yes();
        RaceScene next = go();
        assertEquals(17, GameScreen.saveData[12]);
        waitScreen(19);
        started();
        // Racers 4 to 6 are the rivals, so the player finishes second here.
        finish(racer(5));
        finish(next.playerRacer);
        waitScreen(23);
        assertEquals("lost", 22, GameScreen.instance.startMode);
        assertArrayEquals(new String[] {"Big Sal", "Player"}, new String[] {results()[0][1], results()[1][1]});
    }
}
