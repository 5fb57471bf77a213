// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    /**
     * Nothing is checked or kept; JSR-184 throws on a null image.
     */
    public Image2D(int format, Object image) {
    }
}
