// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;

    /**
     * Unknown modes pass; JSR-184 throws IllegalArgumentException.
     */
    public void setCulling(int mode) {
    }

    public void setShading(int mode) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }

    public void setLocalCameraLightingEnable(boolean enable) {
    }

    public void setTwoSidedLightingEnable(boolean enable) {
    }
}
