// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    Object3D() {
    }

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
