// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    /**
     * Ignored unchecked; JSR-184 throws for a fovy outside 0 to 180.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
