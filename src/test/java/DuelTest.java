import static org.junit.Assert.*;

import org.junit.Test;

/** The last street duel lost, restarted at once, won with its unlocks, restarted after its confirm dialog. */
public class DuelTest extends RaceDriver {
    static void restarted(RaceScene r) {
        waitFor("the race again", () -> SceneStack.stack.size() == 1 && r.mode == 0);
        assertEquals(0, r.playerRacer.checkpointCount);
        // A restart puts the player back on the grid with no checkpoints counted.
        assertEquals(-168 << 16, r.playerRacer.position.z);
    }

    @Test
    public void duelLostRestartedWonRestarted() {
        mainMenu();
        // Seven entries at 3 and entry 38 at 1 make this duel the last one, level 7.
        for (int i = 31; i < 38; i++) {
            GameScreen.saveData[i] = 3; // a saved game: the ambulance missions and three duels done
        }
        GameScreen.saveData[38] = 1;
        RaceScene r = race(AMBULANCE, 1, 3);
        assertEquals(7, GameScreen.saveData[12]);
        assertEquals(1, r.raceType);
        assertEquals("one rival", 5, r.racers.size());
        started();
        finish(racer(4));
        waitScreen(16);
        assertEquals("lost", 22, GameScreen.instance.startMode);
        press(FIRE);
        waitScreen(22);
        press(FIRE); // restart
        restarted(r);

        finish(started().playerRacer);
        waitScreen(16);
        assertEquals("won", 21, GameScreen.instance.startMode);
        assertEquals("Well done! You have completed all the Street Duels!|New car unlocked: Majestic!|null|", toWonMenu());
        // With no next level, fire restarts, and this time after a confirm dialog.
        press(FIRE); // restart: no next level after the last
        yes();
        restarted(r);
    }
}
