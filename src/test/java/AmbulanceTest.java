/*
 * Places the player on the patient's checkpoint and then on the hospital's. Each time it checks
 * that the race returns to mode 1 with the next instruction and that nextCheckpoint moved on. It
 * then forces the finish and expects win mode 21. On the next level (saveData[12] 1) it runs the
 * patient's time out and expects loss mode 22.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The ambulance won (each patient picked up, then taken to the hospital), next level, lost out of time. */
public class AmbulanceTest extends RaceDriver {
    @Test
    public void ambulanceWonThenNextLevelLostOutOfTime() {
        mainMenu();
        RaceScene r = race(AMBULANCE, 0, 0);
        Racer me = started().playerRacer;
        GameDriver.sleep(1000);
        // An even checkpoint is a patient: reaching it puts the scene in mode 3.
        put(me, checkpoint(0).transform, () -> r.mode == 3);
        waitFor("to the hospital", () -> r.mode == 1 && message(r).equals("Now drive to the hospital!"));
        assertEquals(1, me.nextCheckpoint);
        // The odd checkpoint is the hospital, mode 4.
        put(me, checkpoint(1).transform, () -> r.mode == 4);
        waitFor("the next patient", () -> r.mode == 1 && message(r).equals("Pick up the patient!"));
        assertEquals(2, me.nextCheckpoint);
        assertTrue("the next patient's time starts at the hospital", me.checkpointTime >= 1000);
        finish(me);
        waitScreen(16);
        assertEquals("won", 21, GameScreen.instance.startMode);
        press(FIRE);
        waitScreen(21);

        press(FIRE); // next level
        yes();
        RaceScene next = go();
        assertEquals(1, GameScreen.saveData[12]);
        started();
        GameDriver.sleep(500);
        assertEquals(1, next.mode);
        next.playerRacer.checkpointTime = -Palette.timeLimits[1][0]; // the patient's time runs out
        waitScreen(16);
        assertEquals("lost", 22, GameScreen.instance.startMode);
        press(FIRE);
        waitScreen(22);
    }
}
