/*
 * Checks the race rules by calling RaceScene and Racer methods directly on one race, loaded
 * through the menus once for the class. Every test shares the static scene s, so each first calls
 * track to set the race type, checkpoint list, track length and mode it relies on, and builds its
 * own racers with car. Positions are 16.16 fixed point: car and track take whole units, while step
 * takes raw values.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.m3g.Transform;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the race jobs, on a race loaded (town, walls, cars) but not started: the game's thread leaves it alone. */
public class RaceRulesTest extends RaceDriver {
    static RaceScene s;

    @BeforeClass
    public static void loaded() {
        mainMenu();
        select(1, 5);
        select(1, 17);
        press(FIRE);
        waitScreen(18);
        // RaceScene.instance is read only once the screen has an item with id 2.
        waitFor("the race loaded", () -> GameScreen.instance.findItem((byte)2) != null);
        s = RaceScene.instance;
        // Lists every segment index from 0 to 173 as near, so wall checks see each segment
        // wherever a test puts its car.
        for (int i = 0; i < 174; i++) {
            RaceScene.nearSegments[i] = (short)i; // every wall near
        }
        RaceScene.nearSegmentCount = 174;
    }

    /** The race type in mode 1, checkpoints at x, z, ... */
    static void track(int raceType, int... at) {
        float[] m = new float[16];
        TrackDef t = new TrackDef();
        t.checkpointIds = new int[at.length / 2];
        // Reads each checkpoint's translation (m[3] is x, m[11] is z in the row-major matrix) and
        // keeps the index whose position equals a requested pair exactly. A pair that matches
        // nothing keeps id 0.
        for (int i = 0; i < RaceScene.checkpoints.length; i++) {
            RaceScene.checkpoints[i].transform.get(m);
            for (int k = 0; k < at.length; k += 2) {
                t.checkpointIds[k / 2] = m[3] == at[k] && m[11] == at[k + 1] ? i : t.checkpointIds[k / 2];
            }
        }
        s.raceType = raceType;
        s.currentTrack = t;
        s.trackLength = t.checkpointIds.length;
        s.mode = 1;
    }

    /** A racer of the type, reset, then at (x, z). */
    static Racer car(int type, String name, int x, int z) {
        Racer r = new Racer(s);
        r.init(0, name, 1, type);
        r.reset();
        // Written after reset, so this spot is the last one set: car(2, "", 1, 0) stands at x =
        // 65536.
        r.position.x = x << 16;
        r.position.z = z << 16;
        return r;
    }

    /** One update from (x, z) in 16.16; the checkpoints done. */
    static int step(Racer r, int x, int z) {
        // Takes raw 16.16 values, unlike car; the count is read after one update.
        r.position.x = x;
        r.position.z = z;
        r.update(0);
        return r.checkpointCount;
    }

    @Test
    public void fixedPointMaths() {
        // Angles are 16.16 radians: 102944 is about pi/2, so sine gives 1.0 (65536) within 2, and
        // 205887, about pi, gives a cosine of -1.0.
        assertEquals(65536, FixedMath.sin(102944), 2);
        assertEquals(-65536, FixedMath.cos(205887), 2);
        // atan2 takes y first: (1, 0) gives pi/2, (-1, -1) gives -3pi/4 = -154415, and (1, 2)
        // gives about 0.4636 = 30385.
        assertEquals(102944, FixedMath.atan2(65536, 0), 2);
        assertEquals(-154415, FixedMath.atan2(-65536, -65536), 300);
        assertEquals(30385, FixedMath.atan2(1 << 16, 2 << 16), 300);
        assertEquals(3 << 16, FixedMath.sqrt(9L << 16));
        Vector3Fixed.beginScope();
        Vector3Fixed v = Vector3Fixed.obtainAt(3 << 16, 0, 4 << 16);
        assertEquals(5 << 16, v.length());
        Transform t = new Transform();
        t.postTranslate(1, 2, 3);
        // 32768 is 0.5, so (3, 0, 4) becomes (1.5, 0, 2), and the translation by (1, 2, 3) gives
        // (2.5, 2, 5).
        v.scale(32768).transform(t);
        assertArrayEquals(new int[] {5 << 15, 2 << 16, 5 << 16}, new int[] {v.x, v.y, v.z});
        Vector3Fixed.endScope();
        Vector3Fixed.beginScope();
        // The next scope hands back the same pooled object, with x back at 0.
        assertTrue("the pool's vector again, cleared", v == Vector3Fixed.obtain() && v.x == 0);
        Vector3Fixed.endScope();
    }

