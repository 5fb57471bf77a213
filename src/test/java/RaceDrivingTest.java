import static org.junit.Assert.*;

import javax.microedition.m3g.Transform;

import org.junit.Test;

/** A race loads, starts with Go and counts down; the player steers, accelerates, brakes, reverses; walls and cars push back; the camera follows. */
public class RaceDrivingTest extends RaceDriver {
    @Test
    public void raceLoadsCountsDownAndDrives() {
        mainMenu();
        setting(2, LEFT); // auto throttle off
        RaceScene r = race(CIRCUIT, 0, 0);
        Racer me = r.playerRacer, rival = racer(4);
        assertEquals(0, r.mode);
        GameDriver.hold(UP, 500);
        // -168 in 16.16 is the start z: holding UP in the countdown must not move the car.
        assertEquals("no start in the countdown", -168 << 16, me.position.z);
        Transform behind = new Transform();
        // 2.5 units behind the start, into the rival. Done once the rival is pushed 0.25 units
        // (16384) forward.
        behind.postTranslate(4, 0, -170.5f); // into the rival's back: both pushed apart
        put(me, behind, () -> rival.position.z > (-168 << 16) + 16384);
        assertTrue(rival.position.z - me.position.z > 3 << 16);

        started();
        GameDriver.sleep(300);
        assertEquals("no throttle, no speed", 0, me.forwardSpeed);
        int z = me.position.z;
        GameDriver.hold(UP, 1000);
        assertTrue(me.forwardSpeed > 0 && me.position.z > z + (2 << 16));
        // Pressed and not released, so the throttle stays on while LEFT is held in steps.
        GameDriver.canvas().keyPressed(UP); // steer left (to +x) into the block's wall at x = 10
        int maxX = 0;
        for (int i = 0; i < 20; i++) {
            GameDriver.hold(LEFT, 100);
            maxX = Math.max(maxX, me.position.x);
        }
        GameDriver.canvas().keyReleased(UP);
        assertTrue(me.direction.x > 0);
        // The wall at x = 10 holds the car back short of 10 (the wall test puts it at 8.45).
        assertTrue("at the wall, held back: " + maxX / 65536.0, maxX > 8 << 16 && maxX < 10 << 16);
        GameDriver.canvas().keyPressed(DOWN); // brake, then reverse against the heading
        waitFor("reverse", () -> me.forwardSpeed < -(2 << 16));
        GameDriver.canvas().keyReleased(DOWN);
        // 16.16 times 16.16 exceeds int (2 << 16 times 1 << 16 is 2^33), hence long. A negative
        // dot product means moving against the heading.
        assertTrue((long)me.velocity.x * me.direction.x + (long)me.velocity.z * me.direction.z < 0);
        float dx = RaceScene.cameraPoints[0] - me.position.x / 65536f, dz = RaceScene.cameraPoints[2] - me.position.z / 65536f;
        // The camera is kept about six units from the car on the ground plane.
        assertEquals("the camera six units off", 6, Math.sqrt(dx * dx + dz * dz), 1.5);
    }
}
