/*
 * Keeps a position and a transform. The constructor ignores its scene, and setState stores only
 * the shown flag.
 */
import javax.microedition.m3g.Transform;

public final class Marker {
    public Vector3Fixed position = new Vector3Fixed();
    public Transform transform = new Transform();
    public boolean enabled;
    public boolean visible;

    public Marker(RaceScene scene) {
    }

    public final void setState(int state, boolean shown) {
        visible = shown;
    }
}
