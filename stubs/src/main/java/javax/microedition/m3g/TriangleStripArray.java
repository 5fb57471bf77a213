// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    /**
     * Nothing is checked or kept; JSR-184 throws on null or strips under 3 long.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }
}
