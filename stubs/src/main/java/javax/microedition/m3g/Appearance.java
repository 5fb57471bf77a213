// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }

    public void setMaterial(Material material) {
    }
}
