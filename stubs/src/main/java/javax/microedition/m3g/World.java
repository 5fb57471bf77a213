// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

// Only what Loader gives back: one Mesh, found through find(int). (The specification's Group between is left out.)
public class World extends Node {
    private final Node child;

    World(Node child) {
        this.child = child;
    }

    public Object3D find(int userID) {
        Object3D o = super.find(userID);
        return o != null ? o : child.find(userID);
    }
}