    @Test
    public void wallPushesBackAndReflects() {
        track(3, 0, -100);
        Racer r = car(2, "", 0, -150);
        s.collideWithWalls(r);
        assertEquals("mid-street", 0, r.position.x);
        r.position.x = 583270; // 1.1 from the block's wall at x = 10
        r.velocity.x = 10 << 16;
        s.collideWithWalls(r);
        // 583270 / 65536 is 8.9. The car ends 1.55 short of x = 10 (at 8.45), and its x speed of
        // 10 becomes about -8.33: reversed and divided by 1.2.
        assertEquals(10 - 1.55, r.position.x / 65536.0, 0.01);
        assertEquals(-10 / 1.2, r.velocity.x / 65536.0, 0.05);
        short[] walls = RaceScene.wallSegments;
        RaceScene.wallSegments = new short[] {10, 300, 10, -300}; // a wall 600 long
        int near = RaceScene.nearSegmentCount;
        // With a count of 1, only nearSegments[0] is checked, which loaded set to 0, the single
        // wall just put in.
        RaceScene.nearSegmentCount = 1;
        r.position.x = 583270;
        r.velocity.x = 10 << 16;
        s.collideWithWalls(r);
        // Both statics go back before the assert, so the other tests keep the town's walls.
        RaceScene.wallSegments = walls;
        RaceScene.nearSegmentCount = near;
        assertEquals("a long wall the same", 10 - 1.55, r.position.x / 65536.0, 0.01);
    }

    @Test
    public void carsPushApartAndTrafficGivesWay() {
        track(3, 0, -100);
        Racer a = car(2, "", 0, 0), b = car(2, "", 1, 0), t = car(3, "", 0, 50), p = car(1, "", 1, 50);
        a.velocity.x = 5 << 16;
        // a at 0 and b at 1 overlap, and each moves 1.3 away from the other, to -1.3 and 2.3.
        a.collide(b);
        assertEquals(-1.3, a.position.x / 65536.0, 0.01);
        assertEquals(2.3, b.position.x / 65536.0, 0.01);
        assertTrue("the closing speed taken out", a.velocity.x < b.velocity.x);
        // They are now 3.6 apart, so this call changes nothing.
        a.collide(b);
        assertEquals("apart: untouched", 2.3, b.position.x / 65536.0, 0.01);
        // The type 3 car gives way: t moves 3 * 0.65 = 1.95 back, while the type 1 car p moves
        // only 0.65.
        t.collide(p);
        assertEquals(-3 * 0.65, t.position.x / 65536.0, 0.01);
        assertEquals(1 + 0.65, p.position.x / 65536.0, 0.01);
    }

    /** The player at (0, -100) heading +z, the camera behind it (as each frame copies it). */
    static void lookAhead() {
        s.playerRacer.position.x = 0;
        s.playerRacer.position.z = -100 << 16;
        s.playerRacer.updateTransform();
        ((Transform)field(s, "cameraTransform")).set(s.playerRacer.cameraTransform);
        s.updateCameraPoints();
        s.spawnCounter = 0;
    }

    @Test
    public void trafficSpawnsInTheGridCellAheadFollowsWaypointsAndGoes() throws Exception {
        track(3, 0, -100);
        Racer t = car(3, "", 0, 0);
        Waypoint from = RaceScene.waypoints[20];
        // A startIndex of -20 makes respawn place the car on waypoint 20. The next assert checks
        // this by x and by its target being a link of that waypoint.
        t.startIndex = -20;
        t.respawn();
        Waypoint to = t.toWaypoint;
        assertTrue(t.position.x == from.position.x && Arrays.asList(from.links).contains(to));
        t.active = true;
        // Stops after 1000 updates, so a car that never leaves the waypoint fails the assert
        // instead of hanging.
        for (int i = 0; i < 1000 && t.fromWaypoint == from; i++) {
            t.update(0);
        }
        assertSame("on to the next waypoint", to, t.fromWaypoint);
        assertTrue(Arrays.asList(to.links).contains(t.toWaypoint) && t.toWaypoint != from);

        lookAhead();
        Racer r = car(3, "", 0, 0); // at waypoint 0, far off, unseen
        s.racers = new Vector(Arrays.asList(s.playerRacer, r));
        // updateSpawns is private, so it is called by reflection on a scene whose racers are just
        // the player and r.
        java.lang.reflect.Method spawn = RaceScene.class.getDeclaredMethod("updateSpawns");
        spawn.setAccessible(true);
        s.trafficCount = 3;
        spawn.invoke(s);
        assertTrue("at the waypoint of the grid cell ahead, out of sight", r.active && r.position.z == 0 && r.position.x == 0);
        s.playerRacer.position.z = 400 << 16;
        assertNull("no grid cell outside the town", s.findGridCell());
        s.trafficCount = 0; // the setting off
        spawn.invoke(s);
        assertFalse(r.active || r.visible);
    }

