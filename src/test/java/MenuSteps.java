import static org.junit.Assert.*;

/** Steps shared by the menu tests (they extend it): keys, the main menu reached as a user does, what a widget shows. */
public class MenuSteps {
    static final int LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, UP = GameDriver.UP, DOWN = GameDriver.DOWN,
        FIRE = GameDriver.FIRE, BACK = GameDriver.SOFT_RIGHT, STAR = GameDriver.STAR, POUND = GameDriver.POUND;
    /**
     * Refers to the array GameScreen.saveData held when this class loaded, so reads see the game's
     * writes to that array.
     */
    static final byte[] saveData = GameScreen.saveData;

    /** GameDriver.press, then two more frames (one may be slow: the music starts in it) and the menus at rest. */
    static void press(int key) {
        GameDriver.press(key);
        settle();
    }

    static void settle() {
        // Each frame adds 3 to the angle, so a rise of more than 5 means at least two frames have
        // passed.
        float angle = screen().rotationAngle; // each frame turns it by 3
        GameDriver.waitFor("two frames", () -> screen().rotationAngle - angle > 5, 10000);
        GameDriver.waitFor("menus at rest", GameDriver::ready, 10000);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static String s(int id) {
        return LoadingScreen.getString(id);
    }

    static MenuComponent item(int id) {
        return screen().findItem((byte)id);
    }

    static GameScreen screen() {
        return GameScreen.instance;
    }

    static void waitScreen(int id) {
        GameDriver.waitFor("screen " + id, () -> screen() != null && screen().screenId == id && GameDriver.ready(), 10000);
    }

    /** The main menu, from the game's start (first run: default name, "no" to the sound question) or by backing out. */
    static GameScreen mainMenu() {
        // With no screen or the title (screen 1) showing, start from the title the way a first run
        // does.
        if (screen() == null || screen().screenId == 1) {
            GameDriver.title();
            GameDriver.press(GameDriver.FIRE);
            waitScreen(2);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor("sound question", () -> screen().screenId == 3 && screen().dialog != null, 10000);
            GameDriver.press(GameDriver.FIRE);
        }
        // The right soft key up to five times backs out of nested screens and dialogs until the
        // main menu shows with no dialog.
        for (int i = 0; i < 5 && (screen().screenId != 3 || screen().dialog != null); i++) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
        waitScreen(3);
        assertNull(screen().dialog);
        // The menu has seven rows, so seven DOWN presses at most reach the row with hint s(47),
        // the first.
        for (int i = 0; i < 7 && !s(47).equals(hint()); i++) {
            press(DOWN); // the first row
        }
        return screen();
    }

    /** Moves the selection of the screen's menu down to row, selects it and waits for screen id. */
    static void open(int row, int id) {
        press(DOWN, row);
        press(FIRE);
        waitScreen(id);
    }

    /** A private field of a widget: the text a TextWrapper shows, the cells of a ListView. */
    static Object field(Object widget, String name) {
        try {
            java.lang.reflect.Field f = widget.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(widget);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String text(MenuComponent c) {
        // A FramedWidget shows its child's text.
        return (String)field(c instanceof FramedWidget ? ((FramedWidget)c).child : c, "text");
    }

    /** The hint the top panel shows. */
    static String hint() {
        return text(screen().topPanel);
    }
}
