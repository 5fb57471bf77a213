import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, in one start of the game (the first one first: the title shows once). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends MenuSteps {
    /** Title, first-run name entry (select key only for a name, back keeps the old one), main menu with the sound question. */
    @Test
    public void job1TitleNameEntrySoundQuestion() {
        // Depends on the name order: job1 sorts first, so only it sees the first run and its
        // title.
        assertTrue(GameDriver.title().firstRun);
        // '#' before the sound question is answered must leave the sound byte at 0.
        press(POUND);
        assertEquals("no music toggle before the sound question", 0, saveData[1]);
        press(FIRE);
        waitScreen(2);
        assertEquals(s(12), ((StatsPanel)((FramedWidget)item(56)).child).getPlayerName());
        assertNotNull("OK shows", item(1));
        // Six LEFT presses empty the default name, and the OK soft key (item 1) goes away with it.
        press(LEFT, 6);
        assertNull("no OK for an empty name", item(1));
        // The select key on an empty name is ignored: name entry stays on screen 2.
        press(FIRE);
        assertEquals(2, screen().screenId);
        // RIGHT adds a letter (job3 shows it is "A"), so OK comes back.
        press(RIGHT);
        assertNotNull(item(1));
        // Back leaves name entry with the old name s(12), and the sound question follows on screen
        // 3.
        press(BACK);
        GameDriver.waitFor("sound question", () -> screen().screenId == 3 && screen().dialog != null, 5000);
        assertEquals("back keeps the old name", s(12), GameScreen.playerName);
        // LEFT moves to "yes". Answering it stores 1 in saveData[1] and starts the menu music.
        press(LEFT); // yes
        press(FIRE);
        assertNull(screen().dialog);
        assertEquals(1, saveData[1]);
        assertNotNull("menu music", LoadingScreen.midiPlayer);
    }

    /** Up and down move the selection and its hint; each item opens its screen, back returns; exit asks, no keeps the game. */
    @Test
    public void job2MainMenu() {
        mainMenu();
        // Seven hints for seven rows but only six screens, because the last row (exit) opens a
        // dialog. DOWN from the first row on each pass works only because back returns with the
        // selection on the top row.
        int[] hints = {47, 48, 49, 51, 60, 52, 53}, screens = {4, 5, 6, 9, 14, 11};
        for (int row = 0; row < screens.length; row++) {
            press(DOWN, row);
            assertEquals(s(hints[row]), hint());
            press(FIRE);
            waitScreen(screens[row]);
            press(BACK);
            waitScreen(3);
        }
        // UP from the top row wraps to the last row, exit.
        press(UP);
        assertEquals(s(hints[6]), hint());
        press(FIRE);
        GameDriver.waitFor("exit dialog", () -> screen().dialog != null, 5000);
        assertTrue(screen().dialog.modal);
        // "No" is the default answer, so the select key keeps the MIDlet running.
        press(FIRE); // "no" is chosen first
        waitScreen(3);
        assertNull(screen().dialog);
        assertFalse(GameDriver.destroyed());
    }

    /** Sound on/off with the music, the three settings kept in saveData and saved, a new player name. */
    @Test
    public void job3Options() throws Exception {
        mainMenu();
        open(3, 9);
        press(DOWN);
        assertEquals(s(57), hint());
        // Each RIGHT flips the sound byte. The music player exists exactly when sound has just
        // been turned on.
        for (int i = 0; i < 2; i++) {
            int sound = saveData[1];
            press(RIGHT);
            assertEquals(1 - sound, saveData[1]);
            assertEquals("the music follows", sound == 0, LoadingScreen.midiPlayer != null);
        }
        // The three settings sit in every second byte, 5, 7 and 9, with hints 64, 66 and 68.
        open(1, 10);
        byte[] was = {saveData[5], saveData[7], saveData[9]};
        for (int row = 0; row < 3; row++) {
            assertEquals(s(64 + 2 * row), hint());
            press(RIGHT);
            press(DOWN);
        }
        // Leaving settings saves them: record 1 of "mmopt" must hold the same bytes at the same
        // offsets.
        press(BACK);
        waitScreen(9);
        RecordStore store = RecordStore.openRecordStore("mmopt", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        for (int i = 0; i < 3; i++) {
            assertEquals(1 - was[i], saveData[5 + 2 * i]);
            assertEquals("saved", saveData[5 + 2 * i], saved[5 + 2 * i]);
        }
        String name = GameScreen.playerName;
        // Options row 2 is name entry: RIGHT appends "A", and the select key keeps the new name.
        open(3, 2);
        press(RIGHT);
        press(FIRE);
        waitScreen(9);
        assertEquals(name + "A", GameScreen.playerName);
    }

    /** Best times in three groups with totals; reset progress asks, then clears progress and times. */
    @Test
    public void job4Records() {
        mainMenu();
        // Best times are in hundredths: 4321 shows as 00:43.21, and an unset time is 30000
        // (05:00.00).
        GameScreen.bestTimes[0] = 4321; // as a won race leaves them
        // Progress to be cleared by the reset below.
        saveData[32] = 1;
        open(3, 9);
        open(0, 7);
        assertEquals(s(54), hint());
        open(0, 8);
        String[][] cells = (String[][])field(item(58), "cells");
        assertArrayEquals(new String[] {"1. " + s(161), "00:43.21"}, cells[0]);
        // The group total is 4321 + 3 × 30000 = 94321, shown as 15:43.21.
        assertArrayEquals(new String[] {s(89), "15:43.21"}, cells[5]);
        press(RIGHT);
        assertEquals("1. " + s(169), cells[0][0]);
        // No time set in this group: 4 × 05:00.00 = 20:00.00.
        assertArrayEquals(new String[] {s(90), "20:00.00"}, cells[5]);
        press(RIGHT);
        assertEquals(s(89), cells[0][0]);
        assertEquals(s(90), cells[1][0]);
        // The last page lists the group totals: 15:43.21 + 20:00.00 = 35:43.21.
        assertArrayEquals(new String[] {s(91), "35:43.21"}, cells[3]);
        press(BACK);
        waitScreen(7);
        press(DOWN);
        assertEquals(s(55), hint());
        press(FIRE);
        GameDriver.waitFor("confirm dialog", () -> screen().dialog != null, 5000);
        // The dialog is open and nothing is cleared until "yes".
        assertEquals("asks first", 4321, GameScreen.bestTimes[0]);
        press(LEFT); // yes
        press(FIRE);
        waitScreen(7);
        assertNull(screen().dialog);
        // The reset puts each best time back to 30000 and clears the progress byte.
        assertEquals(30000, GameScreen.bestTimes[0]);
        assertEquals(0, saveData[32]);
    }

    /** How to play, controls (the chosen key's label in the bottom panel), about with the MIDlet version. */
    @Test
    public void job5HelpAndAbout() {
        mainMenu();
        open(5, 11);
        assertEquals(s(69), hint());
        open(0, 12);
        assertEquals(s(213) + "\n\n\n", text(item(52)));
        press(BACK);
        waitScreen(11);
        open(1, 13);
        MenuComponent label = screen().bottomPanel;
        assertEquals(s(95), text(label));
        press(RIGHT);
        assertEquals(s(96), text(label));
        // A digit key picks that key on the controls screen directly.
        press('7');
        assertEquals(s(102), text(label));
        press(DOWN);
        assertEquals(s(103), text(label));
        press(BACK);
        waitScreen(11);
        press(BACK);
        waitScreen(3);
        open(4, 14);
        // The version comes from the jar's manifest; a test starts MMApp by class name, where it answers null.
        assertEquals(s(214) + "1.0.0" + s(215) + "\n\n\n", text(item(53)));
    }

    /** Race type 0: mode, levels (locked ones marked and refused), briefing; type 1: best times, car, colour, locked car. */
    @Test
    public void job6ChooseRace() {
        mainMenu();
        open(0, 4);
        assertEquals(0, saveData[12]);
        assertEquals(s(129), text(item(45)));
        // The selected index steps by 4 per mode and by 1 per level (mode 0 level 1 is 1 below).
        press(RIGHT); // street duels, all locked
        assertEquals(4, saveData[12]);
        assertEquals(s(133), text(item(45)));
        assertNull("no select key for a locked level", item(3));
        press(FIRE); // refused
        assertEquals(4, screen().screenId);
        assertEquals(4, saveData[12]);
        press(LEFT);
        press(DOWN);
        press(RIGHT);
        assertEquals(1, saveData[12]);
        assertEquals(s(118), text(((Layout)((FramedWidget)item(44)).child).cells[1][1]));
        // Level 1 is locked (its cell shows s(118)), so the select key stays on screen 4. Level 0
        // then opens the briefing, screen 15.
        press(FIRE);
        assertEquals(4, screen().screenId);
        press(LEFT);
        press(FIRE);
        waitScreen(15);
        press(BACK);
        waitScreen(4);
        press(BACK);
        waitScreen(3);

        // These are set between screens and picked up when race type 1 opens.
        saveData[40] = 1; // circuit race level 2 unlocked, with a best time
        GameScreen.bestTimes[1] = 12345;
        saveData[24] = 1; // paint colour 2 found
        open(1, 5);
        // Race type 1 opens on the unlocked level, index 9, whose best time 12345 shows as
        // 02:03.45.
        assertEquals(9, saveData[12]);
        assertTrue(text(item(45)).contains("02:03.45"));
        open(1, 17);
        assertEquals(0, saveData[13]);
        // Only colour 2 is found, so the colour row jumps straight to it.
        press(DOWN, 2);
        assertEquals("the found colour only", 2, saveData[14]);
        press(RIGHT);
        assertEquals(1, saveData[13]);
        // The stat bars move toward the car's stats over several frames.
        GameDriver.waitFor("stat bars", () -> java.util.Arrays.equals(screen().displayBars, GameScreen.carStats[1]), 5000);
        press(RIGHT);
        assertEquals(2, saveData[13]);
        assertNull("locked car", item(3));
        press(FIRE);
        assertEquals(17, screen().screenId);
        // Back to car 0, which is unlocked and gets the select key again.
        press(LEFT, 2);
        assertNotNull(item(3));
    }

    /** '#' toggles the music on the main menu and every screen it opens; the sound option shows it. */
    @Test
    public void job7PoundTogglesMusic() {
        mainMenu();
        int[] screens = {4, 5, 6, 9, 14, 11};
        for (int row = 0; row < screens.length; row++) {
            pound();
            open(row, screens[row]);
            pound();
            // On options (screen 9) the sound toggle must follow a '#' pressed there.
            if (screens[row] == 9) {
                assertEquals(saveData[1], ((ToggleItem)((ButtonGroup)item(26)).cells[1][0]).selected);
            }
            press(BACK);
            waitScreen(3);
        }
    }

    /**
     * '#' flips the sound byte; the music player exists exactly when sound is now on.
     */
    private static void pound() {
        int sound = saveData[1];
        press(POUND);
        assertEquals(1 - sound, saveData[1]);
        assertEquals(sound == 0, LoadingScreen.midiPlayer != null);
    }
}
