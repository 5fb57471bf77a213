/*
 * Simulates one car per instance on the town's waypoint graph. update first picks steering and
 * throttle: traffic wanders between linked waypoints, rivals follow a breadth-first route to their
 * next checkpoint, and the player's values come in through steer and accelerate. It then splits
 * velocity into forward and sideways parts, applies grip, moves, lets the scene push the car off
 * walls and tests checkpoints. init must run before reset, and reset before update.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.m3g.Transform;

/**
 * A car: type 1 the player, 2 a rival, 3 traffic. 16.16 fixed point; speeds in units per second,
 * one update is 1/40 s; heading 0 drives along +z and grows to the left.
 */
public final class Racer {
    public static final int[] carSlots = {
        0, 1, 2, 3
    };
    /**
     * While set, update moves a running race of type 0 or 1 to mode 2 for the player, and for any
     * car in race type 1.
     */
    public static boolean forceWin;
    private static final Random random = new Random();
    private static final float[] matrix = new float[16];
    private RaceScene scene;
    public Vector3Fixed position = new Vector3Fixed();
    public Vector3Fixed velocity = new Vector3Fixed();
    public Vector3Fixed direction = new Vector3Fixed();
    public Transform transform = new Transform();
    public Transform cameraTransform = new Transform();
    public Object modelIndex;
    public String name;
    public int colorIndex;
    public int type;
    public int startIndex;
    public int rank;
    public int forwardSpeed;
    public int speedFactor;
    public boolean braking;
    public boolean active;
    public boolean visible;
    public int nextCheckpoint;
    public int checkpointCount;
    /**
     * Bit i stays set until checkpoint i is passed; reset sets the low trackLength bits.
     */
    public int checkpointMask;
    public int checkpointTime;
    public int startTime;
    public int finishTime;
    public Waypoint fromWaypoint;
    public Waypoint toWaypoint;
    private Waypoint goal;
    /**
     * Per waypoint index, the link count to goal found by plan; 9999 marks waypoints not reached.
     */
    private int[] route;
    private int heading;
    private int steering;
    private int throttle;
    private int topSpeed;
    private int lastX;
    private int lastZ;

    public Racer(RaceScene scene) {
        this.scene = scene;
    }

    /**
     * Loads each car model into the shared cache at most once; if loading throws, the slot and
     * modelIndex stay null. route is sized from RaceScene.waypoints, so those must be loaded
     * first.
     */
    public final void init(int skin, String name, int slot, int type) {
        int s = carSlots[skin];
        if (LoadingScreen.cache[s] == null) {
            try {
                LoadingScreen.cache[s] = LoadingScreen.loadModel(LoadingScreen.carNames[s], slot);
            } catch (IOException e) {
            }
        }
        modelIndex = LoadingScreen.cache[s];
        this.name = name;
        colorIndex = slot;
        this.type = type;
        // The player's top speed of 1835008 is 28 units per second; everyone else starts at 10
        // (655360).
        topSpeed = type == 1 ? 1835008 : 655360;
        route = new int[RaceScene.waypoints.length];
    }

    public final void reset() {
        velocity.clear();
        forwardSpeed = 0;
        speedFactor = 0;
        steering = 0;
        throttle = 0;
        braking = false;
        nextCheckpoint = 0;
        checkpointCount = 0;
        // Example: trackLength 5 gives (1 << 5) - 1 = 31, bits 0-4 set. Traffic leaves here
        // inactive after respawn.
        checkpointMask = (1 << scene.trackLength) - 1;
        checkpointTime = 0;
        startTime = 0;
        finishTime = 0;
        if (type == 3) {
            respawn();
            active = false;
            return;
        }
        Vector3Fixed[] place = RaceScene.gridNodes[0][startIndex];
        position.x = lastX = place[0].x;
        position.z = lastZ = place[0].z;
        // A grid slot holds two points, the start and one ahead, which give the first heading.
        heading = FixedMath.atan2(place[1].x - place[0].x, place[1].z - place[0].z);
        active = true;
        if (type == 2) {
            // The shift applies after the addition. With saveData[12] 1 and startIndex 2 this
            // gives (22 << 16) + 98304, 23.5 units per second, so later starters are faster.
            topSpeed = (21 + GameScreen.saveData[12] % 4 << 16) + startIndex * 49152;
        }
        toWaypoint = null;
        if (scene.raceType == 2) {
            nextCheckpoint = nearest();
        }
        plan();
        updateTransform();
    }

