// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int OMNI = 130;

    /**
     * Any mode passes; JSR-184 throws IllegalArgumentException on an unknown one.
     */
    public void setMode(int mode) {
    }

    public void setColor(int rgb) {
    }

    public void setIntensity(float intensity) {
    }
}
