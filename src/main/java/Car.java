import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.m3g.Transform;

/**
 * A checkpoint of the town: x, z (16.16) and its angle about y in degrees.
 */
public final class Car {
    public Transform transform = new Transform();
    public int state;
    public Object marker;
    public boolean enabled;
    public boolean visible;

    public final void load(DataInputStream in) throws IOException {
        transform.postTranslate(in.readInt() / 65536.0f, 0.0f, in.readInt() / 65536.0f);
        transform.postRotate(in.readShort(), 0.0f, 1.0f, 0.0f);
    }
}