    /**
     * Traffic: starts at waypoint -startIndex towards one of its neighbours.
     */
    public final void respawn() {
        Waypoint w = RaceScene.waypoints[-startIndex];
        fromWaypoint = w;
        // The >>> 1 clears the sign bit, so the remainder is a valid link index.
        toWaypoint = w.links[(random.nextInt() >>> 1) % w.links.length];
        position.x = lastX = w.position.x;
        position.z = lastZ = w.position.z;
        heading = FixedMath.atan2(toWaypoint.position.x - position.x, toWaypoint.position.z - position.z);
        velocity.clear();
        updateTransform();
    }

    public final void steer(int s) {
        steering = s;
    }

    public final void accelerate(int a) {
        throttle = a;
    }

    public final void update(int step) {
        RaceScene s = scene;
        if (s.mode == 0 || !active) {
            return;
        }
        if (type != 3 && s.mode == 1 && (type == 1 || s.raceType == 1) && (nextCheckpoint < 0 || forceWin && s.raceType < 2)) {
            s.setMode(2);
        }
        // Traffic aims 4 units (262144) to the right of the next waypoint, across the leg. From
        // (0,0) to (0,10) the aim point is (-4,10).
        if (type == 3) {
            Waypoint f = fromWaypoint;
            Waypoint t = toWaypoint;
            int dx = t.position.x - f.position.x;
            int dz = t.position.z - f.position.z;
            int len = FixedMath.sqrt(((long) dx * dx + (long) dz * dz) >> 16);
            int x = t.position.x - (int) ((long) dz * 262144 / len);
            int z = t.position.z + (int) ((long) dx * 262144 / len);
            // Within 6 units of the aim point it takes a random link other than the one it came
            // from, unless that is the only link.
            if (near(x, z, 6)) {
                Waypoint[] l = t.links;
                do {
                    toWaypoint = l[(random.nextInt() >>> 1) % l.length];
                } while (toWaypoint == f && l.length > 1);
                fromWaypoint = t;
            }
            steerTo(x, z);
        } else if (nextCheckpoint < 0 || type == 1 && s.mode != 1) {
            steering = 0;
            throttle = forwardSpeed > 0 ? -65536 : 0;
        } else if (type == 2) {
            Waypoint t = toWaypoint;
            // Within 8 units of a waypoint other than goal, rivals switch to the link with the
            // smallest route count; ties keep the earlier link.
            if (t != goal && near(t.position.x, t.position.z, 8)) {
                Waypoint[] l = t.links;
                fromWaypoint = t;
                t = l[0];
                for (int i = 1; i < l.length; i++) {
                    if (route[l[i].index] < route[t.index]) {
                        t = l[i];
                    }
                }
                toWaypoint = t;
            }
            steerTo(t.position.x, t.position.z);
        }
        lastX = position.x;
        lastZ = position.z;
        int sn = FixedMath.sin(heading);
        int cs = FixedMath.cos(heading);
        int f = (int) (((long) velocity.x * sn + (long) velocity.z * cs) >> 16);
        int lat = (int) (((long) velocity.x * cs - (long) velocity.z * sn) >> 16);
        // Per update (1/40 s), throttle adds 0.2 units/s (13107), which is 8 units/s² up to
        // topSpeed, and braking removes 0.6 (39321). Reverse adds 0.1 (6554) up to 7 back
        // (458752), and no throttle bleeds 0.075 (4915) toward zero.
        if (throttle > 0) {
            f = f < 0 ? f + 39321 : Math.min(f + 13107, topSpeed);
        } else if (throttle < 0) {
            f = f > 0 ? f - 39321 : Math.max(f - 6554, -458752);
        } else {
            f = f > 0 ? Math.max(f - 4915, 0) : Math.min(f + 4915, 0);
        }
        int v = Math.abs(f);
        // Full lock turns 0.06 rad (3932) per update. Below 5 units/s the turn scales by (v +
        // 1)/6, so a standing car turns a sixth as much; reversing mirrors it and braking adds
        // half.
        int turn = (int) ((long) steering * 3932 >> 16);
        if (v < 327680) {
            turn = (int) ((long) turn * (v + 65536) / 393216);
        }
        if (f < 0) {
            turn = -turn;
        }
        if (braking) {
            turn += turn >> 1;
        }
        heading = angle(heading + turn);
        sn = FixedMath.sin(heading);
        cs = FixedMath.cos(heading);
        // Grip: each update keeps 0.4 (26214) of sideways speed, or 0.9 (58982) while braking, so
        // braking slides.
        lat = (int) ((long) lat * (braking ? 58982 : 26214) >> 16);
        velocity.x = (int) (((long) f * sn + (long) lat * cs) >> 16);
        velocity.z = (int) (((long) f * cs - (long) lat * sn) >> 16);
        position.x += velocity.x / 40;
        position.z += velocity.z / 40;
        direction.x = sn;
        direction.z = cs;
        forwardSpeed = f;
        speedFactor = v;
        s.collideWithWalls(this);
        if (type != 3 && nextCheckpoint >= 0 && (s.mode == 1 || type == 2)) {
            checkpoints();
        }
    }

