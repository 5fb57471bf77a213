/*
 * Reads one node from a stream: x and z as ints, then a byte count and that many short indexes
 * into all. all must already hold every waypoint when load runs, so the links resolve.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Waypoint {
    public int index;
    public Vector3Fixed position = new Vector3Fixed();
    public Waypoint[] links;

    public Waypoint(int index) {
        this.index = index;
    }

    public final void load(DataInputStream in, Waypoint[] all) throws IOException {
        position.x = in.readInt();
        position.z = in.readInt();
        // The count is a signed byte; y is never read and stays 0.
        links = new Waypoint[in.readByte()];
        for (int i = 0; i < links.length; i++) {
            links[i] = all[in.readShort()];
        }
    }
}
