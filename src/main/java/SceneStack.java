import java.util.Vector;

/** The screens, bottom (index 0) to top; each frame updates and paints them all in that order. */
public final class SceneStack {
    public static Vector stack = new Vector();

    public static final boolean isTop(BaseCanvas screen) {
        return !stack.isEmpty() && stack.lastElement() == screen;
    }

    /** Drops every screen under the top one (frees memory before a long load). */
    public static final void clear() {
        while (stack.size() > 1) {
            stack.removeElementAt(0);
        }
    }
}
