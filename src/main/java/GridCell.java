/*
 * Reads one town-grid cell from a stream in a fixed order: a short count and that many short
 * waypoint ids, then a short object count and the objects. Each prop adds a transform to
 * RaceScene.signPositions and its 16.16 position to treePositions. Each pickup adds its colour to
 * pickupIds and a transform to the caller's vector.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.Transform;

/**
 * A cell of the town grid: the waypoints in it, then its objects (kind -1 a prop with its angle, else a pickup of that colour).
 */
public final class GridCell {
    public int waypointCount;
    public int[] waypointIds;

    public final void load(DataInputStream in, Vector pickups) throws IOException {
        waypointCount = in.readShort();
        waypointIds = new int[waypointCount];
        for (int i = 0; i < waypointCount; i++) {
            waypointIds[i] = in.readShort();
        }
        for (int n = in.readShort(); n > 0; n--) {
            int kind = in.readByte();
            Vector3Fixed v = new Vector3Fixed();
            v.x = in.readInt();
            v.z = in.readInt();
            Transform t = new Transform();
            // Only props carry the trailing short angle, so the record length depends on kind.
            if (kind < 0) {
                t.postTranslate(v.x / 65536.0f, 0.0f, v.z / 65536.0f);
                t.postRotate(in.readShort(), 0.0f, 1.0f, 0.0f);
                RaceScene.signPositions.addElement(t);
                RaceScene.treePositions.addElement(v);
            } else {
                // Pickups sit 1.5 units up; 65536 is 1.0 in 16.16.
                t.postTranslate(v.x / 65536.0f, 1.5f, v.z / 65536.0f);
                RaceScene.pickupIds.addElement(new Integer(kind));
                pickups.addElement(t);
            }
        }
    }

    public static final void getPickupTransform(int i, Transform out) {
        out.set((Transform) RaceScene.pickupTransforms.elementAt(i));
    }
}
