/*
 * Drives a circuit race to its first checkpoint and rank 1, then checks the HUD by sampling screen
 * pixels. The map square must hold both colours, and the dial point must differ from the 0x303030
 * backdrop. Key 9 writes 0 to save byte 5 and blanks both areas, key 7 writes 1 and brings them
 * back, and two presses of '#' set save byte 1 to 1 and then 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The HUD shows time, checkpoints, rank and, with the setting on, the speedometer and the map; 9 and 7 toggle them, '#' the music. */
public class RaceHudTest extends RaceDriver {
    static boolean map(int colour) {
        // Scans the 76 by 76 square from (4, 240) row by row and stops at the first exact match.
        for (int y = 240; y < 316; y++) {
            for (int x = 4; x < 80; x++) {
                if (pixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void hudShowsAndTogglesMapSpeedometerAndMusic() {
        mainMenu();
        RaceScene r = race(CIRCUIT, 0, 0);
        Racer me = started().playerRacer;
        put(me, checkpoint(0).transform, () -> me.checkpointCount == 1);
        waitFor("rank 1", () -> me.rank == 1);
        waitFor("the start message gone", () -> r.raceTime > 12000);
        assertTrue(r.elapsedTicks > 2000);
        assertTrue("the map with the player and the checkpoints", map(0xff0000) && map(0xff));
        int dial = pixel(210, 270);
        assertNotEquals("the speedometer", 0x303030, dial);
        press('9');
        assertEquals(0, GameScreen.saveData[5]);
        waitFor("no map, no speedometer", () -> pixel(4, 240) == 0x303030 && pixel(210, 270) == 0x303030);
        press('7');
        assertEquals(1, GameScreen.saveData[5]);
        waitFor("map and speedometer", () -> pixel(4, 240) == 0 && pixel(210, 270) == dial);
        press(GameDriver.POUND);
        waitFor("music on", () -> message(r).equals("Music on") && GameScreen.saveData[1] == 1);
        press(GameDriver.POUND);
        waitFor("music off", () -> message(r).equals("Music off") && GameScreen.saveData[1] == 0);
    }
}
