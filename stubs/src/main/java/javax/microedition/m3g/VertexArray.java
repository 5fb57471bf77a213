// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    /**
     * No range check; JSR-184 limits components to 2 to 4 and size to 1 or 2.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }
}
