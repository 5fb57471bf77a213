// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int SPECULAR = 8192;

    /**
     * Target is not checked; JSR-184 throws on an invalid target.
     */
    public void setColor(int target, int argb) {
    }
}
