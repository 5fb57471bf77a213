/*
 * Fixed-point helpers. sin and cos take a 16.16 angle and return a 16.16 result by way of double.
 * atan2 turns a vector into a 16.16 angle, and sqrt roots a 16.16 value. The Transform helpers
 * hand a float matrix, or another transform, to M3G's set.
 */
import javax.microedition.m3g.Transform;

public final class FixedMath {
    public static final int sin(int a) {
        return (int) (Math.sin(a / 65536.0) * 65536.0);
    }

    public static final int cos(int a) {
        return (int) (Math.cos(a / 65536.0) * 65536.0);
    }

    /**
     * Angle of (x, y) in 16.16 radians, -pi to pi.
     */
    public static final int atan2(int y, int x) {
        double ax = Math.abs((double) x);
        double ay = Math.abs((double) y);
        if (ax == 0.0 && ay == 0.0) {
            return 0;
        }
        double t = ax > ay ? ay / ax : ax / ay;
        // Approximates atan(t) for t in 0..1; at t = 1 the 0.273 term drops out, leaving pi/4.
        double a = t * (0.7853981634 + 0.273 * (1.0 - t));
        if (ay > ax) {
            a = 1.5707963268 - a;
        }
        if (x < 0) {
            a = 3.1415926536 - a;
        }
        return (int) ((y < 0 ? -a : a) * 65536.0);
    }

    /**
     * Square root of a 16.16 value.
     */
    public static final int sqrt(long v) {
        // A 16.16 value v = r * 65536 has root sqrt(r) * 256, so another factor of 256 gives
        // 16.16. For example, 4.0 (262144) gives 512 * 256 = 131072, which is 2.0.
        return (int) (Math.sqrt((double) v) * 256.0);
    }

    public static final void setMatrix(Transform t, float[] m) {
        t.set(m);
    }

    public static final void copy(Transform to, Transform from) {
        to.set(from);
    }
}
