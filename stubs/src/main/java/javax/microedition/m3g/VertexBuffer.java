// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    /**
     * Kept nowhere; JSR-184 stores the array for rendering and getPositions.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public void setDefaultColor(int argb) {
    }
}
