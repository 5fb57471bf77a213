// Stand-in for JSR-184 (javax.microedition.m3g), which no registry serves: a renderer is not rebuilt; it draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;

// A missing resource throws IOException as the real Loader does; a present one (the .m3g files are blank placeholders)
// gives a World holding one Mesh with one Appearance and user ID 18, the ID by which RaceScene finds its arrow Mesh.
public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null && MIDletBridge.getCurrentMIDlet() != null) {
            // MicroEmulator loads the MIDlet jar, where the .m3g files are, with its own class loader
            in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        // Closed unread; JSR-184 would parse the data and throw IOException on bad content.
        in.close();
        Mesh mesh = new Mesh(new Appearance());
        mesh.userID = 18;
        return new Object3D[] { new World(mesh) };
    }
}
