import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that every screen stands on: screen size, the game's key
 * numbers, one frame (update, then paint of the whole screen stack).
 */
public abstract class BaseCanvas extends Canvas {
    public static int canvasWidth;
    public static int canvasHeight;

    // bit per game key: held now, pressed since the last frame, pressed in this frame
    private static int keysHeld;
    private static int keysPending;
    private static int keysPressed;

    public BaseCanvas() {
        setFullScreenMode(true);
        if (canvasWidth == 0) {
            canvasWidth = getWidth();
            canvasHeight = getHeight();
        }
    }

    /** Maps a phone key code to the game's key number, or -1. */
    public final int toGameKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return keyCode - KEY_NUM0;
        if (keyCode == KEY_POUND) return 10;
        if (keyCode == KEY_STAR) return 11;
        if (keyCode == -6) return 12;
        if (keyCode == -7) return 13;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) { }
        switch (action) {
            case LEFT: return 16;
            case RIGHT: return 17;
            case UP: return 18;
            case DOWN: return 19;
            case FIRE: return 20;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int key = toGameKey(keyCode);
        if (key >= 0) {
            keysHeld |= 1 << key;
            keysPending |= 1 << key;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = toGameKey(keyCode);
        if (key >= 0) keysHeld &= ~(1 << key);
    }

    /** Starts a frame: the presses since the last frame become this frame's. */
    public static final void latchKeys() {
        keysPressed = keysPending;
        keysPending = 0;
    }

    public boolean hasKeyPress(int key) {
        return (keysPressed & (1 << key)) != 0;
    }

    public boolean hasKeyDown(int key) {
        return ((keysHeld | keysPressed) & (1 << key)) != 0;
    }

    public boolean isKeyPressed(int key) {
        return hasKeyDown(key);
    }

    public boolean isKeyHeld(int key) {
        return hasKeyPress(key);
    }

    /** Takes the screen off the screen stack. */
    public void release() {
        SceneStack.stack.removeElement(this);
    }

    /** One frame of this screen alone. */
    public final void tick() {
        latchKeys();
        update();
        repaint();
        serviceRepaints();
    }

    public abstract void update();

    public abstract void paintContent(Graphics g);

    public abstract void paintFrame(Graphics g);

    /** The base screen draws no overlay of its own. */
    public void drawBaseOverlay(Graphics g) {
    }

    /** Paints the menu background (image 23), tiled over the screen. */
    public void paintBackground(Graphics g) {
        Image back = LoadingScreen.getImage(23);
        for (int y = 0; y < canvasHeight; y += back.getHeight()) {
            for (int x = 0; x < canvasWidth; x += back.getWidth()) {
                g.drawImage(back, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Paints every screen of the stack bottom to top, or this one alone while the stack is empty. */
    protected final void paint(Graphics g) {
        if (SceneStack.stack.isEmpty()) {
            paintContent(g);
            paintFrame(g);
            return;
        }
        for (int i = 0; i < SceneStack.stack.size(); i++) {
            BaseCanvas screen = (BaseCanvas)SceneStack.stack.elementAt(i);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            screen.paintContent(g);
            screen.paintFrame(g);
        }
    }

    protected void hideNotify() {
        MMApp.suspend();
    }
}