    /**
     * In race type 0 an even index is a patient (mode 3) and an odd one the hospital, where the
     * gurney is placed at the car (mode 4). nextCheckpoint is not advanced here.
     */
    private final void checkpoints() {
        RaceScene s = scene;
        int i = nextCheckpoint;
        if (s.raceType == 0) {
            if (reached(i)) {
                if ((i & 1) == 0) {
                    getCurrentCheckpoint().enabled = false;
                    s.setMode(3);
                } else {
                    s.gurneyTransform.setIdentity();
                    s.gurneyTransform.postTranslate(position.x / 65536.0f, 0.5f, position.z / 65536.0f);
                    s.bobPhase = 473534.0f;
                    s.setMode(4);
                }
            }
            return;
        }
        if (s.raceType == 2) {
            // Race type 2: the lowest-numbered unpassed checkpoint that is reached counts, in any
            // order; other types need nextCheckpoint itself.
            for (i = 0; i < s.trackLength && ((checkpointMask & 1 << i) == 0 || !reached(i)); i++) {
            }
            if (i == s.trackLength) {
                return;
            }
            nextCheckpoint = i;
        } else if (!reached(i)) {
            return;
        }
        if (type == 1) {
            getCurrentCheckpoint().enabled = false;
        }
        advanceCheckpoint();
        if (type == 1 && nextCheckpoint >= 0) {
            getCurrentCheckpoint().enabled = true;
        }
        onCheckpoint();
    }

    /**
     * Near the checkpoint (a point for the ambulance, else its gate), or through its gate line since the last update.
     */
    private final boolean reached(int i) {
        RaceScene s = scene;
        if (s.distanceToCheckpoint(i, position, s.raceType != 0) < (s.raceType == 0 ? 4194304L : 589824L)) {
            return true;
        }
        if (s.raceType == 0) {
            return false;
        }
        Vector3Fixed.beginScope();
        // The gate's ends lie ±10 units (655360) along the checkpoint's own x axis, placed by its
        // transform. The result is held in crossed so endScope runs before returning.
        Vector3Fixed a = Vector3Fixed.obtainAt(-655360, 0, 0);
        Vector3Fixed b = Vector3Fixed.obtainAt(655360, 0, 0);
        Transform t = RaceScene.checkpoints[s.currentTrack.checkpointIds[i]].transform;
        a.transform(t);
        b.transform(t);
        boolean crossed = RaceScene.segmentsIntersect(lastX, lastZ, position.x, position.z, a.x, a.z, b.x, b.z);
        Vector3Fixed.endScope();
        return crossed;
    }

