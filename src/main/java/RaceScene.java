/*
 * Runs one race on the M3G 3D API. Track data (grid cells, waypoints, checkpoints, wall segments)
 * is loaded and turned into shared meshes once. startRace then runs on the thread loadScene starts
 * and builds cameras, lights, racers and checkpoint roles for the selection in
 * GameScreen.saveData[12], but update and paintContent do nothing until startScene sets running.
 * Each update waits for a 50 ms frame, steps racer physics twice, resolves collisions, recomputes
 * view-cone visibility, spawns traffic, advances the timers and mode state machine, then reads
 * input. paintContent draws the sky strip, the 3D scene from the player's camera, the guidance
 * arrow, then the HUD, minimap and messages.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class RaceScene extends BaseCanvas implements Runnable {
    /**
     * Wall segments as four shorts each (x1, z1, x2, z2) in whole world units, so wall k starts at
     * index 4k. loadTrackData reads 696 values, giving 174 walls. buildMeshes, renderWalls,
     * collideWithWalls and updateCameraAndVisibility all index this same array, and the first four
     * walls are treated as arc walls throughout.
     */
    public static short[] wallSegments;
    /**
     * The next update runs a garbage collection, sleeps 500 ms and clears this flag before its
     * running check, so the pause happens even while the race is paused.
     */
    public static boolean pauseRequested = false;
    private Graphics3D graphics3D;
    /**
     * Degrees added on every update (about 9 each time) and used to spin pickups and checkpoint
     * models in paintContent. The value keeps growing and is never wrapped.
     */
    public float spinAngle;
    /**
     * Moved on each update while mode is 4, and rendered with the gurney world only in that mode.
     */
    public Transform gurneyTransform = new Transform();
    /**
     * Lowered by 16052 on each mode-4 update and scaled by 3276/65536 to give the vertical step of
     * gurneyTransform.
     */
    public float bobPhase;
    /**
     * Visibility for each entry of treePositions, allocated on the first visibility pass and
     * reused afterwards. paintContent reads it while walking signPositions.
     */
    public static boolean[] treeVisible;
    /**
     * Visibility for each entry of pickupIds, allocated on the first visibility pass. An entry
     * stays false once its colour is saved or found.
     */
    public static boolean[] pickupVisible;
    public static Vector treePositions = new Vector();
    public static Vector signPositions = new Vector();
    /**
     * Integer colour ids. Entry i pairs with pickup transform i from GridCell.getPickupTransform
     * and with the saved flag at saveData[22 + id].
     */
    public static Vector pickupIds = new Vector();
    private Light sunLight;
    public static VertexBuffer markerVertices;
    public static IndexBuffer markerIndices;
    /**
     * Sixteen shared wall strips built by buildMeshes. Slots 0 to 13 are house walls whose mesh
     * width and texture repeats grow with the slot number, and slots 14 and 15 are the two halves
     * of the arc texture. segmentIndices holds the matching strip for each slot.
     */
    public static VertexBuffer[] segmentVertices;
    public static IndexBuffer[] segmentIndices;
    public static VertexBuffer arrowVertices;
    public static VertexBuffer triangleVertices;
    public static VertexBuffer finishVertices;
    /**
     * One transform per wall, mapping its slot's mesh onto the wall's start point, direction,
     * length and height.
     */
    public static Transform[] segmentTransforms;
    public static Appearance checkpointAppearance;
    public static Appearance houseAppearance;
    public static Appearance arcAppearance;
    public static Appearance flatAppearance;
    /**
     * Counts completed update calls. It is static and startScene does not reset it.
     */
    public static long frameCounter;
    /**
     * Two homogeneous points: the camera origin in [0..3] and the camera-space point (0, 0, 1) in
     * [4..7], rewritten in world space by updateCameraPoints. Their x and z difference is the
     * horizontal view direction, because an M3G camera looks down its negative z axis.
     */
    public static float[] cameraPoints;
    public static boolean[] segmentVisible;
    /**
     * For each wall, the segmentVertices slot that buildMeshes chose from the wall's length. The
     * first four walls store 14, but renderWalls picks 14 or 15 from the wall index.
     */
    public static short[] segmentTextures;
    /**
     * Indices of walls with an endpoint within 100 units of the camera, rebuilt by each visibility
     * pass. Only the first nearSegmentCount entries are valid, and collideWithWalls tests only
     * those.
     */
    public static short[] nearSegments;
    public static int nearSegmentCount;
    private Background background;
    public Light fillLight;
    public Material material;
    public CompositingMode depthMode;
    public Mesh arrowMesh;
    /**
     * When set, pressing key 10 sets Racer.forceWin, which updateMode counts as a win when a type
     * 0 or 1 race ends.
     */
    public static boolean turboEnabled = false;
    /**
     * String ids for the names of the three rivals placed in race types 2 and 3, indexed by rival
     * number.
     */
    public static int[] rivalNameIds = {
        217, 218, 219, 220
    };
    /**
     * Traffic density. updateTraffic sets it to three times saveData[7]. Within this class only
     * zero versus nonzero is tested, and zero makes updateSpawns hide every traffic racer.
     */
    public int trafficCount = 3;
    /**
     * Image ids for the HUD digit strips. drawHud switches from entry 0 to entry 1 when a type-0
     * race has under 10 seconds left.
     */
    public int[] digitImageIds = new int[2];
    public static RaceScene instance;
    public boolean running;
    /**
     * Column of image 9 used as the race type icon, indexed by raceType.
     */
    public static final int[] hudOffsets = {
        0, 1, 2, 3
    };
    /**
     * Milliseconds counted only while mode is 1 or 2. Racer start and checkpoint times are
     * compared against it.
     */
    public int elapsedTicks;
    /**
     * Milliseconds since startScene, advanced on every update in every mode. The countdown,
     * messages and mode timeouts all compare against it.
     */
    public int raceTime;
    public int lastModeChangeTime;
    public int leaderId;
    /**
     * raceTime at which the current message was accepted. A message shows for 2000 ms from then,
     * and a lower priority number takes precedence (see showMessage).
     */
    public int messageTime;
    public int messagePriority;
    public String[] messageLines;
    /**
     * True while the pre-race overview screen, pushed by update for race types 2 and 3, is
     * showing.
     */
    public boolean overviewActive;
    /**
     * Cleared by startScene and set by the first update, so paintContent skips the 3D scene until
     * one frame has been simulated.
     */
    public boolean sceneReady;
    public Camera mainCamera;
    public Camera rearCamera;
    /**
     * World transform of the view camera. paintContent replaces it every frame from the player
     * racer, and the sky, culling and spawn choice all read it.
     */
    private Transform cameraTransform;
    public Transform scratchTransform;
    /**
     * Scratch arrays for Transform.get, which fills them row major. Indices 3, 7 and 11 are
     * therefore the x, y and z translation.
     */
    private float[] cameraMatrix = new float[16];
    private float[] scratchMatrix = new float[16];
    private float[] billboardMatrix = new float[16];
    public boolean paused;
    /**
     * GameScreen.instance, saved the first time a suspend pushes the pause screen and restored
     * when the race overview closes. startScene clears it.
     */
    public GameScreen savedScene;
    public int speedometerX;
    public int speedometerY;
    public int needleX;
    public int needleY;
    public int needleRadiusX;
    public int needleRadiusY;
    public int hudX;
    public int countdownX;
    public int countdownY;
    public int raceIconX;
    public int raceIconY;
    /**
     * Width of one of the five columns of image 9, and that image's height, both set by layoutHud.
     */
    public int digitWidth;
    public int digitHeight;
    public static Waypoint[] waypoints;
    public static Waypoint[] secondaryWaypoints;
    /**
     * Node positions indexed [0..9][0..3][0..1], filled by loadLevel from (a, b, index) triples.
     * Slots absent from the file stay null.
     */
    public static Vector3Fixed[][][] gridNodes;
    /**
     * Checkpoint objects indexed by the ids in currentTrack.checkpointIds. loadLevel leaves an
     * entry null when its presence flag is false.
     */
    public static Car[] checkpoints;
    public static int[] sequence;
    public boolean cameraFollowsCar = false;
    public TrackDef currentTrack;
    public int trackLength;
    /**
     * Set once the track data and meshes are built, so later startRace calls only reallocate
     * cameraPoints.
     */
    public static boolean resourcesLoaded = false;
    public static GridCell[] gridCells;
    /**
     * Origin of gridCells in 16.16 fixed-point world coordinates. findGridCell subtracts it before
     * dividing positions into cells, with gridWidth cells per row.
     */
    public int gridOriginX;
    public int gridOriginY;
    public int gridWidth;
    /**
     * Race phase. Mode 0 is the countdown until raceTime passes 9000, mode 1 is racing and mode 2
     * means ended. Modes 3 and 4 each hold for 3000 ms, then advance the player's checkpoint and
     * return to 1; mode 4 also moves and draws the gurney model.
     */
    public int mode;
    /**
     * Group 0 of the selection gives types 0 and 1, group 1 gives type 3 and group 2 gives type 2.
     * Type 0 alternates checkpoints and timed pickups, and type 1 adds one rival. Types 2 and 3
     * add three rivals; type 2 enables all checkpoints at once, type 3 one at a time.
     */
    public int raceType;
    /**
     * The racer the HUD and minimap describe; placeRacers points it at the player.
     */
    public Racer focusRacer;
    public Racer playerRacer;
    /**
     * Traffic racers are added first by addTraffic, then the player and rivals, so the player sits
     * after the three traffic racers.
     */
    public Vector racers;
    public Vector markers;
    /**
     * MMApp.getTime values for the current and previous frame. frameDelta is their difference and
     * is at least 50 after syncFrameTime.
     */
    public long lastFrameTime;
    public int frameDelta;
    public static Vector pickupTransforms = new Vector();
    public long previousFrameTime;
    /**
     * Crossing point written by segmentsIntersect when it returns true. It is static and shared,
     * so the next call overwrites it.
     */
    public static int[] intersectResult = new int[2];
    /**
     * raceTime at the previous updateMode call, used to fire the start message when raceTime
     * reaches 10000.
     */
    public long lastStateTime;
    /**
     * Incremented by every findGridCell call; its value modulo 3 picks ahead, left or right.
     */
    public int spawnCounter = 0;

    /**
     * Returns -1, 0 or 1 for the sign of value. The culling and intersection tests only compare
     * which side of a line points fall on, so only the sign matters.
     */
    private static final int sign(int value) {
        if (value < 0) {
            return -1;
        }
        if (value == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Allocates the buffer for the camera reference points.
     */
    private final void allocateCameraPoints() {
        // Eight floats holding two (x, y, z, w) points. updateCameraPoints overwrites them before
        // each use.
        cameraPoints = new float[8];
    }

    /**
     * Builds shared vertex/index buffers and appearances used to render the track.
     */
    private final void buildMeshes() {
        // The walls must already be loaded; startRace calls loadTrackData before this method.
        short[] walls = RaceScene.wallSegments;
        segmentVertices = new VertexBuffer[16];
        segmentIndices = new IndexBuffer[16];
        for (int i = 0; i < segmentVertices.length; i++) {
            // Mesh width in units for slot i: slot 0 is 10, slot 13 is 140, and the two arc slots
            // use 20.
            int dz = (i + 1) * 10;
            if (i > 13) {
                dz = 20;
            }
            // With dz at most 140 this division gives 0, so every house slot ends up with one
            // quad, and the arc slots are then set to two.
            int segments = dz / 10000000;
            if (segments == 0) {
                segments = 1;
            }
            if (i > 13) {
                segments = 2;
            }
            // Two vertices per step along x, one at y 0 and one at y 1; the counter z is written
            // into the x component. One quad therefore gives (0,0,0), (0,1,0), (1,0,0), (1,1,0).
            byte[] positions = new byte[(segments + 1) * 2 * 3];
            int k = 0;
            int z = 0;
            while (k < positions.length) {
                positions[k + 0] = (byte) z;
                positions[k + 1] = 0;
                positions[k + 2] = 0;
                positions[k + 3] = (byte) z;
                positions[k + 4] = (byte) 1;
                positions[k + 5] = 0;
                k += 6;
                z++;
            }
            // One four-index strip per quad, where quad s uses vertices 2s to 2s+3. Two quads give
            // the strips [0,1,2,3] and [2,3,4,5].
            int[] indices = new int[segments << 2];
            int[] lengths = new int[segments];
            for (int s = 0; s < segments; s++) {
                int base = s << 1;
                int idx = s << 2;
                indices[idx + 0] = base + 0;
                indices[idx + 1] = base + 1;
                indices[idx + 2] = base + 2;
                indices[idx + 3] = base + 3;
                lengths[s] = 4;
            }
            // Four texture bytes per vertex pair: u then v for the bottom vertex, then again for
            // the top. v is 2 at the bottom and 0 at the top, which the 0.5 texture scale turns
            // into 1 and 0.
            byte[] uvs = new byte[(segments + 1) << 2];
            for (int offset = 0; offset < uvs.length; offset += 4) {
                // For house slots u is 0 at even pairs and dz at odd pairs. Slot 0 gets u values 0
                // and 10, which the 0.5 scale and repeat wrapping turn into five texture repeats
                // across the mesh.
                if (i < 14) {
                    byte v = (byte) (Math.min(dz, 10000000) * (offset >> 2 & 1));
                    uvs[offset + 0] = v;
                    uvs[offset + 1] = (byte) 2;
                    uvs[offset + 2] = v;
                    uvs[offset + 3] = (byte) 0;
                } else {
                    // For the arc slots, u over pairs 0, 1, 2 is 0, 1, 0, and slot 15 adds one to
                    // give 1, 2, 1. After the 0.5 scale, slot 14 shows the left half of the
                    // texture and slot 15 the right half.
                    byte v = (byte) (offset >> 2 & 1);
                    if (i == 15) {
                        v++;
                    }
                    uvs[offset + 0] = v;
                    uvs[offset + 1] = (byte) 2;
                    uvs[offset + 2] = v;
                    uvs[offset + 3] = (byte) 0;
                }
            }
            VertexArray va = new VertexArray(positions.length / 3, 3, 1);
            va.set(0, positions.length / 3, positions);
            VertexArray ta = new VertexArray(uvs.length / 2, 2, 1);
            ta.set(0, uvs.length / 2, uvs);
            VertexBuffer vb = new VertexBuffer();
            // Positions are scaled by dz in both x and y, so slot 0 is a 10 by 10 quad; the
            // per-wall transform rescales it later.
            vb.setPositions(va, (float) Math.min(dz, 10000000), null);
            vb.setTexCoords(0, ta, 0.5f, null);
            TriangleStripArray tsa = new TriangleStripArray(indices, lengths);
            segmentVertices[i] = vb;
            segmentIndices[i] = tsa;
        }
        // Three small untextured four-vertex shapes in grey, with byte coordinates scaled by 1.0
        // or 0.25.
        arrowVertices = new VertexBuffer();
        byte[] verts1 = new byte[12];
        verts1[5] = 1;
        verts1[6] = 1;
        verts1[9] = 1;
        verts1[11] = 1;
        VertexArray va2 = new VertexArray(verts1.length / 3, 3, 1);
        va2.set(0, verts1.length / 3, verts1);
        arrowVertices.setPositions(va2, 1.0f, null);
        arrowVertices.setDefaultColor(0x808080);
        new TriangleStripArray(0, new int[]{4});
        triangleVertices = new VertexBuffer();
        byte[] verts2 = new byte[12];
        verts2[0] = (byte) -4;
        verts2[3] = (byte) -3;
        verts2[5] = (byte) 3;
        verts2[11] = (byte) 4;
        VertexArray va3 = new VertexArray(verts2.length / 3, 3, 1);
        va3.set(0, verts2.length / 3, verts2);
        triangleVertices.setPositions(va3, 0.25f, null);
        triangleVertices.setDefaultColor(0x808080);
        finishVertices = new VertexBuffer();
        byte[] verts3 = new byte[12];
        verts3[5] = 4;
        verts3[6] = 4;
        verts3[9] = 3;
        verts3[11] = 3;
        VertexArray va4 = new VertexArray(verts3.length / 3, 3, 1);
        va4.set(0, verts3.length / 3, verts3);
        finishVertices.setPositions(va4, 0.25f, null);
        finishVertices.setDefaultColor(0x808080);
        new TriangleStripArray(0, new int[]{4});
        // Checkpoint billboard with four vertices spanning x -4 to 4 and y 0 to 7. Its texcoords
        // are -1 or 0 on each axis, which covers one full repeat of the wrapped texture.
        markerVertices = new VertexBuffer();
        byte[] verts4 = new byte[12];
        verts4[0] = (byte) -4;
        verts4[3] = (byte) -4;
        verts4[4] = (byte) 7;
        verts4[6] = (byte) 4;
        verts4[9] = (byte) 4;
        verts4[10] = (byte) 7;
        VertexArray va5 = new VertexArray(verts4.length / 3, 3, 1);
        va5.set(0, verts4.length / 3, verts4);
        byte[] uvs2 = new byte[8];
        uvs2[0] = (byte) 0;
        uvs2[1] = (byte) 0;
        uvs2[2] = (byte) 0;
        uvs2[3] = (byte) -1;
        uvs2[4] = (byte) -1;
        uvs2[5] = (byte) 0;
        uvs2[6] = (byte) -1;
        uvs2[7] = (byte) -1;
        VertexArray ta5 = new VertexArray(uvs2.length / 2, 2, 1);
        ta5.set(0, uvs2.length / 2, uvs2);
        markerVertices.setPositions(va5, 1.0f, null);
        markerVertices.setTexCoords(0, ta5, 1.0f, null);
        markerVertices.setDefaultColor(0x808080);
        // The single four-index strip the billboard is drawn with.
        markerIndices = new TriangleStripArray(0, new int[]{4});
        // One transform and one slot per wall, from four shorts per wall.
        segmentTransforms = new Transform[walls.length >> 2];
        segmentTextures = new short[segmentTransforms.length];
        int j = 0;
        int z = 0;
        while (j < walls.length) {
            short x1 = walls[j + 0];
            short z1 = walls[j + 1];
            short x2 = walls[j + 2];
            short z2 = walls[j + 3];
            int dx = x2 - x1;
            int dz_ = z2 - z1;
            float length = (float) Math.sqrt((dx * dx) + (dz_ * dz_));
            // The slot comes from the length: ceil(length) / 10 - 1, clamped to 0..13. A wall 57.3
            // units long gives 58 / 10 - 1 = 4, the 50-unit mesh.
            int segments = (int) Math.ceil(length) / 10;
            segments--;
            if (segments < 0) {
                segments = 0;
            } else if (segments > 13) {
                segments = 13;
            }
            // The first four walls always take the arc mesh.
            if (z < 4) {
                segments = 14;
            }
            float scaleX = length;
            float scaleZ = 12.0f;
            // Row-major matrix. Column 0 is the unit wall direction (dx, 0, dz) / length, column 1
            // is up, column 2 is (dz, 0, -dx) / length, and the translation is the wall start.
            // Mesh x therefore runs from (x1, z1) toward (x2, z2).
            float[] m = new float[16];
            m[0] = dx / length;
            m[1] = 0.0f;
            m[2] = dz_ / length;
            m[3] = x1;
            m[4] = 0.0f;
            m[5] = 1.0f;
            m[6] = 0.0f;
            m[7] = 0.0f;
            m[8] = dz_ / length;
            m[9] = 0.0f;
            m[10] = -dx / length;
            m[11] = z1;
            m[12] = 0.0f;
            m[13] = 0.0f;
            m[14] = 0.0f;
            m[15] = 1.0f;
            Transform st = new Transform();
            FixedMath.setMatrix(st, m);
            if (z < 4) {
                scaleZ = 12.0f * 4.0f;
            }
            // These scales make every wall exactly its length wide. The arc mesh is 40 by 20 and
            // is scaled by length/40 and 48/20, giving height 48. House slot s is 10(s+1) square,
            // and scaling by 0.1 * length / (s+1) and 0.1 * 12 / (s+1) gives width equal to length
            // and height 12.
            if (z < 4) {
                st.postScale(scaleX / 40.0f, scaleZ / 20.0f, 1.0f);
            } else {
                st.postScale((0.1f * scaleX) / (segments + 1), (0.1f * scaleZ) / (segments + 1), 1.0f);
            }
            segmentTransforms[z] = st;
            segmentTextures[z] = (short) segments;
            j += 4;
            z++;
        }
        // segmentVisible and nearSegments are refilled on every updateCameraAndVisibility pass.
        segmentVisible = new boolean[walls.length >> 2];
        nearSegments = new short[segmentVisible.length];
        nearSegmentCount = 0;
        Texture2D houseTex = null;
        Texture2D arcTex = null;
        Texture2D checkpointTex = null;
        // Image load failures are ignored, which leaves the failing texture and any later ones
        // null in their appearances.
        try {
            Image img = Image.createImage("/house_a.png");
            Image2D house2D = new Image2D(Image2D.RGB, img);
            houseTex = new Texture2D(house2D);
            houseTex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            houseTex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            houseTex.setBlending(Texture2D.FUNC_REPLACE);
            Image arc = Image.createImage("/arc_a.png");
            Image2D arc2D = new Image2D(Image2D.RGB, arc);
            arcTex = new Texture2D(arc2D);
            arcTex.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            arcTex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            arcTex.setBlending(Texture2D.FUNC_REPLACE);
            Image check = Image.createImage("/checkpoint.png");
            Image2D check2D = new Image2D(Image2D.RGBA, check);
            checkpointTex = new Texture2D(check2D);
            checkpointTex.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            checkpointTex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            checkpointTex.setBlending(Texture2D.FUNC_REPLACE);
        } catch (Exception e) {
        }
        // House and arc walls share this mode. Back faces are culled, so a wall draws only from
        // its front side, with flat shading and perspective-correct texturing.
        PolygonMode housePM = new PolygonMode();
        housePM.setPerspectiveCorrectionEnable(true);
        housePM.setLocalCameraLightingEnable(false);
        housePM.setTwoSidedLightingEnable(false);
        housePM.setCulling(PolygonMode.CULL_BACK);
        housePM.setShading(PolygonMode.SHADE_FLAT);
        CompositingMode cm = new CompositingMode();
        houseAppearance = new Appearance();
        houseAppearance.setPolygonMode(housePM);
        houseAppearance.setTexture(0, houseTex);
        houseAppearance.setCompositingMode(cm);
        arcAppearance = new Appearance();
        arcAppearance.setPolygonMode(housePM);
        arcAppearance.setTexture(0, arcTex);
        arcAppearance.setCompositingMode(cm);
        // Billboards use no culling and no perspective correction. The checkpoint appearance adds
        // alpha blending for its RGBA texture.
        PolygonMode flatPM = new PolygonMode();
        flatPM.setPerspectiveCorrectionEnable(false);
        flatPM.setLocalCameraLightingEnable(false);
        flatPM.setTwoSidedLightingEnable(false);
        flatPM.setCulling(PolygonMode.CULL_NONE);
        flatPM.setShading(PolygonMode.SHADE_FLAT);
        CompositingMode cm2 = new CompositingMode();
        cm2.setBlending(CompositingMode.ALPHA);
        checkpointAppearance = new Appearance();
        checkpointAppearance.setPolygonMode(flatPM);
        checkpointAppearance.setCompositingMode(cm2);
        checkpointAppearance.setTexture(0, checkpointTex);
        flatAppearance = new Appearance();
        flatAppearance.setPolygonMode(flatPM);
    }

    /**
     * The racers and markers vectors are created in initRenderState, so startRace must run before
     * startScene, update or paintContent use them.
     */
    public RaceScene() {
        new Vector();
    }

    /**
     * Adds three traffic racers of type 3, using the skin of the last car slot and slots 0, 1 and
     * 2. createRacer hides them, and updateSpawns places them later.
     */
    public final void addTraffic() {
        int trafficSkin = Racer.carSlots.length - 1;
        for (int i = 0; i < 3; i++) {
            createRacer(trafficSkin, "", i % 4, 3);
        }
    }

    /**
     * Loads town geometry and wall definitions from bundled resources.
     */
    public static final void loadTrackData() {
        try {
            // town.dat holds the grid, waypoints, nodes, checkpoints and sequence that loadLevel
            // reads.
            DataInputStream dis = new DataInputStream(MMApp.app.getClass().getResourceAsStream("/town.dat"));
            loadLevel(dis);
            dis.close();
            System.gc();
            dis = new DataInputStream(MMApp.app.getClass().getResourceAsStream("/walls.dat"));
            // A fixed 696 values, which is 174 walls. The first 16 values, the four arc walls, are
            // read at twice their stored size. A read error is ignored and leaves the array partly
            // filled.
            wallSegments = new short[696];
            for (int i = 0; i < wallSegments.length; i++) {
                if (i < 16) {
                    wallSegments[i] = (short) (2 * dis.readShort());
                } else {
                    wallSegments[i] = dis.readShort();
                }
            }
            dis.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Initializes the full race session based on the selected mode and track.
     */
    public final void startRace() {
        GameScreen.raceLoaded = false;
        // Track data and meshes are built once per class load; later races only reallocate
        // cameraPoints.
        if (!resourcesLoaded) {
            allocateCameraPoints();
            loadTrackData();
            buildMeshes();
            resourcesLoaded = true;
        } else {
            allocateCameraPoints();
        }
        // Ids 18 and 19 are the normal and the low-time digit strips.
        digitImageIds[0] = 18;
        digitImageIds[1] = 19;
        // The selection packs group, variant and track. For 13 the group is 1, so raceType is 3.
        // For 5 the group is 0 and (5 % 8) / 4 = 1, giving raceType 1. trackIndex keeps all three
        // low bits, so it also includes the variant bit.
        int selection = GameScreen.saveData[12];
        int modeIndex2 = selection / 8;
        int difficultyIndex = selection % 8 / 4;
        int trackIndex = selection % 8;
        if (modeIndex2 == 0) {
            if (difficultyIndex == 0) {
                raceType = 0;
            } else {
                raceType = 1;
            }
            // saveData[13] is the player skin read by placeRacers: 1 for type 0 races and 0 for
            // type 1.
            if (raceType == 0) {
                GameScreen.saveData[13] = 1;
            } else {
                GameScreen.saveData[13] = 0;
            }
        } else if (modeIndex2 == 1) {
            raceType = 3;
        } else if (modeIndex2 == 2) {
            raceType = 2;
        }
        currentTrack = Palette.trackGroups[modeIndex2].tracks[trackIndex];
        trackLength = currentTrack.checkpointIds.length;
        // The order matters here. initRenderState creates the racers and markers vectors that
        // addTraffic, placeRacers and assignCheckpointRoles fill, and layoutHud needs raceType.
        updateTraffic();
        initRenderState();
        initGrid();
        addTraffic();
        layoutHud();
        placeRacers();
        assignCheckpointRoles(true);
        GameScreen.onRaceLoaded();
    }

    /**
     * Loads a level stream into the runtime grid and object lists.
     *
     * @param input level resource stream
     */
    public static final void loadLevel(DataInputStream input) {
        try {
            // Stream layout: cell count, occupied cells as (index, data), primary waypoints,
            // secondary waypoints, node triples, checkpoints with presence flags, then the
            // sequence. Every count is an int.
            int cellCount = input.readInt();
            gridCells = new GridCell[cellCount];
            for (int i = 0; i < cellCount; i++) {
                gridCells[i] = null;
            }
            int occupied = input.readInt();
            // Cells that are not listed stay null, and findGridCell can return such a null cell.
            for (int i2 = 0; i2 < occupied; i2++) {
                int index = input.readInt();
                System.gc();
                gridCells[index] = new GridCell();
                gridCells[index].load(input, pickupTransforms);
            }
            int primaryCount = input.readInt();
            waypoints = new Waypoint[primaryCount];
            // Every waypoint object is created before any is loaded, so a waypoint can link to a
            // later entry of the same array.
            for (int i3 = 0; i3 < primaryCount; i3++) {
                waypoints[i3] = new Waypoint(i3);
            }
            for (int i4 = 0; i4 < primaryCount; i4++) {
                waypoints[i4].load(input, waypoints);
            }
            int secondaryCount = input.readInt();
            secondaryWaypoints = new Waypoint[secondaryCount];
            for (int i5 = 0; i5 < secondaryCount; i5++) {
                secondaryWaypoints[i5] = new Waypoint(i5);
            }
            for (int i6 = 0; i6 < secondaryCount; i6++) {
                secondaryWaypoints[i6].load(input, secondaryWaypoints);
            }
            gridNodes = new Vector3Fixed[10][4][];
            for (int i7 = 0; i7 < 10; i7++) {
                for (int j = 0; j < 4; j++) {
                    gridNodes[i7][j] = new Vector3Fixed[2];
                }
            }
            // Each node is (a, b, index, x, y, z). a must be below 10, b below 4 and index below
            // 2, or the array store throws.
            int n = input.readInt();
            for (int i8 = 0; i8 < n; i8++) {
                int a2 = input.readInt();
                int b = input.readInt();
                int idx = input.readInt();
                Vector3Fixed v = new Vector3Fixed();
                v.x = input.readInt();
                v.y = input.readInt();
                v.z = input.readInt();
                gridNodes[a2][b][idx] = v;
            }
            int checkpointCount = input.readInt();
            checkpoints = new Car[checkpointCount];
            for (int i9 = 0; i9 < checkpointCount; i9++) {
                // A false flag leaves that checkpoint null.
                if (input.readBoolean()) {
                    checkpoints[i9] = new Car();
                    checkpoints[i9].load(input);
                }
            }
            int seqCount = input.readInt();
            sequence = new int[seqCount];
            for (int i10 = 0; i10 < seqCount; i10++) {
                sequence[i10] = input.readInt();
            }
        } catch (IOException e) {
            // Read errors are rethrown as IllegalArgumentException, so a broken level propagates
            // out of loadTrackData instead of returning partial data.
            e.printStackTrace();
            throw new IllegalArgumentException();
        }
    }

    /**
     * Creates a disabled marker bound to this scene and appends it to markers, which the
     * visibility pass and paintContent walk.
     */
    private final Marker createMarker(int index) {
        Marker marker = new Marker(this);
        marker.enabled = false;
        markers.addElement(marker);
        return marker;
    }

    /**
     * Positions HUD parts from image sizes. The speedometer sits 5 px from the right and 24 px
     * from the bottom, with the needle pivot at its centre. Image 9 is cut into five equal
     * columns. A quarter-width countdown frame is centred horizontally, with its middle at two
     * fifths of the screen height.
     */
    private final void layoutHud() {
        Image speedometerImage = LoadingScreen.getImage(17);
        speedometerX = BaseCanvas.canvasWidth - speedometerImage.getWidth() - 5;
        speedometerY = BaseCanvas.canvasHeight - speedometerImage.getHeight() - 24;
        needleX = BaseCanvas.canvasWidth - (speedometerImage.getWidth() / 2) - 5;
        needleY = BaseCanvas.canvasHeight - (speedometerImage.getHeight() / 2) - 24;
        needleRadiusX = speedometerImage.getWidth() / 2;
        needleRadiusY = speedometerImage.getHeight() / 2;
        Image digitImage = LoadingScreen.getImage(9);
        raceIconX = (digitImage.getWidth() / 5) * hudOffsets[raceType];
        raceIconY = 0;
        digitWidth = digitImage.getWidth() / 5;
        digitHeight = digitImage.getHeight();
        // Right end of the checkpoint counter: one digit column plus 18 px in from the right edge.
        // drawHud moves left from here by 8 px for each digit shown.
        hudX = ((BaseCanvas.canvasWidth - digitWidth) - 3 - 5 - 2) - 8;
        Image countdownImage = LoadingScreen.getImage(20);
        countdownX = (BaseCanvas.canvasWidth - countdownImage.getWidth() / 4) >> 1;
        countdownY = ((BaseCanvas.canvasHeight * 2) / 5) - (countdownImage.getHeight() / 2);
    }

    /**
     * Builds a racer, initialises it and appends it to racers. Traffic racers (type 3) start
     * hidden.
     */
    private final Racer createRacer(int skinIndex, String name, int slot, int type) {
        new Builder();
        Racer r = new Racer(this);
        Builder.reset();
        r.init(skinIndex, name, slot, type);
        racers.addElement(r);
        if (type == 3) {
            r.visible = false;
        }
        return r;
    }

    /**
     * Adds the player (type 1, start index 0) and its rivals: none for type 0, one named by string
     * 271 for type 1, and three named from rivalNameIds for types 2 and 3. Rival slots follow the
     * player's and wrap at Palette.colors.length, so with four colours and player slot 3 the
     * rivals get slots 0, 1 and 2.
     */
    private final void placeRacers() {
        byte playerSkin = GameScreen.saveData[13];
        // The player's slot is stored per skin at saveData[14 + skin], but skin 1 always uses slot
        // 0.
        byte playerSlot = GameScreen.saveData[14 + playerSkin];
        if (playerSkin == 1) {
            playerSlot = 0;
        }
        playerRacer = createRacer(playerSkin, GameScreen.playerName, playerSlot, 1);
        playerRacer.startIndex = 0;
        focusRacer = playerRacer;
        if (raceType != 0) {
            int slot = playerSlot;
            for (int r = 0; r < 3; r++) {
                slot++;
                if (slot >= Palette.colors.length) {
                    slot = 0;
                }
                String name = LoadingScreen.getString(raceType == 1 ? 271 : rivalNameIds[r]);
                Racer rival = createRacer(playerSkin, name, slot, 2);
                rival.startIndex = r + 1;
                if (raceType == 1) {
                    return;
                }
            }
        }
    }

    /**
     * Initializes core 3D objects, cameras, and lighting for the active scene.
     */
    private final void initRenderState() {
        graphics3D = Graphics3D.getInstance();
        mainCamera = new Camera();
        rearCamera = new Camera();
        // Narrow camera used only for the arrow. Its angle is 0.314 radians, which is 18 degrees,
        // with near plane 1 and far plane 5.
        rearCamera.setPerspective((float) Math.toDegrees(0.3141592653589793D), (float) BaseCanvas.canvasWidth / BaseCanvas.canvasHeight, 1.0f, 5.0f);
        sunLight = new Light();
        // A white ambient light at full intensity lights the scene, and a white omni light at half
        // intensity lights the arrow.
        sunLight.setMode(Light.AMBIENT);
        sunLight.setColor(16777215);
        sunLight.setIntensity(1.0f);
        fillLight = new Light();
        fillLight.setMode(Light.OMNI);
        fillLight.setColor(16777215);
        fillLight.setIntensity(0.5f);
        material = new Material();
        // Depth test and depth writes are off, so the arrow draws over whatever the scene left in
        // the depth buffer.
        depthMode = new CompositingMode();
        depthMode.setDepthTestEnable(false);
        depthMode.setDepthWriteEnable(false);
        arrowMesh = (Mesh) LoadingScreen.arrowWorld.find(18);
        arrowMesh.getAppearance(0).setMaterial(material);
        arrowMesh.getAppearance(0).setCompositingMode(depthMode);
        background = new Background();
        // Colour clearing is off, so the 2D sky drawn before binding stays visible behind the 3D
        // scene.
        background.setColorClearEnable(false);
        cameraTransform = new Transform();
        scratchTransform = new Transform();

        racers = new Vector();
        markers = new Vector();

        // Starting camera height of 2, replaced by paintContent's first frame.
        cameraTransform.postTranslate(0, 2, 0);
    }

    /**
     * Origin in 16.16 fixed-point world coordinates and 12 cells per row, both used by
     * findGridCell.
     */
    private final void initGrid() {
        gridOriginX = -19219900;
        gridOriginY = -15559214;
        gridWidth = 12;
    }

    /**
     * Replaces the current message only if it is at least 2000 ms old, its priority is 100 or
     * more, or the new priority number is lower. A priority-0 message shown at 3000 blocks a
     * priority-1000 one until 5000, while a 1000 message can be replaced at once by a 0 one. The
     * text is wrapped to the screen width with font 5.
     */
    public final void showMessage(String text, int priority) {
        if (raceTime - messageTime >= 2000 || messagePriority >= 100 || messagePriority > priority) {
            messageTime = raceTime;
            messagePriority = priority;
            messageLines = TextWrapper.wrap(text, LoadingScreen.fonts[5], null, BaseCanvas.canvasWidth);
        }
    }

    /**
     * Draws the base overlay while the race is running.
     *
     * @param g graphics context
     */
    public final void paintFrame(Graphics g) {
        if (!running) {
            return;
        }
        // A saveData[6] value of zero enables the base overlay.
        if (GameScreen.saveData[6] == 0) {
            drawBaseOverlay(g);
        }
    }

    /**
     * Renders the rotating sky strip based on the current camera orientation.
     *
     * @param g graphics context
     */
    public final void drawSky(Graphics g) {
        cameraTransform.get(scratchMatrix);
        // Matrix entries 8 and 10 (row 2, columns 0 and 2) give the camera heading through a
        // fixed-point atan2.
        int angle = FixedMath.atan2((int) (scratchMatrix[8] * 65536.0f), (int) (scratchMatrix[10] * 65536.0f));
        Image sky = LoadingScreen.getImage(22);
        int h = sky.getHeight();
        sky.getWidth();
        int y = (BaseCanvas.canvasHeight / 2) - 4 + 0;
        // Maps the heading to an offset from 0 to 2560. For angle 0 the offset is 205887 * 2560 /
        // 411774 = 1280, the middle of the range.
        int skyWidth = (int) (((long) ((205887 - angle) * 2560) << 16) / 411774L) >> 16;
        // Near the left end, the sky image is drawn with its bottom-left at the offset and copies
        // of its right half are tiled leftwards. Near the right end the same layout is mirrored.
        // In the middle, two half-width tiles are drawn on each side of offset % 256.
        if (skyWidth < BaseCanvas.canvasWidth) {
            g.drawImage(sky, skyWidth, y, 36);
            LoadingScreen.drawImageRegion(g, sky, 128, 0, 128, h, 0, skyWidth, y, 40);
            LoadingScreen.drawImageRegion(g, sky, 128, 0, 128, h, 0, skyWidth - 128, y, 40);
        } else if (skyWidth > 2560 - BaseCanvas.canvasWidth) {
            int dest = skyWidth % 256;
            LoadingScreen.drawImageRegion(g, sky, 128, 0, 128, h, 0, dest, y, 36);
            LoadingScreen.drawImageRegion(g, sky, 128, 0, 128, h, 0, dest + 128, y, 36);
            g.drawImage(sky, dest, y, 40);
        } else {
            int dest2 = skyWidth % 256;
            LoadingScreen.drawImageRegion(g, sky, 128, 0, 128, h, 0, dest2, y, 36);
            LoadingScreen.drawImageRegion(g, sky, 128, 0, 128, h, 0, dest2 + 128, y, 36);
            LoadingScreen.drawImageRegion(g, sky, 128, 0, 128, h, 0, dest2, y, 40);
            LoadingScreen.drawImageRegion(g, sky, 128, 0, 128, h, 0, dest2 - 128, y, 40);
        }
        // Fills the area above the sky strip with a flat colour.
        g.setColor(3490507);
        g.fillRect(0, 0, BaseCanvas.canvasWidth, y - h + 1);
    }

    /**
     * Renders one full scene frame including track, cars, props, and HUD.
     *
     * @param g graphics context
     */
    public final void paintContent(Graphics g) {
        // Clears the whole canvas first, so a frame drawn before the scene is ready shows a plain
        // fill.
        g.setColor(3158064);
        g.fillRect(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
        if (!running || !sceneReady) {
            return;
        }
        drawSky(g);
        boolean bound = false;
        try {
            // beginScope and endScope are paired on both the normal path and the exception path.
            Vector3Fixed.beginScope();
            graphics3D.resetLights();
            graphics3D.addLight(sunLight, scratchTransform);

            graphics3D.bindTarget(g);
            bound = true;
            // bindTarget must come before clear and any render. bound records the binding so the
            // catch releases the target only if it was bound.
            graphics3D.clear(background);
            if (cameraFollowsCar && mode == 1) {
                FixedMath.copy(cameraTransform, playerRacer.transform);
                cameraTransform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
                cameraTransform.postTranslate(0.0f, 1.5f, 0.0f);
                cameraTransform.get(cameraMatrix);
            }
            // The view always comes from the player racer's camera transform. The sky, the culling
            // and the spawns read this same cameraTransform.
            FixedMath.copy(cameraTransform, playerRacer.cameraTransform);

            graphics3D.setCamera(mainCamera, cameraTransform);
            renderWalls();
            Vector3Fixed vector3Fixed = Vector3Fixed.obtainAt(0, 0, 1);
            vector3Fixed.transform(cameraTransform);
            int rCount = racers.size();
            for (int i3 = 0; i3 < rCount; i3++) {
                Racer r = (Racer) racers.elementAt(i3);
                if (r.visible) {
                    FixedMath.copy(scratchTransform, r.transform);
                    // Each racer is drawn with its world transform multiplied by the per-model
                    // transform of its model.
                    scratchTransform.postMultiply(LoadingScreen.getTransform(r.modelIndex));
                    graphics3D.render(LoadingScreen.getVertexBuffer(r.modelIndex), LoadingScreen.getIndexBuffer(r.modelIndex), LoadingScreen.getAppearance(r.modelIndex, r.colorIndex), scratchTransform);
                }
            }
            int mCount = markers.size();
            for (int i4 = 0; i4 < mCount; i4++) {
                Marker m = (Marker) markers.elementAt(i4);
                if (m.enabled && m.visible) {
                    graphics3D.render(LoadingScreen.pedestrianWorld, m.transform);
                }
            }
            for (int k = 0; k < trackLength; k++) {
                Car car = checkpoints[currentTrack.checkpointIds[k]];
                if (car.enabled && car.visible) {
                    car.transform.get(scratchMatrix);
                    FixedMath.copy(scratchTransform, car.transform);
                    // States 2 and 0 face the camera. The camera rotation is copied, the
                    // checkpoint's x and z position is kept and y is set to 0.
                    if (car.state == 2 || car.state == 0) {
                        cameraTransform.get(billboardMatrix);
                        billboardMatrix[3] = scratchMatrix[3];
                        billboardMatrix[7] = 0.0f;
                        billboardMatrix[11] = scratchMatrix[11];
                        scratchTransform.set(billboardMatrix);
                    }
                    // State 0 draws the alpha-blended billboard and state 4 a spinning model.
                    // State 2 draws a spinning mark, plus a box model in type 1 races.
                    if (car.state == 0) {
                        graphics3D.render(markerVertices, markerIndices, checkpointAppearance, scratchTransform);
                    } else if (car.state == 4) {
                        scratchTransform.postRotate(spinAngle, 0.0f, 1.0f, 0.0f);
                        graphics3D.render(LoadingScreen.hsWorld, scratchTransform);
                    } else if (car.state == 2) {
                        if (raceType == 1) {
                            graphics3D.render(LoadingScreen.boxWorld, scratchTransform);
                        }
                        scratchTransform.postRotate(spinAngle, 0.0f, 1.0f, 0.0f);
                        graphics3D.render(LoadingScreen.markWorld, scratchTransform);
                    }
                }
            }
            // The visibility flags come from updateCameraAndVisibility. Before its first pass they
            // are null and nothing is drawn.
            if (treeVisible != null) {
                int t1c = signPositions.size();
                for (int x = 0; x < t1c; x++) {
                    if (treeVisible[x]) {
                        graphics3D.render(LoadingScreen.jumperWorld, (Transform) signPositions.elementAt(x));
                    }
                }
            }
            if (pickupVisible != null) {
                int t2c = pickupIds.size();
                for (int x2 = 0; x2 < t2c; x2++) {
                    if (pickupVisible[x2]) {
                        GridCell.getPickupTransform(x2, scratchTransform);
                        // Pickups spin about a tilted axis using the shared spinAngle.
                        scratchTransform.postRotate(spinAngle, 1.0f, 1.0f, 0.0f);
                        graphics3D.render(LoadingScreen.boxWorld, scratchTransform);
                    }
                }
            }
            if (mode == 4) {
                graphics3D.render(LoadingScreen.gurneyWorld, gurneyTransform);
            }
            // The arrow is drawn while racing, and during the countdown from 6000 ms on, using its
            // own camera and the fill light.
            if (mode == 1 || (mode == 0 && raceTime >= 6000)) {
                scratchTransform.setIdentity();
                scratchTransform.postTranslate(0.0f, -0.3f, 3.0f);
                graphics3D.setCamera(rearCamera, scratchTransform);
                scratchTransform.setIdentity();
                scratchTransform.postTranslate(-5.0f, 0.0f, 5.0f);
                graphics3D.resetLights();
                graphics3D.addLight(fillLight, scratchTransform);
                int angle = focusRacer.getTargetAngle();
                // e grows with the absolute angle from getTargetAngle. Below 256 both ends of the
                // blend are green; from 256 upward the red share grows with e - 256.
                int e = (int) (Math.abs(angle) * 10680707L >> 16) >> 16;
                int green = 65280;
                int f;
                // blend the arrow colour from green towards red as the angle grows
                if (e < 256) {
                    int from = 65280;
                    int h = 256 - e;
                    int i5 = e;
                    f = (0 * h + 0 * i5 & ~0xffffff | (from & 0xff00) * h + (green & 0xff00) * i5 & 0xff0000
                            | 0 * h + 0 * i5 & 0xff00) >> 8;
                } else {
                    int red = 16711680;
                    int h2 = 512 - e;
                    int i6 = e - 256;
                    f = ((red & 0xff0000) * i6 + 0 * h2 & ~0xffffff | 0 * i6 + (green & 0xff00) * h2 & 0xff0000
                            | 0 * i6 + 0 * h2 & 0xff00) >> 8;
                }
                // The arrow colour is placed in the material's specular colour.
                material.setColor(Material.SPECULAR, f);
                // getTargetAngle returns 16.16 radians; this converts the value to degrees for
                // postRotate.
                int angle2 = (int) (Math.toDegrees(angle / 65536.0f) * 65536.0);
                scratchTransform.setIdentity();
                scratchTransform.postRotate(angle2 / 65536.0f, 0.0f, 1.0f, 0.0f);
                arrowMesh.getAppearance(0).setCompositingMode(depthMode);
                graphics3D.render(arrowMesh, scratchTransform);
            }
        } catch (Throwable tst) {
            // On any failure the target is released and the scope closed before rethrowing, so
            // Graphics3D is not left bound.
            if (bound) {
                graphics3D.releaseTarget();
            }
            Vector3Fixed.endScope();
            throw tst;
        }

        graphics3D.releaseTarget();
        Vector3Fixed.endScope();
        // The HUD and minimap appear only while this scene is on top of SceneStack and the race is
        // running or at least 6000 ms into the countdown. An error in the minimap resets
        // translation and clip so the HUD still draws.
        if (SceneStack.isTop(this)) {
            if (mode == 1 || (mode == 0 && raceTime >= 6000)) {
                if (GameScreen.saveData[5] != 0) {
                    try {
                        drawMinimap(g);
                    } catch (Throwable th) {
                        g.translate(-g.getTranslateX(), -g.getTranslateY());
                        g.setClip(0, 0, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
                    }
                }
                drawHud(g);
                drawMessage(g);
            }
        } else if (paused) {
            // When another screen is on top and the race is paused, every second row is blacked
            // out.
            g.setColor(0);
            for (int y2 = 0; y2 < BaseCanvas.canvasHeight; y2 += 2) {
                g.fillRect(0, y2, BaseCanvas.canvasWidth, 1);
            }
        }
        if (SceneStack.isTop(this)) {
            // Draws the soft-key frame in the bottom-right corner with string 273 centred in it.
            Image frame = LoadingScreen.getImage(2);
            Font lineFont = LoadingScreen.fonts[3];
            g.drawImage(frame, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight, 40);
            g.setFont(lineFont);
            g.setColor(0);
            MenuComponent.drawText(g, LoadingScreen.getString(273), (BaseCanvas.canvasWidth - (frame.getWidth() >> 1)), (BaseCanvas.canvasHeight - frame.getHeight()) + (8 - (lineFont.getBaselinePosition() >> 1)), 17);
        }
    }

    /**
     * Draws the current race announcement or overlay message.
     *
     * @param g graphics context
     */
    public final void drawMessage(Graphics g) {
        int elapsed = raceTime - messageTime;
        // Nothing is drawn when there is no message or once its 2000 ms have passed.
        if (messageLines == null || elapsed >= 2000) {
            return;
        }
        g.setFont(LoadingScreen.fonts[5]);
        int totalHeight = messageLines.length * LoadingScreen.fonts[5].getHeight();
        // The lines are centred vertically as one block.
        int lineY = (BaseCanvas.canvasHeight - totalHeight) / 2;
        for (int i = 0; i < messageLines.length; i++) {
            // Each line is drawn in black, then in white 2 px up and to the left, which gives a
            // drop shadow.
            g.setColor(0);
            g.drawString(messageLines[i], BaseCanvas.canvasWidth / 2, lineY, 17);
            g.setColor(16777215);
            g.drawString(messageLines[i], (BaseCanvas.canvasWidth / 2) - 2, lineY - 2, 17);
            lineY += LoadingScreen.fonts[5].getHeight();
        }
    }

    /**
     * Draws the speedometer when saveData[5] is set, then the race timer, the checkpoint counter,
     * the rank in races with rivals, and the countdown images. The timer shows the focus racer's
     * finish time, or counts up from its start time. In type 0 races it instead counts down the
     * limit for the current checkpoint pair.
     */
    public final void drawHud(Graphics g) {
        int angle;
        if (GameScreen.saveData[5] != 0) {
            focusRacer.getSpeed();
            // Speeds up to 364380 in 16.16 keep the needle at its start. Above that, the angle
            // grows by 5950/65536 per unit of speed, and 37748 is then added as the starting
            // angle.
            if ((angle = (int) ((focusRacer.getSpeed() - 364380) * 5950L >> 16)) < 0) {
                angle = 0;
            }
            int angle2 = angle + 37748;
            g.drawImage(LoadingScreen.getImage(17), speedometerX, speedometerY, 20);
            g.setColor(16711680);
            g.drawLine(needleX, needleY, needleX - ((FixedMath.sin(angle2) * needleRadiusX) >> 16), needleY + ((FixedMath.cos(angle2) * needleRadiusY) >> 16));
        }
        long timeLeft = focusRacer.finishTime != 0L ? focusRacer.finishTime : elapsedTicks - focusRacer.startTime;
        int timerSet = 0;
        // In type 0 races the limit comes from the time table row for the track and the current
        // checkpoint pair (nextCheckpoint / 2), minus the time since the last checkpoint. Under
        // 10000 ms the warning digits are used, and the value never shows below zero.
        if (raceType == 0 && playerRacer.nextCheckpoint >= 0) {
            timeLeft = Palette.timeLimits[GameScreen.saveData[12] % 4][playerRacer.nextCheckpoint >> 1] - (elapsedTicks - playerRacer.checkpointTime);
            if (timeLeft < 10000L) {
                timerSet = 1;
            }
            if (timeLeft < 0L) {
                timeLeft = 0L;
            }
        }

        // Digits are drawn right to left from milliseconds. 83450 gives j 8345, so 5 and 4 for the
        // fraction, then 3 and 83 / 10 % 6 = 2 for seconds, then 1 and 0 for minutes, read as
        // 01:23.45. Source x 96 and 80 are the separators.
        Image yellow = LoadingScreen.getImage(digitImageIds[timerSet]);
        long j = timeLeft / 10L;
        LoadingScreen.drawImageRegion(g, yellow, (int) (j % 10L * 8L), 0, 8, 13, 0, 62, 8, 20);
        long j2 = j / 10L;
        LoadingScreen.drawImageRegion(g, yellow, (int) (j2 % 10L * 8L), 0, 8, 13, 0, 54, 8, 20);
        LoadingScreen.drawImageRegion(g, yellow, 96, 0, 8, 13, 0, 46, 8, 20);
        long j3 = j2 / 10L;
        LoadingScreen.drawImageRegion(g, yellow, (int) (j3 % 10L * 8L), 0, 8, 13, 0, 38, 8, 20);
        long j4 = j3 / 10L;
        LoadingScreen.drawImageRegion(g, yellow, (int) (j4 % 6L * 8L), 0, 8, 13, 0, 30, 8, 20);
        LoadingScreen.drawImageRegion(g, yellow, 80, 0, 8, 13, 0, 22, 8, 20);
        long j5 = j4 / 6L;
        LoadingScreen.drawImageRegion(g, yellow, (int) (j5 % 10L * 8L), 0, 8, 13, 0, 14, 8, 20);
        long j6 = j5 / 10L;
        LoadingScreen.drawImageRegion(g, yellow, (int) (j6 % 6L * 8L), 0, 8, 13, 0, 6, 8, 20);
        LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(9), 80, 0, digitWidth, digitHeight, 0, 73, 6, 20);
        // Type 0 tracks alternate checkpoints and pickups, so both counts are halved.
        int passed = focusRacer.checkpointCount;
        int totalHeaderCount = trackLength;
        if (raceType == 0) {
            passed >>= 1;
            totalHeaderCount >>= 1;
        }
        // Each count uses one or two 8 px digits. The counter starts that many digits left of
        // hudX, after the race icon, and is drawn as passed/total.
        int headerCount = (passed > 9 ? 2 : 1) + (totalHeaderCount > 9 ? 2 : 1);
        int headerDigitsX = hudX - headerCount * 8;
        LoadingScreen.drawImageRegion(g, LoadingScreen.getImage(9), raceIconX, raceIconY, digitWidth, digitHeight, 0, headerDigitsX + 1, 6, 20);
        int hudXComponents = headerDigitsX + digitWidth;
        Image components = LoadingScreen.getImage(digitImageIds[0]);
        if (passed > 9) {
            int tens = 8 * (passed / 10);
            hudXComponents += 8;
            LoadingScreen.drawImageRegion(g, components, tens, 0, 8, 13, 0, hudXComponents, 8, 20);
        }
        int onesComponentX = 8 * (passed % 10);
        hudXComponents += 8;
        LoadingScreen.drawImageRegion(g, components, onesComponentX, 0, 8, 13, 0, hudXComponents, 8, 20);
        hudXComponents += 8;
        LoadingScreen.drawImageRegion(g, components, 88, 0, 8, 13, 0, hudXComponents, 8, 20);
        if (totalHeaderCount > 9) {
            int tensTotal = 8 * (totalHeaderCount / 10);
            hudXComponents += 8;
            LoadingScreen.drawImageRegion(g, components, tensTotal, 0, 8, 13, 0, hudXComponents, 8, 20);
        }
        int onesTotalX = 8 * (totalHeaderCount % 10);
        hudXComponents += 8;
        LoadingScreen.drawImageRegion(g, components, onesTotalX, 0, 8, 13, 0, hudXComponents, 8, 20);
        // Races with rivals show a swatch in the leader's colour and the rank as rank/total, where
        // total is 2 for type 1 and 4 otherwise.
        if (raceType != 0) {
            g.setColor(Palette.colors[leaderId]);
            g.fillRect(8, 41, 16, 14);
            LoadingScreen.drawImageRegion(g, components, 8 * focusRacer.rank, 0, 8, 13, 0, 29, 41, 20);
            LoadingScreen.drawImageRegion(g, components, 88, 0, 8, 13, 0, 37, 41, 20);
            LoadingScreen.drawImageRegion(g, components, 8 * (raceType == 1 ? 2 : 4), 0, 8, 13, 0, 45, 41, 20);
        }
        // Countdown frames: from 6000 ms, one 33 px frame per second, so raceTime 7500 gives (7500
        // - 6000) / 1000 = 1 and x 33. From 9000 until 10000 the frame at x 99 is shown.
        if (raceTime >= 10000) {
            return;
        }
        if (raceTime >= 9000) {
            Image st1 = LoadingScreen.getImage(20);
            LoadingScreen.drawImageRegion(g, st1, 99, 0, 33, st1.getHeight(), 0, countdownX, countdownY, 20);
        } else if (raceTime >= 6000) {
            Image st12 = LoadingScreen.getImage(20);
            LoadingScreen.drawImageRegion(g, st12, ((raceTime - 6000) / 1000) * 33, 0, 33, st12.getHeight(), 0, countdownX, countdownY, 20);
        }
    }

    /**
     * Draws a square map in the bottom-left corner, centred on the player, with checkpoints and
     * racers placed relative to the focus racer. Positions are 16.16 fixed point, divided by
     * scaleX or scaleY before being reduced to whole pixels.
     */
    public final void drawMinimap(Graphics g) {
        g.translate(4, -4);
        // The side is 48 px or 24 percent of the screen height, whichever is larger. A 320 px
        // screen gives a side of 76 and a radius of 42.
        int size = Math.max(48, (BaseCanvas.canvasHeight * 48) / 200);
        int radius = (size / 2) + 4;

        g.setClip(0, BaseCanvas.canvasHeight - size, size, size);
        g.setColor(15527394);
        g.fillRect(0, BaseCanvas.canvasHeight - size, size, size);
        Image sq = LoadingScreen.getImage(16);
        int width = sq.getWidth();
        int height = sq.getHeight();
        // The map image covers 600 world units on each axis. Shifting it by the player's negated
        // position places the player at the centre.
        int scaleX = 600 / width;
        int scaleY = 600 / height;
        int mapX = -playerRacer.position.x / scaleX;
        int mapY = -playerRacer.position.z / scaleY;
        g.drawImage(sq, (mapX >> 16) + (size / 2) - (width / 2), (mapY >> 16) + BaseCanvas.canvasHeight - (size / 2) - (height / 2), 20);
        g.setClip(-4, 4, BaseCanvas.canvasWidth, BaseCanvas.canvasHeight);
        g.setColor(0);
        g.drawRect(0, BaseCanvas.canvasHeight - size, size - 1, size - 1);

        for (int i = 0; i < trackLength; i++) {
            // Race types 0 and 3 show only the next checkpoint. Every type also requires the
            // checkpoint's bit to be set in checkpointMask.
            if ((raceType == 0 || raceType == 3) && i != playerRacer.nextCheckpoint) {
                continue;
            }
            if ((focusRacer.checkpointMask & 1 << i) != 0) {
                Car car = checkpoints[currentTrack.checkpointIds[i]];
                car.transform.get(scratchMatrix);
                int dx = ((int) (scratchMatrix[3] * 65536.0f) - focusRacer.position.x) / scaleX;
                int dz = ((int) (scratchMatrix[11] * 65536.0f) - focusRacer.position.z) / scaleY;
                int mx = dx >> 16;
                int mz = dz >> 16;
                int dist = (mx * mx) + (mz * mz);
                // Points beyond the radius are scaled by radius times angle, where angle holds
                // 2^32 over the fixed square root. This pulls them in along their own direction to
                // the map's edge.
                if (dist > radius * radius) {
                    int angle = (int) (4294967296L / FixedMath.sqrt((long) dist << 16));
                    mx = radius * mx * angle >> 16;
                    mz = radius * mz * angle >> 16;
                }
                int mx2 = mx + (size / 2);
                int mz2 = mz + (BaseCanvas.canvasHeight - (size / 2));
                int extra = 8;
                if (focusRacer.nextCheckpoint == i) {
                    // The next checkpoint pulses once per second: u rises to 500 and falls back,
                    // so extra runs from 8 to 12. At raceTime 1250, u is 250 and extra is 10.
                    int u = raceTime % 1000;
                    if (u >= 500) {
                        u = 1000 - u;
                    }
                    extra = u * 4 / 500 + 8;
                }
                g.setColor(255);
                g.fillRect(mx2 - extra / 2, mz2 - extra / 2, extra, extra);
                g.setColor(0);
                g.drawRect(mx2 - extra / 2, mz2 - extra / 2, extra - 1, extra - 1);
            }
        }

        int rc = racers.size();
        for (int i2 = 0; i2 < rc; i2++) {
            Racer r = (Racer) racers.elementAt(i2);
            // Traffic is not shown. Rivals and the player are drawn as small outlined squares in
            // different colours.
            if (r.type != 3) {
                int dx2 = (r.position.x - focusRacer.position.x) / scaleX;
                int dz2 = (r.position.z - focusRacer.position.z) / scaleY;
                int mdx = dx2 >> 16;
                int mdz = dz2 >> 16;
                int mdist = (mdx * mdx) + (mdz * mdz);
                if (mdist > radius * radius) {
                    int angle2 = (int) (4294967296L / FixedMath.sqrt((long) mdist << 16));
                    mdx = radius * mdx * angle2 >> 16;
                    mdz = radius * mdz * angle2 >> 16;
                }
                int mdx2 = mdx + (size / 2);
                int mdz2 = mdz + (BaseCanvas.canvasHeight - (size / 2));
                if (r.type == 2) {
                    g.setColor(255);
                } else if (r.type == 1) {
                    g.setColor(16711680);
                }
                g.drawRect(mdx2 - 2, mdz2 - 2, 3, 3);
            }
        }
        // Undoes the translate applied at the start.
        g.translate(-4, 4);
    }

    /**
     * Updates every racer once. Traffic racers are stepped only when the pass index is at most 1,
     * which holds for both passes update makes.
     */
    public final void stepRacers(int i) {
        int rc = racers.size();
        for (int i2 = 0; i2 < rc; i2++) {
            Racer r = (Racer) racers.elementAt(i2);
            if (r.type != 3 || i <= 1) {
                r.update(0);
            }
        }
    }

    /**
     * Refreshes every racer after the physics steps.
     */
    public final void refreshRacers() {
        int rc = racers.size();
        for (int i = 0; i < rc; i++) {
            Racer r = (Racer) racers.elementAt(i);
            r.updateTransform();
        }
    }

    /**
     * Waits until at least 50 ms have passed since the last frame and records the frame delta.
     */
    public final void syncFrameTime() {
        int delta;
        Thread.yield();
        // Busy-waits with yields until 50 ms have passed, which caps the loop at 20 updates per
        // second. The clock is read again afterwards, so frameDelta is at least 50.
        do {
            delta = (int) (MMApp.getTime() - lastFrameTime);
            Thread.yield();
        } while (delta < 50);
        previousFrameTime = lastFrameTime;
        lastFrameTime = MMApp.getTime();
        frameDelta = (int) (lastFrameTime - previousFrameTime);
    }

    /**
     * Resolves collisions between all active racers.
     */
    public final void resolveRacerCollisions() {
        int rc = racers.size();
        for (int i = 0; i < rc; i++) {
            Racer a = (Racer) racers.elementAt(i);
            if (a.visible) {
                // Each visible pair is tested once, with the earlier racer calling collide on the
                // later one.
                for (int i2 = i + 1; i2 < rc; i2++) {
                    Racer b = (Racer) racers.elementAt(i2);
                    if (b.visible) {
                        a.collide(b);
                    }
                }
            }
        }
    }

    /**
     * Converts player input into steering, throttle, brake, turbo, and HUD actions.
     */
    public final void handleInput() {
        boolean upLeftKey = isKeyPressed(1);
        boolean upRightKey = isKeyPressed(3);
        int steering = 0;
        // With turboEnabled, pressing key 10 sets Racer.forceWin, which updateMode counts as a
        // win.
        if (turboEnabled && isKeyPressed(10)) {
            Racer.forceWin = true;
        }
        // Left keys add one and right keys subtract one, so pressing both cancels out. The result
        // is passed to steer in 16.16.
        if (isKeyPressed(16) || isKeyPressed(4) || upLeftKey) {
            steering++;
        }
        if (isKeyPressed(17) || isKeyPressed(6) || upRightKey) {
            steering--;
        }
        playerRacer.steer(steering << 16);
        int throttle = 0;
        // The diagonal up keys also accelerate, as does a nonzero saveData[9]. The reverse keys
        // then override this with -1.
        if (isKeyPressed(18) || isKeyPressed(2) || upLeftKey || upRightKey || GameScreen.saveData[9] != 0) {
            throttle = 1;
        }
        if (isKeyPressed(19) || isKeyPressed(8)) {
            throttle = -1;
        }
        // Braking overrides both. It sends -1 while moving forward and 0 otherwise, and sets the
        // braking flag.
        if (isKeyPressed(20) || isKeyPressed(0) || isKeyPressed(5)) {
            throttle = playerRacer.forwardSpeed > 0 ? -1 : 0;
            playerRacer.braking = true;
        } else {
            playerRacer.braking = false;
        }
        // Key 10 toggles the music and reports the new state at priority 1000, a message any
        // lower-numbered one can replace.
        if (isKeyHeld(10)) {
            if (LoadingScreen.toggleMusic()) {
                showMessage(LoadingScreen.getString(246), 1000);
            } else {
                showMessage(LoadingScreen.getString(245), 1000);
            }
        }
        // Pausing pushes the pause screen and sets paused, which stops update until resumeScene
        // clears it.
        if (isKeyHeld(11) || isKeyHeld(13)) {
            paused = true;
            GameScreen.pushPauseScreen();
        }
        // Toggles saveData[5], which controls the speedometer and the minimap.
        if (isKeyHeld(9) || isKeyHeld(7)) {
            GameScreen.saveData[5] = GameScreen.saveData[5] != 0 ? (byte) 0 : (byte) 1;
        }
        // The throttle reaches the racer at the end of the frame, so it takes effect on the next
        // physics step.
        playerRacer.accelerate(throttle << 16);
    }

    /**
     * Advances the race simulation by one frame.
     *
     * Runs timing, mode transitions, input sampling, racer updates, camera/culling,
     * collision processing, and scene progression in a fixed order each tick.
     */
    public final void update() {
        if (pauseRequested) {
            System.gc();
            MMApp.sleep(500);
            pauseRequested = false;
        }
        if (!running || paused) {
            return;
        }
        // Marks that a frame has been simulated; paintContent waits for this flag.
        sceneReady = true;
        spinAngle += 8.997803f;
        // An app suspend outside mode 2 pauses the race, and GameScreen.instance is remembered the
        // first time.
        if (mode != 2 && MMApp.suspended) {
            if (savedScene == null) {
                savedScene = GameScreen.instance;
            }
            paused = true;
            GameScreen.pushPauseScreen();
            return;
        }
        // Race types 2 and 3 push the overview screen, listing every rival and the player, at the
        // start of the race. They restore GameScreen once raceTime passes 6000.
        if (raceType != 0 && raceType != 1) {
            if (raceTime <= 6000 && !overviewActive) {
                int rc = racers.size();
                for (int i = 0; i < rc; i++) {
                    Racer r = (Racer) racers.elementAt(i);
                    if (r.type == 2 || r.type == 1) {
                        if (r.type == 1) {
                            r.name = GameScreen.playerName;
                        }
                        GameScreen.addEntry(r.name, 0, r.colorIndex, false);
                    }
                }
                GameScreen.restartAllowed = false;
                GameScreen.pushOverviewScreen();
                overviewActive = true;
            } else if (raceTime > 6000 && overviewActive) {
                if (savedScene != null) {
                    GameScreen.instance = savedScene;
                }
                GameScreen.resetCurrent();
                GameScreen.restartAllowed = true;
                overviewActive = false;
            }
        }
        syncFrameTime();
        int i2 = 0;
        int dt = frameDelta;
        int optCounter = 0;
        // frameDelta is at least 50, so this loop always makes exactly two physics passes,
        // whatever the real frame time.
        while (dt >= 0 && optCounter < 2) {
            stepRacers(i2);
            dt -= 50;
            i2++;
            optCounter++;
        }
        // Order: racer collisions, then transforms from the new positions, then visibility, which
        // also refreshes nearSegments for wall collisions, then spawns, which depend on
        // visibility.
        resolveRacerCollisions();
        refreshRacers();
        frameCounter++;
        updateCameraAndVisibility();
        updateSpawns();
        // The timers advance by the measured frame time, not by the fixed physics steps.
        raceTime += frameDelta;
        if (mode == 1 || mode == 2) {
            elapsedTicks += frameDelta;
        }
        updateMode();
        updateRanking();
        // Once the race has ended, input is no longer read.
        if (mode == 2) {
            return;
        }
        handleInput();
    }

    /**
     * Pushes a racer out of the first nearby wall it touches and reflects its velocity.
     */
    public final void collideWithWalls(Racer r) {
        int x = r.position.x;
        int z = r.position.z;
        short[] s = RaceScene.wallSegments;
        // Only walls in nearSegments are tested: those with an endpoint within 100 units of the
        // camera at the last visibility pass.
        for (int i = 0; i < nearSegmentCount; i++) {
            int idx = nearSegments[i] << 2;
            short x1 = s[idx + 0];
            short z1 = s[idx + 1];
            short x2 = s[idx + 2];
            short z2 = s[idx + 3];
            long dist = segmentDistance(x, z, x1, z1, x2, z2);
            // 147456 is 2.25 in 16.16, so a squared distance below it means the racer is within
            // 1.5 units of the wall.
            if (dist < 147456L) {
                int len = FixedMath.sqrt(dist);
                int dx = z2 - z1;
                int dz = x1 - x2;
                // The wall normal is (z2 - z1, x1 - x2). a holds 2^32 over the fixed square root
                // of its squared length, so (nx, nz) is the normal scaled to unit length in 16.16.
                int a = (int) (4294967296L / FixedMath.sqrt((long) (dx * dx + dz * dz) << 16));
                int nx = dx * a;
                int nz = dz * a;
                // Moves the racer along the normal by 101580 minus len in 16.16, that is about
                // 1.55 units less len, where len is the square root of the distance.
                r.position.x += (int) ((long) nx * (101580 - len) >> 16);
                r.position.z += (int) ((long) nz * (101580 - len) >> 16);
                int vx = r.velocity.x;
                int vz = r.velocity.z;
                int len2 = r.velocity.length();
                if (len2 != 0) {
                    int ux = (int) (((long) vx << 16) / len2);
                    int uz = (int) (((long) vz << 16) / len2);
                    // Reflects the unit velocity about the normal as r = u - 2(u·n)n. It then
                    // scales the result back up by the old speed and divides by 78643, which is
                    // 1.2 in 16.16, so the racer leaves at about 83 percent of its previous speed.
                    int n = (int) ((long) ux * nx >> 16) + (int) ((long) uz * nz >> 16);
                    int rx = ux - 2 * (int) ((long) n * nx >> 16);
                    int rz = uz - 2 * (int) ((long) n * nz >> 16);
                    r.velocity.x = (int) (((long) (int) ((long) rx * len2 >> 16) << 16) / 78643L);
                    r.velocity.z = (int) (((long) (int) ((long) rz * len2 >> 16) << 16) / 78643L);
                }
                // The method returns after the first wall hit, so at most one wall is resolved per
                // call.
                r.updateTransform();
                return;
            }
        }
    }

    /**
     * Squared fixed-point distance from a point to a wall segment.
     */
    public final long segmentDistance(int x, int z, short x1, short z1, short x2, short z2) {
        // Wall ends are in whole units and the point is in 16.16; the result is a squared distance
        // in 16.16.
        int dx = x2 - x1 << 16;
        int dz = z2 - z1 << 16;
        // t0 is the dot product of (point - start) with the segment vector. A value of zero or
        // less means the start is the closest point.
        long t0 = ((long) (x - (x1 << 16)) * dx >> 16) + ((long) (z - (z1 << 16)) * dz >> 16);
        if (t0 <= 0L) {
            int dx2 = x - (x1 << 16);
            int dz2 = z - (z1 << 16);
            return ((long) dx2 * dx2 >> 16) + ((long) dz2 * dz2 >> 16);
        }
        // t1 is the squared length; t0 at or beyond it means the end is closest. Otherwise t = t0
        // / t1 locates the foot of the perpendicular. For the wall (0,0)-(10,0) and the point
        // (5,3), t0 is 50, t1 is 100 and t is 0.5, so the foot is (5,0) and the result is 9 in
        // 16.16.
        long t1 = ((long) dx * dx >> 16) + ((long) dz * dz >> 16);
        if (t1 <= t0) {
            int dx3 = x - (x2 << 16);
            int dz3 = z - (z2 << 16);
            return ((long) dx3 * dx3 >> 16) + ((long) dz3 * dz3 >> 16);
        }
        int t = (int) ((t0 << 16) / t1);
        int dx4 = x - ((x1 << 16) + (int) ((long) t * dx >> 16));
        int dz4 = z - ((z1 << 16) + (int) ((long) t * dz >> 16));
        return ((long) dx4 * dx4 >> 16) + ((long) dz4 * dz4 >> 16);
    }

    /**
     * Squared 16.16 distance from point to a checkpoint. With fixedGrid it measures to a 6-unit
     * line running from local x -3 to 3 through the checkpoint; otherwise it measures to the
     * checkpoint's centre.
     */
    public final long distanceToCheckpoint(int checkpointIndex, Vector3Fixed point, boolean fixedGrid) {
        long dist;
        try {
            Vector3Fixed.beginScope();
            if (fixedGrid) {
                Vector3Fixed v1 = Vector3Fixed.obtainAt(-196608, 0, 0);
                Vector3Fixed v2 = Vector3Fixed.obtainAt(196608, 0, 0);
                v1.transform(checkpoints[currentTrack.checkpointIds[checkpointIndex]].transform);
                v2.transform(checkpoints[currentTrack.checkpointIds[checkpointIndex]].transform);
                dist = segmentDistance(point.x, point.z, (short) (v1.x >> 16), (short) (v1.z >> 16), (short) (v2.x >> 16), (short) (v2.z >> 16));
            } else {
                Vector3Fixed checkpointPos = Vector3Fixed.obtain();
                checkpointPos.transform(checkpoints[currentTrack.checkpointIds[checkpointIndex]].transform);
                int dx = checkpointPos.x - point.x;
                int dz = checkpointPos.z - point.z;
                dist = ((long) dx * dx >> 16) + ((long) dz * dz >> 16);
            }
            return dist;
        } finally {
            Vector3Fixed.endScope();
        }
    }

    /**
     * Stores the checkpoint state that paintContent reads: 0 draws the billboard, 2 a spinning
     * mark and 4 a spinning model.
     */
    public final void setCheckpointState(Car car, int state) {
        car.state = state;
    }

    /**
     * Assign checkpoint markers and initial checkpoint states based on the active mode.
     * This creates/rebinds markers to their waypoints and toggles checkpoint visibility.
     *
     * @param force when true, recreate/rebind markers even if already assigned
     */
    private final void assignCheckpointRoles(boolean force) {
        float[] m = new float[16];
        // All checkpoints are disabled first, so only the active track's entries are turned back
        // on.
        for (int i2 = 0; i2 < checkpoints.length; i2++) {
            if (checkpoints[i2] != null) {
                checkpoints[i2].enabled = false;
            }
        }
        for (int i = 0; i < trackLength; i++) {
            switch (raceType) {
                case 0:
                    // Type 0: odd entries are raised to y 5, set to state 4 and disabled. Even
                    // entries sit at y 1.5 in state 2 with a marker at ground level. Only entry 0
                    // starts enabled.
                    if ((i & 1) != 0) {
                        Car car2 = checkpoints[currentTrack.checkpointIds[i]];
                        setCheckpointState(car2, 4);
                        car2.transform.get(m);
                        m[7] = 5.0f;
                        FixedMath.setMatrix(car2.transform, m);
                        car2.enabled = false;
                        break;
                    } else {
                        Car car = checkpoints[currentTrack.checkpointIds[i]];
                        car.transform.get(m);
                        m[7] = 1.5f;
                        FixedMath.setMatrix(car.transform, m);
                        setCheckpointState(car, 2);
                        Marker marker = (Marker) checkpoints[currentTrack.checkpointIds[i]].marker;
                        // Without force an existing marker is reused, so restarts keep the markers
                        // created by startRace.
                        if (marker == null || force) {
                            marker = createMarker((i >> 1) % 2);
                            checkpoints[currentTrack.checkpointIds[i]].marker = marker;
                        }
                        m[7] = 0.0f;
                        marker.position.clear();
                        FixedMath.setMatrix(marker.transform, m);
                        marker.position.transform(marker.transform);
                        marker.setState(4, true);
                        marker.enabled = i == 0;
                        car.enabled = i == 0;
                        break;
                    }
                // Type 1 puts every entry in state 2 at y 1.5 with only the first enabled. Type 2
                // sets all entries to state 0 and enables them all at once. Type 3 uses state 0
                // with only the first enabled.
                case 1:
                    Car car3 = checkpoints[currentTrack.checkpointIds[i]];
                    car3.transform.get(m);
                    m[7] = 1.5f;
                    FixedMath.setMatrix(car3.transform, m);
                    setCheckpointState(car3, 2);
                    car3.enabled = i == 0;
                    break;
                case 2:
                    Car car4 = checkpoints[currentTrack.checkpointIds[i]];
                    setCheckpointState(car4, 0);
                    car4.enabled = true;
                    break;
                case 3:
                    Car car5 = checkpoints[currentTrack.checkpointIds[i]];
                    setCheckpointState(car5, 0);
                    car5.enabled = i == 0;
                    break;
            }
        }
    }

    /**
     * Starts a new race with the current GameScreen selections.
     * Initializes the track, resets racer state, and resumes rendering/logic.
     */
    public final void startScene() {
        // Resets per-race state for the current selection without rebuilding meshes or racers.
        // running is set last, so update and paintContent start only after everything is reset.
        lastStateTime = 0L;
        int typeIndex;
        savedScene = null;
        sceneReady = false;
        // Uses the same selection decoding as startRace; the two must stay in step.
        int selection = GameScreen.saveData[12];
        typeIndex = selection / 8;
        int difficultyIndex = selection % 8 / 4;
        int trackIndex = selection % 8;
        if (typeIndex == 0) {
            if (difficultyIndex == 0) {
                raceType = 0;
            } else {
                raceType = 1;
            }
            if (raceType == 0) {
                GameScreen.saveData[13] = 1;
            } else {
                GameScreen.saveData[13] = 0;
            }
        } else if (typeIndex == 1) {
            raceType = 3;
        } else if (typeIndex == 2) {
            raceType = 2;
        }
        currentTrack = Palette.trackGroups[typeIndex].tracks[trackIndex];
        trackLength = currentTrack.checkpointIds.length;
        Enumeration enumeration = racers.elements();
        while (enumeration.hasMoreElements()) {
            Racer r = (Racer) enumeration.nextElement();
            r.reset();
            if (r.type == 3) {
                r.visible = false;
            }
        }
        mode = 0;
        lastModeChangeTime = 0;
        elapsedTicks = 0;
        raceTime = 0;
        // Starting messageTime at -2000 lets the first message be accepted at once and hides any
        // old one.
        messageTime = -2000;
        overviewActive = false;
        // Setting lastFrameTime to now makes the first syncFrameTime wait 50 ms from this point
        // rather than measuring the loading time.
        lastFrameTime = MMApp.getTime();
        previousFrameTime = lastFrameTime - 50L;
        // false reuses the markers created at the first start.
        assignCheckpointRoles(false);
        running = true;
        paused = false;
    }

    /**
     * Tests two segments for intersection; the crossing point is stored in intersectResult.
     */
    public static final boolean segmentsIntersect(int x1, int z1, int x2, int z2, int x3, int z3, int x4, int z4) {
        // Inputs are 16.16 coordinates. Each segment gives a line a x + b z + c = 0, with c
        // divided by 65536. If the other segment's endpoints give the same sign for either line,
        // the segments do not cross.
        long scale = 65536L;
        long a1 = z1 - z2;
        long b1 = x2 - x1;
        long c1 = ((long) z2 * x1 - (long) x2 * z1) / scale;
        if (sign((int) ((a1 * x3 + b1 * z3) / scale + c1)) == sign((int) ((a1 * x4 + b1 * z4) / scale + c1))) {
            return false;
        }
        long a2 = z3 - z4;
        long b2 = x4 - x3;
        long c2 = ((long) z4 * x3 - (long) x4 * z3) / scale;
        if (sign((int) ((a2 * x1 + b2 * z1) / scale + c2)) == sign((int) ((a2 * x2 + b2 * z2) / scale + c2))) {
            return false;
        }
        // The crossing point is solved from the two line equations. When b1 is zero the system is
        // solved for z first, and a first segment of zero length returns false.
        if (b1 != 0L) {
            intersectResult[0] = (int) ((b2 * c1 - b1 * c2) / ((b1 * a2 - b2 * a1) / scale));
            intersectResult[1] = (int) (-(a1 * intersectResult[0] + c1 * scale) / b1);
        } else {
            if (a1 == 0L) {
                return false;
            }
            intersectResult[1] = (int) ((a2 * c1 - a1 * c2) / ((a1 * b2 - a2 * b1) / scale));
            intersectResult[0] = (int) (-(b1 * intersectResult[1] + c1 * scale) / a1);
        }
        return true;
    }

    /**
     * Records raceTime so that modes 3 and 4 can wait 3000 ms from the change.
     */
    public final void setMode(int i) {
        lastModeChangeTime = raceTime;
        mode = i;
    }

    /**
     * Updates game modes and handles transitions.
     */
    public final void updateMode() {
        switch (mode) {
            case 0:
                // The countdown ends once raceTime passes 9000.
                if (raceTime > 9000) {
                    setMode(1);
                    break;
                }
                break;
            case 1:
                // Fires when the previous call's time was at most 10000 and this call's is at
                // least 10000, showing the start message for the race type.
                if (lastStateTime <= 10000L && raceTime >= 10000) {
                    String msg = null;
                    if (raceType == 0) {
                        msg = LoadingScreen.getString(221);
                    } else if (raceType != 1) {
                        switch (raceType) {
                            case 2:
                                msg = LoadingScreen.getString(243);
                                break;
                            case 3:
                                msg = LoadingScreen.getString(242);
                                break;
                        }
                    } else {
                        msg = LoadingScreen.getString(225);
                    }
                    showMessage(msg, 0);
                }
                // A type 0 race ends when the time since the last checkpoint exceeds the limit for
                // the current pair.
                if (raceType == 0 && elapsedTicks - playerRacer.checkpointTime > Palette.timeLimits[GameScreen.saveData[12] % 4][playerRacer.nextCheckpoint >> 1]) {
                    setMode(2);
                    break;
                }
                break;
            case 2:
                // Only race types 0 and 1 open the result screen here. The player wins with
                // forceWin, or by being first with no next checkpoint left.
                if (raceType != 0 && raceType != 1) {
                    break;
                }
                paused = true;
                GameScreen.openResultScreen(Racer.forceWin || (playerRacer.rank == 1 && playerRacer.nextCheckpoint == -1));
                break;
            case 3:
                // After 3000 ms the current checkpoint's marker is hidden, the player advances,
                // and the next checkpoint, if there is one, is enabled.
                if (raceTime - lastModeChangeTime > 3000) {
                    Car ocar = playerRacer.getCurrentCheckpoint();
                    ((Marker) ocar.marker).enabled = false;
                    playerRacer.advanceCheckpoint();
                    Car car = playerRacer.getCurrentCheckpoint();
                    if (car != null) {
                        car.enabled = true;
                    }
                    showMessage(LoadingScreen.getString(222), 0);
                    setMode(1);
                    break;
                }
                break;
            case 4:
                // After 3000 ms the marker of the checkpoint before nextCheckpoint and the current
                // checkpoint are hidden, and the player advances. The next checkpoint and its
                // marker are then shown, and the checkpoint time is reset.
                if (raceTime - lastModeChangeTime > 3000) {
                    ((Marker) checkpoints[currentTrack.checkpointIds[playerRacer.nextCheckpoint - 1]].marker).enabled = false;
                    playerRacer.getCurrentCheckpoint().enabled = false;
                    playerRacer.advanceCheckpoint();
                    Car car2 = playerRacer.getCurrentCheckpoint();
                    if (car2 != null) {
                        car2.enabled = true;
                        ((Marker) car2.marker).enabled = true;
                        showMessage(LoadingScreen.getString(221), 0);
                    }
                    playerRacer.checkpointTime = elapsedTicks;
                    playerRacer.onCheckpoint();
                    setMode(1);
                    break;
                }
                // Until the 3000 ms are up, the gurney moves half the player's direction on each
                // update, with a vertical step taken from bobPhase.
                try {
                    Vector3Fixed.beginScope();
                    Vector3Fixed v = playerRacer.direction.copy().scale(32768);
                    v.y = (int) ((long) bobPhase * 3276L >> 16);
                    bobPhase -= 16052.0f;
                    gurneyTransform.postTranslate(v.x / 65536.0f, v.y / 65536.0f, v.z / 65536.0f);
                } finally {
                    Vector3Fixed.endScope();
                }
                break;
            default:
                break;
        }
        // Stored after the switch, so the next call sees this call's time.
        lastStateTime = raceTime;
    }

    /**
     * Sets trafficCount to three times saveData[7]; called on race start and on resume.
     */
    public final void updateTraffic() {
        trafficCount = 3 * GameScreen.saveData[7];
    }

    /**
     * Ranks the player and rivals by repeated selection. Each pass takes the unranked racer left
     * as best by the isAhead scan and gives it the next rank, starting at 1. Rank 1 sets leaderId
     * to that racer's colour, and traffic racers are never ranked.
     */
    public final void updateRanking() {
        // Ranks are cleared first, because 0 marks a racer as unranked during the passes.
        playerRacer.rank = 0;
        int rc = racers.size();
        for (int i = 0; i < rc; i++) {
            Racer r = (Racer) racers.elementAt(i);
            if (r.type == 2) {
                r.rank = 0;
            }
        }
        int next = 1;
        for (int i2 = 0; i2 < rc; i2++) {
            Racer r2 = (Racer) racers.elementAt(i2);
            if (r2.type == 2 || r2.type == 1) {
                Racer best = null;
                for (int i3 = 0; i3 < rc; i3++) {
                    Racer r3 = (Racer) racers.elementAt(i3);
                    if ((r3.type == 2) || (r3.type == 1)) {
                        if ((r3.rank == 0) && ((best == null) || (r3.isAhead(best)))) {
                            best = r3;
                        }
                    }
                }
                if (next == 1) {
                    leaderId = best.colorIndex;
                }
                best.rank = next++;
            }
        }
    }

    /**
     * Background worker thread entry used to initialize race assets before play.
     */
    public final void run() {
        try {
            // Clears the image cache and loads the 3D worlds before building the race. Any failure
            // is printed and the race is left unbuilt.
            for (int i = 0; i < LoadingScreen.cache.length; i++) {
                LoadingScreen.cache[i] = null;
            }
            System.gc();
            LoadingScreen.loadWorlds();
            System.gc();
            MMApp.sleep(100);
            startRace();
            System.gc();
            MMApp.sleep(100);
        } catch (Throwable t) {
            System.out.println("e");
            System.gc();
            t.printStackTrace();
        }
    }

    /**
     * Starts the music if saveData[1] is set. When no race exists, it creates one, inserts it at
     * index 0 of SceneStack.stack and starts a thread running run(), so loading continues after
     * this method returns.
     */
    public static final void loadScene() {
        System.gc();
        Racer.forceWin = false;
        System.gc();
        MMApp.sleep(100);
        if (GameScreen.saveData[1] != 0) {
            LoadingScreen.startMusic();
        }
        if (instance == null) {
            instance = new RaceScene();
            instance.paused = false;
            SceneStack.stack.insertElementAt(instance, 0);
            new Thread(instance).start();
        }
        System.gc();
        MMApp.sleep(100);
        System.gc();
    }

    /**
     * Unpauses the race and resets the frame clock, so the next syncFrameTime waits from now
     * instead of measuring the paused time. It also rereads the traffic density.
     */
    public static final void resumeScene() {
        Racer.forceWin = false;
        if (instance != null) {
            System.gc();
            MMApp.sleep(100);
            instance.lastFrameTime = MMApp.getTime();
            instance.previousFrameTime = instance.lastFrameTime - 50L;
            instance.paused = false;
            instance.updateTraffic();
            System.gc();
            MMApp.sleep(100);
        }
    }

    /**
     * Destroys the current scene instance and releases held resources.
     */
    public static final void destroyScene() {
        if (instance != null) {
            instance.paused = false;
        }
        Racer.forceWin = false;
        System.gc();
        MMApp.sleep(100);
        // The instance is released before being cleared, then the image cache is emptied and the
        // worlds are unloaded. The next loadScene builds a new instance.
        if (instance != null) {
            instance.release();
        }
        instance = null;
        for (int i = 0; i < LoadingScreen.cache.length; i++) {
            LoadingScreen.cache[i] = null;
        }
        System.gc();
        LoadingScreen.unloadWorlds();
        System.gc();
        MMApp.sleep(100);
    }

    /**
     * Restarts the existing race through startScene, keeping its meshes, racers and markers.
     */
    public static final void restartScene() {
        if (instance != null) {
            instance.paused = false;
        }
        Racer.forceWin = false;
        if (instance != null) {
            System.gc();
            MMApp.sleep(100);
            instance.startScene();
            System.gc();
            MMApp.sleep(100);
        }
    }

    /**
     * Draws each visible wall: the first four with arc strips 14 and 15 alternating by index, the
     * rest with their length slot. The field of view is 51471/65536 radians, about 45 degrees,
     * widened by the player's speedFactor. The far plane is 1000 for the arc walls and drops to
     * 200 from the first house wall on, which also applies to everything rendered after this call.
     */
    public final void renderWalls() {
        int limit = 0;
        mainCamera.setPerspective((float) Math.toDegrees((51471 + (int) (playerRacer.speedFactor * 524L >> 16)) / 65536.0f), (BaseCanvas.canvasWidth << 16) / BaseCanvas.canvasHeight / 65536.0f, 1.0f, 1000.0f);
        short[] s = RaceScene.wallSegments;
        for (int i = 0; i < s.length; i += 4) {
            int idx = i >> 2;
            if (segmentVisible[idx]) {
                if (idx < 4) {
                    graphics3D.render(segmentVertices[14 + (idx & 1)], segmentIndices[14 + (idx & 1)], arcAppearance, segmentTransforms[idx]);
                } else {
                    if (limit == 0) {
                        mainCamera.setPerspective((float) Math.toDegrees((51471 + (int) (playerRacer.speedFactor * 524L >> 16)) / 65536.0f), (BaseCanvas.canvasWidth << 16) / BaseCanvas.canvasHeight / 65536.0f, 1.0f, 200.0f);
                        limit = 1;
                    }
                    short id = segmentTextures[idx];
                    graphics3D.render(segmentVertices[id], segmentIndices[id], houseAppearance, segmentTransforms[idx]);
                }
            }
        }
    }

    /**
     * Tests markers, racers, checkpoints, pickups, trees and walls against a horizontal view wedge
     * around the camera heading and a 200-unit range, writing the visibility flags that
     * paintContent and renderWalls read. It also collects walls within 100 units into nearSegments
     * for collideWithWalls. A pickup's colour is marked found when the player comes within 4 units
     * of it.
     */
    public final void updateCameraAndVisibility() {
        updateCameraPoints();
        // The view direction and the camera position, each multiplied by 256, taken from the two
        // camera points.
        int dx = (int) (256.0f * (cameraPoints[0] - cameraPoints[4]));
        int dz = (int) (256.0f * (cameraPoints[2] - cameraPoints[6]));
        int cx = (int) (256.0f * cameraPoints[0]);
        int cz = (int) (256.0f * cameraPoints[2]);
        // left and right edges of the view cone as line equations
        int leftX = 237 * dx + 98 * dz >> 8;
        int leftZ;
        int leftA = leftZ = -98 * dx + 237 * dz >> 8;
        int leftB = -leftX;
        int leftC = leftX * cz - leftZ * cx >> 8;
        // (237, 98)/256 is a rotation whose squared terms sum to about 1, turning the view
        // direction by about 22 degrees either way to give the two edges.
        int rightX = 237 * dx - 98 * dz >> 8;
        int rightZ;
        int rightA = rightZ = 98 * dx + 237 * dz >> 8;
        int rightB = -rightX;
        int rightC = rightX * cz - rightZ * cx >> 8;
        // A point is inside the wedge when the left line gives at most 0 and the right line at
        // least 0. It is in range when its squared distance from the camera is under 40000, that
        // is 200 units. The same test repeats for every object type below.
        int i = 0;
        int mc = markers.size();
        while (i < mc) {
            Marker mk = (Marker) markers.elementAt(i);
            if (mk.enabled) {
                // Markers and racers hold 16.16 positions, so they are shifted to whole units to
                // match the line coefficients.
                int mx = mk.position.x >> 16;
                int mz = mk.position.z >> 16;
                if (leftA * mx + leftB * mz + leftC <= 0 && rightA * mx + rightB * mz + rightC >= 0) {
                    int tx = mx - (cx >> 8);
                    int tz = mz - (cz >> 8);
                    if (((tx * tx) + (tz * tz)) < 40000) {
                        mk.visible = true;
                    } else {
                        mk.visible = false;
                    }
                } else {
                    mk.visible = false;
                }
            }
            i++;
        }
        int i2 = 0;
        int racerCount = racers.size();
        while (i2 < racerCount) {
            Racer rc = (Racer) racers.elementAt(i2);
            // Inactive racers are hidden, and the player is always visible.
            if (!rc.active) {
                rc.visible = false;
            } else if (rc == playerRacer) {
                rc.visible = true;
            } else {
                int rx = rc.position.x >> 16;
                int rz = rc.position.z >> 16;
                if (leftA * rx + leftB * rz + leftC <= 0 && rightA * rx + rightB * rz + rightC >= 0) {
                    int tx2 = rx - (cx >> 8);
                    int tz2 = rz - (cz >> 8);
                    if (((tx2 * tx2) + (tz2 * tz2)) < 40000) {
                        rc.visible = true;
                    } else {
                        rc.visible = false;
                    }
                } else {
                    rc.visible = false;
                }
            }
            i2++;
        }
        for (int j = 0; j < trackLength; j++) {
            Car c = checkpoints[currentTrack.checkpointIds[j]];
            if (c.enabled) {
                c.transform.get(scratchMatrix);
                // Checkpoint translations are already whole units, stored as floats.
                int cxf = (int) scratchMatrix[3];
                int czf = (int) scratchMatrix[11];
                if (leftA * cxf + leftB * czf + leftC <= 0 && rightA * cxf + rightB * czf + rightC >= 0) {
                    int tx3 = cxf - (cx >> 8);
                    int tz3 = czf - (cz >> 8);
                    if (((tx3 * tx3) + (tz3 * tz3)) < 40000) {
                        c.visible = true;
                    } else {
                        c.visible = false;
                    }
                } else {
                    c.visible = false;
                }
            }
        }
        // Allocated on the first pass, from the pickup count loaded by then.
        if (pickupVisible == null) {
            pickupVisible = new boolean[pickupIds.size()];
        }
        for (int i5 = 0; i5 < pickupVisible.length; i5++) {
            int id = ((Integer) pickupIds.elementAt(i5)).intValue();
            // Pickups whose colour is saved or already found are hidden. Otherwise, coming within
            // 4 units of the player (16 squared) marks the colour as found.
            if (GameScreen.saveData[22 + id] != 0 || GameScreen.foundColors[id] != 0) {
                pickupVisible[i5] = false;
            } else {
                GridCell.getPickupTransform(i5, scratchTransform);
                scratchTransform.get(scratchMatrix);
                int px = (int) scratchMatrix[3];
                int pz = (int) scratchMatrix[11];
                int qx = px - (playerRacer.position.x >> 16);
                int qz = pz - (playerRacer.position.z >> 16);
                if (qx * qx + qz * qz < 16) {
                    GameScreen.markColorFound(id);
                }
                if (leftA * px + leftB * pz + leftC <= 0 && rightA * px + rightB * pz + rightC >= 0) {
                    int tx4 = px - (cx >> 8);
                    int tz4 = pz - (cz >> 8);
                    if (((tx4 * tx4) + (tz4 * tz4)) < 40000) {
                        pickupVisible[i5] = true;
                    } else {
                        pickupVisible[i5] = false;
                    }
                } else {
                    pickupVisible[i5] = false;
                }
            }
        }
        if (treeVisible == null) {
            treeVisible = new boolean[treePositions.size()];
        }
        for (int i7 = 0; i7 < treeVisible.length; i7++) {
            Vector3Fixed v = (Vector3Fixed) treePositions.elementAt(i7);
            int vx = v.x >> 16;
            int vz = v.z >> 16;
            if (leftA * vx + leftB * vz + leftC <= 0 && rightA * vx + rightB * vz + rightC >= 0) {
                int tx5 = vx - (cx >> 8);
                int tz5 = vz - (cz >> 8);
                if (((tx5 * tx5) + (tz5 * tz5)) < 40000) {
                    treeVisible[i7] = true;
                } else {
                    treeVisible[i7] = false;
                }
            } else {
                treeVisible[i7] = false;
            }
        }
        // Walls are checked by their endpoints only.
        nearSegmentCount = 0;
        short[] s = RaceScene.wallSegments;
        for (int i8 = 0; i8 < s.length; i8 += 4) {
            short x1 = s[i8 + 0];
            short z1 = s[i8 + 1];
            short x2 = s[i8 + 2];
            short z2 = s[i8 + 3];
            int side1 = sign(leftA * x1 + leftB * z1 + leftC);
            int side2 = sign(rightA * x1 + rightB * z1 + rightC);
            int side3 = sign(leftA * x2 + leftB * z2 + leftC);
            int side4 = sign(rightA * x2 + rightB * z2 + rightC);
            int t1x = x1 - (cx >> 8);
            int t1z = z1 - (cz >> 8);
            int t2x = x2 - (cx >> 8);
            int t2z = z2 - (cz >> 8);
            int d1 = (t1x * t1x) + (t1z * t1z);
            int d2 = (t2x * t2x) + (t2z * t2z);
            // An endpoint within 100 units puts the wall in nearSegments for collisions, whether
            // or not the wall is visible.
            if (d1 < 10000 || d2 < 10000) {
                nearSegments[nearSegmentCount] = (short) (i8 >> 2);
                nearSegmentCount++;
            }
            // A wall is hidden when both ends lie outside the same edge, when its normal points
            // along both edge directions, or when neither end is within 200 units. The first four
            // walls skip the range check.
            if ((side1 == side3 && side1 > 0) || (side2 == side4 && side2 < 0)) {
                segmentVisible[i8 >> 2] = false;
            } else {
                int nx = z2 - z1;
                int nz = x1 - x2;
                if (leftX * nx + leftZ * nz > 0 && rightX * nx + rightZ * nz > 0) {
                    segmentVisible[i8 >> 2] = false;
                } else {
                    segmentVisible[i8 >> 2] = i8 < 16 || d1 < 40000 || d2 < 40000;
                }
            }
        }
    }

    /**
     * Rewrites the two reference points and transforms them by cameraTransform, so the visibility
     * and spawn code see current world positions.
     */
    public final void updateCameraPoints() {
        cameraPoints[0] = 0.0f;
        cameraPoints[1] = 0.0f;
        cameraPoints[2] = 0.0f;
        cameraPoints[3] = 1.0f;
        cameraPoints[4] = 0.0f;
        cameraPoints[5] = 0.0f;
        cameraPoints[6] = 1.0f;
        cameraPoints[7] = 1.0f;
        cameraTransform.transform(cameraPoints);
    }

    /**
     * While racing, places hidden traffic racers that are more than about 66 units (4444 squared)
     * from the player at a waypoint of the grid cell findGridCell picks. A waypoint is skipped if
     * another hidden traffic racer near the player travels from or to it, or if it lies within
     * that distance of the player. With trafficCount zero, all traffic is hidden and made inactive
     * instead.
     */
    private final void updateSpawns() {
        if (mode != 1) {
            return;
        }
        if (trafficCount == 0) {
            int rc = racers.size();
            for (int i = 0; i < rc; i++) {
                Racer r = (Racer) racers.elementAt(i);
                if (r.type == 3) {
                    r.active = false;
                    r.visible = false;
                }
            }
            return;
        }
        updateCameraPoints();
        int racerCount = racers.size();
        for (int i2 = 0; i2 < racerCount; i2++) {
            Racer rc2 = (Racer) racers.elementAt(i2);
            if (rc2.type == 3) {
                int dx = (rc2.position.x - playerRacer.position.x) >> 16;
                int dz = (rc2.position.z - playerRacer.position.z) >> 16;
                GridCell cell;
                if (!rc2.visible && (dx * dx) + (dz * dz) > 4444 && (cell = findGridCell()) != null && cell.waypointCount > 0) {
                    for (int j = 0; j < cell.waypointCount; j++) {
                        boolean blocked = false;
                        Waypoint wp = waypoints[cell.waypointIds[j]];
                        for (int k = 0; k < racerCount; k++) {
                            Racer other = (Racer) racers.elementAt(k);
                            if (other.type == 3) {
                                int odx = (other.position.x - playerRacer.position.x) >> 16;
                                int odz = (other.position.z - playerRacer.position.z) >> 16;
                                if (!other.visible && (odx * odx) + (odz * odz) < 4444 && (other.fromWaypoint == wp || other.toWaypoint == wp)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        }
                        int wdx = (wp.position.x - playerRacer.position.x) >> 16;
                        int wdz = (wp.position.z - playerRacer.position.z) >> 16;
                        if (!blocked && (wdx * wdx) + (wdz * wdz) > 4444) {
                            // A negative start index passes the waypoint id on to respawn.
                            rc2.startIndex = -cell.waypointIds[j];
                            rc2.respawn();
                            rc2.visible = true;
                            rc2.active = true;
                            break;
                        }
                        // Each waypoint that does not fit leaves the racer hidden and inactive,
                        // unless a later waypoint places it.
                        rc2.visible = false;
                        rc2.active = false;
                    }
                }
            }
        }
    }

    /**
     * Picks the grid cell ahead of, left of or right of the player, cycling each call.
     */
    public final GridCell findGridCell() {
        try {
            // The view direction is computed as in the visibility pass. Because dx already holds
            // 256 times the direction, the ahead, left and right offsets come out as unit vectors
            // in 16.16.
            int dx = (int) (256.0f * (cameraPoints[0] - cameraPoints[4]));
            int dz = (int) (256.0f * (cameraPoints[2] - cameraPoints[6]));
            int aheadX = 256 * dx;
            int aheadZ = 256 * dz;
            int leftX = 237 * dx + 98 * dz;
            int leftZ = -98 * dx + 237 * dz;
            int rightX = 237 * dx - 98 * dz;
            int rightZ = 98 * dx + 237 * dz;
            int x;
            int z;
            // Successive calls cycle through ahead, left and right; each target point lies 100
            // units from the player.
            int pick = spawnCounter++ % 3;
            if (pick == 0) {
                x = playerRacer.position.x + 200 * aheadX / 2;
                z = playerRacer.position.z + 200 * aheadZ / 2;
            } else if (pick == 1) {
                x = playerRacer.position.x + 200 * leftX / 2;
                z = playerRacer.position.z + 200 * leftZ / 2;
            } else {
                x = playerRacer.position.x + 200 * rightX / 2;
                z = playerRacer.position.z + 200 * rightZ / 2;
            }
            // 1310/65536 is about 1/50, so each cell is about 50 units wide. A point 60 units past
            // the origin gives (60 * 65536 * 1310 >> 16) >> 16 = 1. An index outside gridCells
            // throws and returns null, and an unlisted cell is null as well.
            int cellX = (int) ((long) (x - gridOriginX) * 1310 >> 16) >> 16;
            int cellZ = (int) ((long) (z - gridOriginY) * 1310 >> 16) >> 16;
            return gridCells[cellX + cellZ * gridWidth];
        } catch (Exception e) {
            return null;
        }
    }
}
