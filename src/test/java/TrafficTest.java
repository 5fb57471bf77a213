/*
 * Turns traffic on, starts an ambulance race and waits for one of the first three racers to drive
 * more than 5 units inside a street. It then switches save byte 7 to 0 in the pause menu, resumes,
 * and expects no active racer, still none a second later.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** With the traffic setting on, traffic drives the streets; switched off in the pause menu, none. */
public class TrafficTest extends RaceDriver {
    static Racer driving() {
        for (int i = 0; i < 3; i++) {
            if (racer(i).active) {
                return racer(i);
            }
        }
        return null;
    }

    /** Within a street: 20 wide, every 100 units. */
    static boolean street(int v) {
        // The 1000 keeps the remainder non-negative above -1000. A remainder within 10 of 0 or 100
        // passes: 1205 % 100 = 5 gives 45 and passes, while 150 gives 0 and fails.
        return Math.abs(((v >> 16) + 1000) % 100 - 50) >= 40;
    }

    @Test
    public void trafficDrivesWithTheSettingOnAndNoneOff() {
        mainMenu();
        setting(1, RIGHT);
        assertEquals(1, GameScreen.saveData[7]);
        race(AMBULANCE, 0, 0);
        started();
        waitFor("traffic", () -> driving() != null);
        Racer car = driving();
        int x = car.position.x, z = car.position.z;
        waitFor("traffic moving", () -> Math.abs(car.position.x - x) + Math.abs(car.position.z - z) > 5 << 16);
        assertTrue("in a street", street(car.position.x) || street(car.position.z));

        press(GameDriver.STAR);
        waitScreen(20);
        select(2, 9);
        select(1, 10);
        press(DOWN);
        press(LEFT);
        assertEquals(0, GameScreen.saveData[7]);
        press(BACK);
        waitScreen(9);
        press(BACK);
        waitScreen(20);
        press(FIRE);
        waitFor("the race, no traffic", () -> SceneStack.stack.size() == 1 && driving() == null);
        GameDriver.sleep(1000);
        assertNull(driving());
    }
}