    public final Car getCurrentCheckpoint() {
        return nextCheckpoint < 0 ? null : RaceScene.checkpoints[scene.currentTrack.checkpointIds[nextCheckpoint]];
    }

    public final void advanceCheckpoint() {
        checkpointCount++;
        checkpointMask &= ~(1 << nextCheckpoint);
        if (scene.raceType == 2) {
            nextCheckpoint = nearest();
        } else {
            nextCheckpoint = nextCheckpoint + 1 < scene.trackLength ? nextCheckpoint + 1 : -1;
        }
        plan();
    }

    /**
     * After a checkpoint: once all are done, the finish time and, in races against three rivals, the results entry.
     */
    public final void onCheckpoint() {
        // A finishTime of 0 means not yet set, so the time and the results entry are recorded
        // once, in scene ticks from startTime.
        if (nextCheckpoint < 0 && finishTime == 0) {
            finishTime = scene.elapsedTicks - startTime;
            if (scene.raceType > 1) {
                GameScreen.addEntry(name, finishTime, colorIndex, type == 1);
            }
        }
    }

    private final int nearest() {
        int best = -1;
        long d = Long.MAX_VALUE;
        for (int i = 0; i < scene.trackLength; i++) {
            if ((checkpointMask & 1 << i) != 0) {
                long e = scene.distanceToCheckpoint(i, position, false);
                if (e < d) {
                    d = e;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * Rivals: the waypoint next to the checkpoint and every waypoint's number of links to it.
     */
    private final void plan() {
        if (type != 2 || nextCheckpoint < 0) {
            return;
        }
        // In the row-major matrix, elements 3 and 11 are the checkpoint's x and z translation,
        // turned back into 16.16.
        getCurrentCheckpoint().transform.get(matrix);
        goal = closest((int) (matrix[3] * 65536.0f), (int) (matrix[11] * 65536.0f), null);
        Waypoint[] w = RaceScene.waypoints;
        Waypoint[] queue = new Waypoint[w.length];
        for (int i = 0; i < w.length; i++) {
            route[i] = 9999;
        }
        route[goal.index] = 0;
        queue[0] = goal;
        // Breadth-first from goal: the first count a waypoint gets is its least, so each is queued
        // at most once and a queue of waypoints.length suffices.
        for (int head = 0, tail = 1; head < tail; head++) {
            Waypoint p = queue[head];
            for (int i = 0; i < p.links.length; i++) {
                Waypoint q = p.links[i];
                if (route[q.index] > route[p.index] + 1) {
                    route[q.index] = route[p.index] + 1;
                    queue[tail++] = q;
                }
            }
        }
        if (toWaypoint == null) {
            toWaypoint = closest(position.x, position.z, route);
        }
    }

    /**
     * The nearest waypoint; with links counts, the one within 40 units that is fewest links from the goal.
     */
    private final Waypoint closest(int x, int z, int[] links) {
        Waypoint best = null;
        long bestCost = Long.MAX_VALUE;
        Waypoint[] w = RaceScene.waypoints;
        for (int i = 0; i < w.length; i++) {
            long dx = (w[i].position.x - x) >> 16;
            long dz = (w[i].position.z - z) >> 16;
            long cost = dx * dx + dz * dz;
            if (links != null) {
                // Only waypoints within 40 units (1600 square units) count. One link adds 65536,
                // more than any such distance, so link count decides and distance breaks ties;
                // returns null if none is that near.
                if (cost > 1600) {
                    continue;
                }
                cost += (long) links[i] << 16;
            }
            if (cost < bestCost) {
                bestCost = cost;
                best = w[i];
            }
        }
        return best;
    }

    private final boolean near(int x, int z, int r) {
        // Shifting each by 8 leaves the squares in units << 16, so r is in whole units: near(x, z,
        // 6) means within 6 units.
        long dx = (x - position.x) >> 8;
        long dz = (z - position.z) >> 8;
        return dx * dx + dz * dz < (long) r * r << 16;
    }

    private final void steerTo(int x, int z) {
        int a = angle(FixedMath.atan2(x - position.x, z - position.z) - heading);
        // Full lock once 0.25 rad (16384) off. When off by more than 0.4 rad (26214) at over 14
        // units/s (917504), it brakes.
        steering = Math.max(-65536, Math.min(65536, a * 4));
        throttle = (a > 26214 || a < -26214) && forwardSpeed > 917504 ? -65536 : 65536;
    }

    private static final int angle(int a) {
        // 205887 and 411775 are π and 2π in 16.16, so the result lies in [-π, π].
        while (a > 205887) {
            a -= 411775;
        }
        while (a < -205887) {
            a += 411775;
        }
        return a;
    }

    public final int getTargetAngle() {
        Car c = getCurrentCheckpoint();
        if (c == null) {
            return 0;
        }
        c.transform.get(matrix);
        return angle(FixedMath.atan2((int) (matrix[3] * 65536.0f) - position.x, (int) (matrix[11] * 65536.0f) - position.z) - heading);
    }

    public final boolean isAhead(Racer o) {
        // More checkpoints leads. With equal counts and this car finished, the lower finishTime
        // leads; otherwise the car nearer its next checkpoint does.
        if (checkpointCount != o.checkpointCount) {
            return checkpointCount > o.checkpointCount;
        }
        if (nextCheckpoint < 0) {
            return finishTime < o.finishTime;
        }
        return scene.distanceToCheckpoint(nextCheckpoint, position, false) < scene.distanceToCheckpoint(o.nextCheckpoint, o.position, false);
    }

    public final int getSpeed() {
        return Math.abs(forwardSpeed) * 3 / 2;
    }

    /**
     * Pushes two cars 3.6 units apart and takes the closing speed out of them; traffic gives way three to one.
     */
    public final void collide(Racer o) {
        int dx = position.x - o.position.x;
        int dz = position.z - o.position.z;
        long d2 = ((long) dx * dx + (long) dz * dz) >> 16;
        // Only cars closer than 3.6 units count: 849347 is 3.6 squared in 16.16 and 235930 is 3.6.
        // A zero distance is skipped since it gives no direction.
        if (d2 == 0 || d2 >= 849347L) {
            return;
        }
        int d = FixedMath.sqrt(d2);
        int nx = (int) (((long) dx << 16) / d);
        int nz = (int) (((long) dz << 16) / d);
        // w is this car's share: half between equals; traffic takes 3/4 against a non-traffic car,
        // which takes 1/4.
        int w = type == o.type || type != 3 && o.type != 3 ? 32768 : type == 3 ? 49152 : 16384;
        int vr = (int) (((long) (velocity.x - o.velocity.x) * nx + (long) (velocity.z - o.velocity.z) * nz) >> 16);
        // Only approaching cars (negative relative speed along the normal) get an impulse of 1.5
        // times the closing speed, split by the weights.
        int j = vr < 0 ? -vr * 3 / 2 : 0;
        shift(nx, nz, 235930 - d, j, w);
        o.shift(nx, nz, d - 235930, -j, 65536 - w);
    }

    private final void shift(int nx, int nz, int push, int j, int w) {
        push = (int) ((long) push * w >> 16);
        j = (int) ((long) j * w >> 16);
        position.x += (int) ((long) nx * push >> 16);
        position.z += (int) ((long) nz * push >> 16);
        velocity.x += (int) ((long) nx * j >> 16);
        velocity.z += (int) ((long) nz * j >> 16);
    }

    /**
     * The car at its place and heading, and the chase camera behind and above it.
     */
    public final void updateTransform() {
        transform.setIdentity();
        transform.postTranslate(position.x / 65536.0f, 0.0f, position.z / 65536.0f);
        transform.postRotate((float) Math.toDegrees(heading / 65536.0), 0.0f, 1.0f, 0.0f);
        FixedMath.copy(cameraTransform, transform);
        cameraTransform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
        // The camera faces the car: turned 180 degrees, 2.4 up and 6 units behind, pitched 9
        // degrees down.
        cameraTransform.postTranslate(0.0f, 2.4f, 6.0f);
        cameraTransform.postRotate(-9.0f, 1.0f, 0.0f, 0.0f);
    }
}
