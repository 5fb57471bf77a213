/*
 * 16.16 fixed-point 3D vectors, mostly handed out from a static pool of 64. obtainAt reuses or
 * creates the next slot. beginScope saves the pool mark and endScope restores it, releasing every
 * vector obtained in between at once. Scopes must pair up and nest at most eight deep. Vectors
 * made with new, as in Marker and Waypoint, sit outside the pool.
 */
import javax.microedition.m3g.Transform;

public final class Vector3Fixed {
    private static Vector3Fixed[] pool = new Vector3Fixed[64];
    private static int used;
    private static int[] scopes = new int[8];
    private static int depth;
    private static float[] point = new float[4];
    public int x;
    public int y;
    public int z;

    public static final void beginScope() {
        scopes[depth++] = used;
    }

    public static final void endScope() {
        // Vectors obtained since the matching beginScope will be handed out and overwritten again,
        // so references to them must not outlive the scope.
        used = scopes[--depth];
    }

    public static final Vector3Fixed obtain() {
        return obtainAt(0, 0, 0);
    }

    public static final Vector3Fixed obtainAt(int x, int y, int z) {
        Vector3Fixed v = pool[used];
        if (v == null) {
            v = pool[used] = new Vector3Fixed();
        }
        used++;
        v.x = x;
        v.y = y;
        v.z = z;
        return v;
    }

    public final void transform(Transform t) {
        // Converts to floats for M3G with w = 1, so the translation applies, then converts back to
        // 16.16.
        point[0] = x / 65536.0f;
        point[1] = y / 65536.0f;
        point[2] = z / 65536.0f;
        point[3] = 1.0f;
        t.transform(point);
        x = (int) (point[0] * 65536.0f);
        y = (int) (point[1] * 65536.0f);
        z = (int) (point[2] * 65536.0f);
    }

    public final Vector3Fixed copy() {
        return obtainAt(x, y, z);
    }

    public final Vector3Fixed scale(int f) {
        // f is 16.16, so 32768 halves. The long product keeps the intermediate from overflowing
        // int.
        x = (int) ((long) x * f >> 16);
        y = (int) ((long) y * f >> 16);
        z = (int) ((long) z * f >> 16);
        return this;
    }

    public final int length() {
        // The squares are 32.32; shifting by 16 gives 16.16 for sqrt. For example, (3.0, 4.0, 0)
        // gives 25.0, then 5.0.
        return FixedMath.sqrt(((long) x * x + (long) y * y + (long) z * z) >> 16);
    }

    public final void clear() {
        x = 0;
        y = 0;
        z = 0;
    }
}
