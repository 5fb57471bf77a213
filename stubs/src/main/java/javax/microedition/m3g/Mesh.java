// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final Appearance appearance;

    Mesh(Appearance appearance) {
        this.appearance = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearance;
    }
}
