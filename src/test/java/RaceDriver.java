import java.awt.image.BufferedImage;

import javax.microedition.m3g.Transform;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Steps of the race tests (they extend it): from MMApp's start into a race, racers onto checkpoints, what the screen shows. */
public class RaceDriver {
    /**
     * Race types are the main menu's rows, and each opens screen 4 + type.
     */
    static final int LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, UP = GameDriver.UP, DOWN = GameDriver.DOWN,
        FIRE = GameDriver.FIRE, BACK = GameDriver.SOFT_RIGHT, GO = GameDriver.SOFT_LEFT, AMBULANCE = 0, CIRCUIT = 1, HUNT = 2;

    static void press(int key) {
        GameDriver.press(key);
    }

    static void press(int key, int times) {
        GameDriver.press(key, times);
    }

    static void waitFor(String what, GameDriver.Condition c) {
        GameDriver.waitFor(what, c, 15000);
    }

    static int screen() {
        GameScreen s = GameScreen.instance;
        return s == null ? -1 : s.screenId;
    }

    static void waitScreen(int id) {
        waitFor("screen " + id, () -> screen() == id && GameDriver.ready());
    }

    /** Selects the menu's row, waits for the screen. */
    static void select(int row, int screen) {
        press(DOWN, row);
        press(FIRE);
        waitScreen(screen);
    }

    /** Answers yes to the confirm dialog. */
    static void yes() {
        waitFor("the confirm dialog", () -> GameScreen.instance.dialog != null && GameDriver.ready());
        // Choice 0 is "yes". One LEFT reaches it from the other choice.
        if (GameScreen.instance.dialog.selected != 0) {
            press(LEFT);
        }
        press(FIRE);
    }

    /** From MMApp's start: title, name entry, "no" to the sound question, the main menu. */
    static void mainMenu() {
        GameDriver.title();
        press(FIRE);
        waitScreen(2);
        press(FIRE);
        waitScreen(3);
        press(FIRE);
        // The select key answers the default "no" to the sound question.
        waitFor("no sound question", () -> GameScreen.instance.dialog == null);
    }

    /** From the main menu: options, settings, a key (left off, right on) on the setting's row, back. */
    static void setting(int row, int key) {
        select(3, 9);
        select(2, 10);
        press(DOWN, row);
        press(key);
        press(BACK);
        waitScreen(9);
        press(BACK);
        waitScreen(3);
    }

    /** From the main menu: race type, mode, level, briefing or car screen, loading screen, Go. */
    static RaceScene race(int type, int mode, int level) {
        // Example: CIRCUIT is row 1 and opens screen 5. Then RIGHT steps the mode, and on the row
        // below it steps the level.
        select(type, 4 + type);
        press(RIGHT, mode);
        press(DOWN);
        press(RIGHT, level);
        // Ambulance races go to the briefing (15), the others to the car screen (17). The select
        // key there opens the loading screen (18).
        select(0, type == AMBULANCE ? 15 : 17);
        press(FIRE);
        return go();
    }

    static RaceScene go() {
        waitScreen(18);
        // The Go soft key (item 2) shows only once the race has loaded.
        waitFor("the Go soft key", () -> GameScreen.instance.findItem((byte)2) != null && GameDriver.ready());
        press(GO);
        // Running, with at most one scene left above the race.
        waitFor("the race", () -> RaceScene.instance.running && SceneStack.stack.size() <= 2);
        return RaceScene.instance;
    }

    static RaceScene started() {
        // Mode 0 is the countdown, and mode 1 is the race under way.
        waitFor("the countdown", () -> RaceScene.instance.mode == 1);
        return RaceScene.instance;
    }

    /** The racers: 0-2 traffic, 3 the player, 4-6 the rivals. */
    static Racer racer(int i) {
        return (Racer)RaceScene.instance.racers.elementAt(i);
    }

    static Car checkpoint(int i) {
        return RaceScene.checkpoints[RaceScene.instance.currentTrack.checkpointIds[i]];
    }

    /** Puts the racer at the transform's place (again, as the game's thread moves it) until done. */
    static void put(Racer r, Transform t, GameDriver.Condition done) {
        float[] m = new float[16];
        t.get(m);
        // Placed again every 30 ms for up to 5 s, because the game's thread keeps moving the
        // racer. Clearing the velocity stops it drifting off the spot.
        for (long end = System.currentTimeMillis() + 5000; !done.holds(); GameDriver.sleep(30)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("racer not taken at " + m[3] + ", " + m[11]);
            }
            r.velocity.clear();
            // Matrix entries 3 and 11 are the x and z translation, turned into 16.16. Example: 1.5
            // becomes 98304.
            r.position.x = (int)(m[3] * 65536);
            r.position.z = (int)(m[11] * 65536);
        }
    }

    /** Puts the racer on each of its checkpoints in turn. */
    static void finish(Racer r) {
        // nextCheckpoint is -1 once the last checkpoint is done. Each pass waits for the count to
        // rise.
        while (r.nextCheckpoint >= 0) {
            int count = r.checkpointCount;
            put(r, checkpoint(r.nextCheckpoint).transform, () -> r.checkpointCount > count);
        }
    }

    /** Selects up to the won menu; the unlock screens' messages. */
    static String toWonMenu() {
        String shown = "";
        // Selects through the unlock screens until the won menu (21), joining their messages with
        // "|".
        while (screen() != 21) {
            press(FIRE);
            shown += field(GameScreen.instance, "message") + "|";
        }
        return shown;
    }

    /** The results list (screens 19, 23): place, name, time. */
    static String[][] results() {
        // resultsList is a static field of GameScreen.
        return (String[][])field(field(GameScreen.class, "resultsList"), "cells");
    }

    /** The race's message. */
    static String message(RaceScene r) {
        return String.join(" ", r.messageLines);
    }

    /** The colour of a pixel of the phone's screen. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return ((BufferedImage)screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** A private field (of an object, or static of a class): what a widget shows. */
    static Object field(Object o, String name) {
        try {
            // A Class stands for a static field, read with a null object.
            java.lang.reflect.Field f = (o instanceof Class ? (Class<?>)o : o.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
