import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The widget rules the menu jobs rest on, in one start of the game. */
public class WidgetRulesTest extends MenuSteps {
    /** The selection wraps at both ends and follows 2 and 8 too; '5' selects; a menu opens on its first row. */
    @Test
    public void selectionAndHints() {
        mainMenu();
        // UP on row 0 wraps to the last row, exit; DOWN then wraps back to row 0.
        press(UP);
        assertEquals(s(53), hint());
        press(DOWN);
        assertEquals(s(47), hint());
        // Three presses of 8 from row 0 reach row 3, which opens options, as DOWN three times does
        // in keysWaitForTheSlideIn.
        press('8', 3);
        assertEquals(s(51), hint());
        press('2');
        assertEquals(s(49), hint());
        press('8');
        press('5');
        waitScreen(9);
        assertEquals(s(50), hint());
    }

    /** Left and right (4 and 6) step the selected row's toggle only and write its byte; on/off wraps, a list stops at its ends. */
    @Test
    public void togglesWriteTheirByte() {
        mainMenu();
        open(3, 9);
        open(2, 10);
        byte map = saveData[5], traffic = saveData[7];
        // 1 - map flips 0 and 1, so the test takes map to be 0 or 1.
        press('6');
        assertEquals(1 - map, saveData[5]);
        assertEquals(traffic, saveData[7]);
        press('6');
        assertEquals(map, saveData[5]);
        press(LEFT);
        assertEquals(1 - map, saveData[5]);
        press(BACK);
        waitScreen(9);
        press(BACK);
        waitScreen(3);
        open(0, 4);
        press(FIRE); // the mode row's toggle steps on select too
        assertEquals(4, saveData[12]);
        press(LEFT);
        press(DOWN);
        press(LEFT);
        assertEquals(0, saveData[12]);
        press(RIGHT, 4);
        assertEquals(3, saveData[12]);
    }

    /** The name field: right adds an A, up and down turn the last letter, left and '*' delete, 8 letters; back keeps the name. */
    @Test
    public void nameEntry() {
        mainMenu();
        String name = GameScreen.playerName;
        open(3, 9);
        open(3, 2);
        StatsPanel field = (StatsPanel)((FramedWidget)item(56)).child;
        assertEquals(name, field.getPlayerName());
        press(STAR);
        press(LEFT);
        press(RIGHT);
        press(DOWN);
        // STAR and LEFT delete two letters, RIGHT adds an A, DOWN turns that A back to 9.
        assertEquals(name.substring(0, name.length() - 2) + "9", field.getPlayerName());
        press(UP, 2);
        // Only three A's fit: with a 6-letter name, 4 kept + B + AAA = 8.
        press(RIGHT, 8);
        assertEquals(8, field.count);
        assertEquals(name.substring(0, name.length() - 2) + "BAAA", field.getPlayerName());
        press(LEFT, 8);
        press(UP);
        assertEquals("A", field.getPlayerName());
        press(BACK);
        waitScreen(9);
        assertEquals(name, GameScreen.playerName);
    }

    /** No key is taken while the items of a screen slide in. */
    @Test
    public void keysWaitForTheSlideIn() {
        mainMenu();
        press(DOWN, 3);
        BaseCanvas canvas = GameDriver.canvas();
        // Raw key calls and a loop that waits only for the screen switch make DOWN land mid-slide.
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (screen().screenId != 9 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        canvas.keyPressed(DOWN);
        canvas.keyReleased(DOWN);
        assertTrue("options still sliding in", item(26).shown < 4096);
        settle();
        // The DOWN pressed during the slide was dropped, not queued for later.
        assertEquals("options on their first row", s(50), hint());
    }

    /** A yes/no dialog takes the keys: the menu under it keeps its row, left and right (4, 6) choose, back answers no. */
    @Test
    public void dialogTakesTheKeys() {
        mainMenu();
        press(UP);
        press(FIRE);
        GameDriver.waitFor("exit dialog", () -> screen().dialog != null, 5000);
        DirectionalHintPanel dialog = screen().dialog;
        assertEquals("no first", 1, dialog.selected);
        press(DOWN, 2);
        press(LEFT);
        assertEquals(0, dialog.selected);
        press('6');
        assertEquals(1, dialog.selected);
        press('4');
        assertEquals(0, dialog.selected);
        press(BACK);
        waitScreen(3);
        assertNull(screen().dialog);
        assertFalse(GameDriver.destroyed());
        assertEquals("the menu kept its row", s(53), hint());
    }

    /** A row without a label paints as its bare frame. */
    @Test
    public void rowWithoutLabelPaints() {
        mainMenu();
        // Passes when painting throws nothing.
        new MenuItem(null, 0, 0, 0).paint(Image.createImage(40, 30).getGraphics());
    }
}