    @Test
    public void checkpointsInOrderOrThroughTheGate() {
        track(3, 0, -100, 0, 0);
        s.elapsedTicks = 5000;
        Racer r = car(2, "", 0, -150);
        // Race type 3 keeps the order, so reaching (0, 0) before (0, -100) counts nothing.
        assertEquals("the second first: no", 0, step(r, 0, 0));
        assertEquals(1, step(r, 0, -100 << 16));
        r.velocity.z = 20 << 16;
        // -19661 is -0.3 units. With a z speed of 20 the update crosses z = 0, but at x = 12 it
        // misses the gate and at x = 7 it passes, so the gate ends between 7 and 12.
        assertEquals("across the line, past the gate's end", 1, step(r, 12 << 16, -19661));
        r.velocity.z = 20 << 16;
        assertEquals("through the gate", 2, step(r, 7 << 16, -19661));
        assertEquals(-1, r.nextCheckpoint);
        assertEquals(5000, r.finishTime);
    }

    @Test
    public void checkpointsInAnyOrder() {
        track(2, 0, -100, 0, 0, 100, 0);
        Racer r = car(2, "", 0, -150);
        assertEquals("the nearest first", 0, r.nextCheckpoint);
        // Checkpoint 2 comes first and the mask reads binary 011. From (100, 0), checkpoint 1 at
        // (0, 0) is 100 away and checkpoint 0 about 141, so 1 is next.
        assertEquals(1, step(r, 100 << 16, 0));
        assertEquals(3, r.checkpointMask);
        assertEquals("then the nearest left", 1, r.nextCheckpoint);
        assertEquals(2, step(r, 0, -100 << 16));
        assertEquals(3, step(r, 0, 0));
        assertEquals(-1, r.nextCheckpoint);
    }

    @Test
    public void ambulanceTimeLimitPerPatient() {
        track(0, 0, -100, 0, 0, 100, 0, 0, -50);
        Racer p = s.playerRacer;
        s.raceTime = 20000;
        s.lastStateTime = 20000;
        // The row is chosen by save byte 12 modulo 4, and next >> 1 gives 0, 0, 1, 1, so a patient
        // and its hospital share one limit.
        int[] limits = Palette.timeLimits[GameScreen.saveData[12] % 4];
        for (int next = 0; next < 4; next++) { // patient, hospital, patient, hospital
            p.nextCheckpoint = next;
            p.checkpointTime = next * 1000;
            // Exactly the limit after the last checkpoint keeps mode 1; one tick more gives mode
            // 2.
            s.elapsedTicks = p.checkpointTime + limits[next >> 1];
            s.mode = 1;
            s.updateMode();
            assertEquals("in time", 1, s.mode);
            s.elapsedTicks++;
            s.updateMode();
            assertEquals("out of time", 2, s.mode);
        }
    }

    @Test
    public void rankingByCheckpointsDistanceAndFinishTime() {
        track(3, 0, -100, 0, 0);
        // With checkpoint 1 at (0, 0) next, a is 20 short, b 60 and p 90, so they rank 1, 2, 3; c
        // has none done and ranks 4.
        Racer p = s.playerRacer, a = car(2, "", 0, -20), b = car(2, "", 0, -60), c = car(2, "", 0, -110);
        a.colorIndex = 5;
        a.checkpointCount = b.checkpointCount = p.checkpointCount = 1;
        a.nextCheckpoint = b.nextCheckpoint = p.nextCheckpoint = 1;
        p.position.z = -90 << 16;
        s.racers = new Vector(Arrays.asList(p, a, b, c));
        s.updateRanking();
        assertArrayEquals(new int[] {3, 1, 2, 4}, new int[] {p.rank, a.rank, b.rank, c.rank});
        assertEquals("the leader's colour", 5, s.leaderId);
        p.checkpointCount = a.checkpointCount = 2;
        p.nextCheckpoint = a.nextCheckpoint = -1;
        // Both have finished, and the smaller finish time, 9000, ranks first.
        p.finishTime = 9000;
        a.finishTime = 9500;
        s.updateRanking();
        assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {p.rank, a.rank, b.rank, c.rank});
    }

    @Test
    public void finishingOrderIntoTheResults() {
        track(2, 0, -100);
        GameScreen.resetState();
        Racer a = car(2, "Ann", 0, 0), b = car(2, "Bob", 0, 0), c = car(2, "Cid", 0, 0);
        a.nextCheckpoint = b.nextCheckpoint = c.nextCheckpoint = -1;
        s.elapsedTicks = 7000;
        // b holds row 1 at 7000 ticks and a row 2 at 9120, printed as mm:ss.cc, so 9120 shows as
        // 00:09.12.
        b.onCheckpoint();
        s.elapsedTicks = 9120;
        a.onCheckpoint();
        // a's second call adds no row, so the third row stays empty.
        a.onCheckpoint();
        s.raceType = 1; // a duel has no results list
        // In type 1, c still gets its finish time but no row.
        c.onCheckpoint();
        assertArrayEquals(new String[] {"1.", "Bob", "00:07.00"}, results()[0]);
        assertArrayEquals(new String[] {"2.", "Ann", "00:09.12"}, results()[1]);
        assertNull(results()[2][1]);
        assertEquals(9120, c.finishTime);
    }
}
