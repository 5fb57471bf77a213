/*
 * Drives the start-up sequence and holds resource helpers that other screens call statically. A
 * LoadingScreen moves through the states two splash images, a wrapped text prompt, then the
 * loading message: update advances one state once the current one has been shown for over two
 * seconds and the next one's resource is ready. loadImages runs the actual loading: it loads the
 * string table and fonts, then every image, then ticks until the splash sequence reaches the
 * loading state. The static helpers read string tables, custom .obj/.tex model files, M3G worlds
 * and MIDI music, keeping results in shared static fields such as images, fonts, strings and
 * midiPlayer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Start-up screen stepping through two splash images, a text prompt and
 * the loading state, advanced by {@link #setState}. Also holds resource
 * loading shared with other screens (models, appearances, strings, music).
 */
public final class LoadingScreen extends BaseCanvas {

    /**
     * Indexed by getImage and loadImages, so entries must keep their order: index 0 and 1 are the
     * two splash images, and index 2 is the image whose presence lets the loading state begin.
     */
    public static String[] imagePaths = new String[] {
        "/if.png",
        "/ms.png",
        "/softbuttons.png",
        "/menu_bottom.png",
        "/menu_right.png",
        "/menu_left.png",
        "/menu_top.png",
        "/menu_caption.png",
        "/menu_common.png",
        "/menu_raceicons.png",
        "/menu_caricons.png",
        "/menu_loading.png",
        "/menu_helpgame.png",
        "/menu_level_photos.png",
        "/menu_level_panel.png",
        "/menu_persons.png",
        "/triumph_map.png",
        "/speedometer.png",
        "/digits.png",
        "/digitsr.png",
        "/123go.png",
        "/splash_title.png",
        "/sky.png",
        "/menuback.png"
    };

//// LOADING SCREEN STATES ////////////////////////////////////////////////////
//// Advanced in order by advance()
    public static final int STATE_LOGO1          = 1;
    /**
     * update steps the state by one, so these values must stay consecutive and match the indices
     * of stateStartTimes.
     */
    public static final int STATE_LOGO2          = 2;
    public static final int STATE_WAIT           = 3;
    public static final int STATE_LOAD_RESOURCES = 4;


    /**
     * Four entries, matching the four car names below.
     */
    public static Object[] cache = new Object[ 4 ];

    public static String[] carNames = new String[] {
        "mini",
        "ambulance",
        "avalanche",
        "majestic"
    };
    ///////////////////////////////////////////////////////////////
    //// RESOURCES EMBEDDED IN JAR (static refernces) /////////////
    ///////////////////////////////////////////////////////////////
    public static World pedestrianWorld;
    public static World hsWorld;
    public static World markWorld;
    public static World boxWorld;
    public static World gurneyWorld;
    public static World jumperWorld;
    public static World arrowWorld;

    /**
     * Triples of face, style and size; loadLanguageStrings turns each triple into one entry of
     * fonts, giving six fonts.
     */
    public static int[] fontSpecs = new int[] {
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_SMALL,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_LARGE
    };
    /**
     * Same six slots as fontSpecs but with no small sizes; loadLanguageStrings uses it for the ru,
     * uk and bg string tables.
     */
    public static int[] cyrillicFontSpecs = new int[] {
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_MEDIUM,
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_LARGE
    };





    ////////////////////////////////////////////////////////////////////////////
    //// Loading state-machine (linear load of resources) //////////////////////
    ////////////////////////////////////////////////////////////////////////////


    public static short imagesLoaded;
    /**
     * Total shown by the loading progress; loadImages subtracts one for each null car name.
     */
    public static short imageCount;
    public static Image[] images;
    /**
     * Sized as one font per specification triple, so both spec tables must hold the same number of
     * triples.
     */
    public static Font[] fonts = new Font[ fontSpecs.length / 3 ];
    public static Player midiPlayer;            // plays the menu music

    /**
     * Start time of each state, indexed by state value 0..4; zero means the state has not been
     * entered yet.
     */
    private long[] stateStartTimes = new long[ 5 ];
    private int state;
    /**
     * Prompt text split to fit the screen, built by setState when entering STATE_WAIT and read by
     * paintFrame.
     */
    private String[] wrappedLines;
    

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //// Methods ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    public static void loadLanguage()
    {
        // use the first language whose string table loads
        for (int i = 0; i < languages.length; i++)
            if (loadLanguageStrings(languages[i]))
                break;
    }

    /**
     * Decodes only 1-, 2- and 3-byte UTF-8 sequences into chars; the lead byte's marker bits are
     * masked off and each continuation byte adds its low six bits. Example: bytes C3 A9 give
     * ((0x03)<<6)|0x29 = 0xE9.
     */
    public final static String decodeUtf8(byte[] buf, int offset,int length)
    {
        StringBuffer tmp=new StringBuffer(1024);
        int c,i,num;
        for(i=0;i<length;i++)
        {
            c=buf[offset+i];
            if((c&0x80)!=0)
            {
                num = 0;

                if((c&0xf0)==0xe0)
                {
                    num = 3;
                    c &= 0x0f;
                }
                else if((c&0xe0)==0xc0)
                {
                    num = 2;
                    c &= 0x1f;
                }
                else
                {
                    // skip bytes that start no 2- or 3-byte sequence
                    continue;
                }

                for(int j = 1; j < num; j++)
                {
                    i++;
                    // Moves i past each continuation byte, so the outer loop resumes at the next
                    // sequence.
                    c=(c<<6)|(buf[offset+i]&0x3f);
                }
            }
            tmp.append((char)c);
        }
        return tmp.toString();
    }

    public static final boolean loadLanguageStrings(String language)
    {
        try
        {
            byte data[] = readResource("/" + language + ".str");
            // The first two bytes hold the string count, high byte first; for example 0x01 0x2C
            // gives 300 entries.
            strings = new String[ ( ( ( data[ 0 ] & 0xFF ) << 8 ) | ( data[ 1 ] & 0xFF ) ) ];
            int index = 2,
                strCnt = 0;

            // Each string is UTF-8 ending with a zero byte; index moves past the terminator to the
            // next string.
            while( strCnt < strings.length )
            {
                int length = 0;
                while( data[ index + length ] != 0 ) length ++;

                strings[ strCnt ] = decodeUtf8( data, index, length );
                index += ( length + 1 );
                strCnt ++;
            }

            // load fonts
            int[] fSpecs = fontSpecs;
            // Cyrillic languages get the medium and large font set.
            if (language.compareTo("ru") == 0 || language.compareTo("uk") == 0 || language.compareTo("bg") == 0)
                fSpecs = cyrillicFontSpecs;
            int c = 0;

            for( int i = 0; i <fSpecs.length; i += 3 ) {
                fonts[ c++ ] = Font.getFont( fSpecs[ i + 0 ], fSpecs[ i + 1 ], fSpecs[ i + 2 ] );
            }

            // A missing file makes readResource return null, so indexing data throws and the
            // method returns false, letting loadLanguage try the next language.
            return true;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the whole resource one byte at a time until read returns -1; returns null on any
     * failure, including a missing resource, whose null stream makes read throw.
     */
    public final static byte[] readResource( String path )
    {
        InputStream is = null;
        try
        {
            is = MMApp.app.getClass().getResourceAsStream( path );
            ByteArrayOutputStream resStr = new ByteArrayOutputStream();
            int ch = is.read();
            while( ch >= 0 )
            {
                resStr.write( ch );
                ch = is.read();
            }
            return resStr.toByteArray();
        } catch( Exception e ) {
            return null;
        } finally {
            try {
                if( is != null ) is.close();
            } catch( Throwable t ) {}
        }
    }

    /** Looks up a string in the current string table. Returns the id-th string. */
    public final static String getString(int id) {
        try {
            return strings[ id ];
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * saveData[1] holds the music setting: 0 is off and 1 is on. The call flips it and returns
     * true when music has just been switched off and false when switched on; if the start or stop
     * throws, the saved flag is left unchanged.
     */
    public static boolean toggleMusic() {
        boolean active = (GameScreen.saveData[1] == 0);
        try {
            if (active) startMusic();
            else stopMusic();
            GameScreen.saveData[1] = (byte)(active ? 1 : 0);
        }catch (Throwable t) {   }
        return !active;
    }

    /** Stops and releases the background music player. */
    public static void stopMusic() {
        if (midiPlayer != null) {
            // A failing stop is ignored so that the player is still closed and released.
            try { midiPlayer.stop(); } catch (Exception ex) {};
            midiPlayer.close();
            midiPlayer = null;
            System.gc();
        }
    }

    /** Starts looping background music for menu screens unless it is already playing. */
    public static void startMusic() {
        // Avoids restarting a tune that is already playing; a player in any other state is closed
        // and rebuilt below.
        if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            return;
        }
        try {
            try {
                if (midiPlayer != null) {
                    midiPlayer.close();
                    midiPlayer = null;
                    System.gc();
                }
            } catch (Exception ex) {};
            midiPlayer = Manager.createPlayer(new ByteArrayInputStream(readResource("/menu_background.mid")), "audio/midi");
            // A loop count of -1 repeats the tune without end.
            midiPlayer.setLoopCount(-1);
            midiPlayer.start();
        } catch (Exception ex) {
            ex.toString();
            ex.printStackTrace();
            // After a failure, the half-built player is closed so that midiPlayer is either a
            // started player or null.
            if (midiPlayer != null) {
                midiPlayer.close();
                midiPlayer = null;
                System.gc();
            }
        }
    }
    /**
     * Brings the player in line with the saved setting, where 1 means on.
     */
    public static void syncMusic() {
        boolean active = (GameScreen.saveData[1] == 1);
        if (active) startMusic();
        else stopMusic();
    }

    public static void pauseMusic() {
        stopMusic();
    }

    /**
     * Any non-zero saved setting restarts the music.
     */
    public static void restoreMusic() {
        if (GameScreen.saveData[1] == 0) return;
        startMusic();
    }

    /**
     * Models from loadModel are Object arrays: slot 0 holds the VertexBuffer, 1 the
     * TriangleStripArray, 2 the Transform, 3 the resource id, and 4 onward one Appearance per
     * palette frame.
     */
    public final static VertexBuffer getVertexBuffer(Object model) {
        Object[] arr = (Object[])model;
        return (VertexBuffer)arr[0];
    }
    public final static IndexBuffer getIndexBuffer(Object model) {
        Object[] arr = (Object[])model;
        return (IndexBuffer)arr[1];
    }
    /**
     * Frames past the end fall back to frame 0; a missing appearance is loaded from the .tex file
     * on first use, and if that throws IOException the result is null.
     */
    public final static Appearance getAppearance(Object model, int frame) {
        Object[] arr = (Object[])model;
        if (4 + frame >= arr.length) frame = 0;
        if (arr[4 + frame] == null) try {
            loadAppearance(model, frame);
        } catch (IOException e) {}
        return (Appearance)arr[4 + frame];
    }
    public final static Transform getTransform(Object model) {
        Object[] arr = (Object[])model;
        return (Transform)arr[2];
    }

    /**
     * The .tex files store shorts low byte first while DataInputStream reads high byte first, so
     * each value is swapped; for example 0x3412 becomes 0x1234.
     */
    public final static short swapBytes(short s) {
        return (short)(((s&0xff)<<8) | ((s>>8)&0xff));
    }

    /**
     * The .tex layout is: frame count, color count, count of per-frame colors, an unused short,
     * width, height; then the shared colors; then one block of per-frame colors for each frame;
     * then one palette index byte per pixel. Only the block for the requested frame is read, and
     * the finished appearance is stored in slot 4 + frame.
     */
    public final static void loadAppearance(Object model, int frame) throws IOException {
        Object[] arr = (Object[])model;
        Class cl = MMApp.app.getClass();
        DataInputStream dis = null;
        String id = (String)arr[3];
        try {
            dis = new DataInputStream(cl.getResourceAsStream("/" + id + ".tex"));

            // load palette
            int len = swapBytes(dis.readShort());
            int numColors = swapBytes(dis.readShort());
            int altColors = swapBytes(dis.readShort());
            dis.readShort();
            short w = swapBytes(dis.readShort());
            short h = swapBytes(dis.readShort());
            int[] pal = new int[numColors];
            // Shared colors fill the palette from altColors upward; the first altColors entries
            // change per frame.
            for (int i = altColors; i < pal.length; i++) {
                int c = swapBytes(dis.readShort());
                // Expands RGB565 to 24-bit RGB by shifting each channel to the top of its byte;
                // for example 0xF800 becomes 0xF80000.
                pal[i] = ((((c >> 11) & 0x1F) << 3) << 16) | ((((c >> 5) & 0x3F) << 2) << 8) | (((c >> 0) & 0x1F) << 3);
            }

            // load palette specific to our frame
            dis.skipBytes(frame*altColors*2);
            for (int i = 0; i < altColors; i++) {
                int c = swapBytes(dis.readShort());
                pal[i] = ((((c >> 11) & 0x1F) << 3) << 16) | ((((c >> 5) & 0x3F) << 2) << 8) | (((c >> 0) & 0x1F) << 3);
            }
            // Skips the remaining per-frame blocks so the stream is positioned at the pixel data.
            dis.skipBytes((len-frame-1)*altColors*2);

            // load pixels
            byte[] buf = new byte[w*h];
            dis.readFully(buf);
            dis.close();
            dis = null;
            int[] rgbData = new int[buf.length];
            for (int i = 0; i < buf.length; i++) {
                // Each pixel byte is read as unsigned so indices up to 255 address the palette.
                rgbData[i] = pal[buf[i]&0xFF];
            }
            Image img = Image.createRGBImage(rgbData, w, h, false);

            //// Prepare texture:
            Image2D tex = new Image2D(Image2D.RGB, img);
            Texture2D texture = new Texture2D( tex );
            // Nearest filtering with repeat wrapping and replace blending gives unlit, unfiltered
            // texels; back faces are culled.
            texture.setFiltering( Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST );
            texture.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
            texture.setBlending(Texture2D.FUNC_REPLACE);

            PolygonMode pm = new PolygonMode();
            pm.setCulling(PolygonMode.CULL_BACK);

            //// Create appearance for mesh
            Appearance app = new Appearance();
            app.setTexture(0, texture);
            app.setPolygonMode(pm);

            arr[4 + frame] = app;

        } finally {
            if (dis != null) dis.close();
        }
    }
    /**
     * Reads the .obj geometry, then builds appearances from the matching .tex file; with a
     * negative frame only the slots are allocated and getAppearance fills them on demand. The .obj
     * values are read high byte first, unlike the swapped .tex values.
     */
    public final static Object loadModel(String id, int frame) throws IOException {
        Object result = null;
        Class cl = MMApp.app.getClass();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(cl.getResourceAsStream("/" + id + ".obj"));
            float dx = dis.readFloat();
            float dy = dis.readFloat();
            float dz = dis.readFloat();
            float rot = dis.readFloat();
            float rx = dis.readFloat();
            float ry = dis.readFloat();
            float rz = dis.readFloat();

            Transform transform = new Transform();
            transform.postTranslate(dx, dy, dz);
            transform.postRotate(rot, rx, ry, rz);


            {
                //////////////////////////
                //// Model data:
                //////////////////////////
                int numVert = dis.readShort();
                byte buf[] = new byte[numVert];
                dis.readFully(buf);

                VertexArray vertices = new VertexArray(numVert/3, 3, 1);
                vertices.set(0, numVert/3, buf);

                //// texture coordinates:
                numVert = dis.readShort();
                buf = new byte[numVert];
                dis.readFully(buf);

                VertexArray texCoordsArray = new VertexArray(numVert/2, 2, 1);
                texCoordsArray.set(0, numVert/2, buf);


                int[] stripLength = new int[dis.readShort()];
                for (int i = 0; i < stripLength.length; i++) stripLength[i] = dis.readByte();

                int[] indices = new int[dis.readShort()];
                for (int i = 0; i < indices.length; i++) indices[i] = dis.readShort();

                // The .obj stream is closed before dis is reused for the .tex file, so the finally
                // block closes only whichever stream is still open.
                dis.close();
                dis = null;

                //// Triangulation map:
                TriangleStripArray plan = new TriangleStripArray(indices, stripLength);


                //// Assemble to VertexBuffer:
                VertexBuffer va = new VertexBuffer();
                va.setPositions(vertices, 0.023622047f, null);
                // Dividing by 63 maps a byte coordinate of 63 to 1.0.
                va.setTexCoords(0, texCoordsArray, 1.0f/63.0f, null);


                //// Load appearances:
                Object[] arr = null;

                {

                    dis = new DataInputStream(cl.getResourceAsStream("/" + id + ".tex"));
                    int len = swapBytes(dis.readShort());
                    // One appearance slot per palette frame after the four fixed slots.
                    arr = new Object[ 4 /* room for the first 4 fixed elements */ + len];
                    if (frame >= 0) {

                        // load palette
                        int numColors = swapBytes(dis.readShort());
                        int altColors = swapBytes(dis.readShort());
                        dis.readShort();
                        short w = swapBytes(dis.readShort());
                        short h = swapBytes(dis.readShort());
                        int[][] pals = new int[len][];
                        int[] pal = new int[numColors];
                        for (int i = altColors; i < pal.length; i++) {
                            int c = swapBytes(dis.readShort());
                            pal[i] = ((((c >> 11) & 0x1F) << 3) << 16) | ((((c >> 5) & 0x3F) << 2) << 8) | (((c >> 0) & 0x1F) << 3);
                        }
                        // Each frame overwrites only the first altColors entries of pal, then
                        // copies the whole palette, so every copy keeps the shared colors.
                        for (int n = 0; n < len; n++) {
                            for (int i = 0; i < altColors; i++) {
                                int c = swapBytes(dis.readShort());
                                pal[i] = ((((c >> 11) & 0x1F) << 3) << 16) | ((((c >> 5) & 0x3F) << 2) << 8) | (((c >> 0) & 0x1F) << 3);
                            }
                            pals[n] = new int[numColors];
                            System.arraycopy(pal, 0, pals[n], 0, numColors);
                        }

                        // load pixels
                        buf = new byte[w*h];
                        dis.readFully(buf);
                        dis.close();
                        dis = null;
                        int[] rgbData = new int[buf.length];
                        // Builds four appearances starting at the requested frame and wrapping
                        // around; for example with 6 frames and frame 4 it fills frames 4, 5, 0
                        // and 1. Frames left out stay null until getAppearance loads them.
                        for (int n = 0; n < 4; n++) {
                            int fr = (frame + n) % len;
                            for (int i = 0; i < buf.length; i++) {
                                rgbData[i] = pals[fr][buf[i]&0xFF];
                            }
                            Image img = Image.createRGBImage(rgbData, w, h, false);

                            //// Prepare texture:
                            Image2D tex = new Image2D(Image2D.RGB, img);
                            Texture2D texture = new Texture2D( tex );
                            texture.setFiltering( Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST );
                            texture.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
                            texture.setBlending(Texture2D.FUNC_REPLACE);

                            PolygonMode pm = new PolygonMode();
                            pm.setCulling(PolygonMode.CULL_BACK);

                            //// Create appearance for mesh
                            Appearance app = new Appearance();
                            app.setTexture(0, texture);
                            app.setPolygonMode(pm);

                            arr[4 + fr] = app;
                        }
                    }
                }
                
                arr[0] = va;
                arr[1] = plan;
                arr[2] = transform;
                arr[3] = id;

                result = arr;
            }
        } finally {
            if (dis != null) dis.close();
        }
        return result;
    }


    /**
     * Images not already present are loaded on demand through a single cache slot: the image
     * previously loaded this way is dropped first, so only one on-demand image is held at a time.
     * A failed load returns null and leaves the entry empty.
     */
    public final static Image getImage(int imageIndex) {
        Image img = images[ imageIndex ];
        if (img == null) {
            {
                // A zero time means no image has used the slot yet, so there is nothing to drop.
                if (cacheTimes[0] != 0L) {
                    images[ cacheSlots[0] ] = null;
                }
                cacheTimes[0] = System.currentTimeMillis();
                cacheSlots[0] = imageIndex;
            }
            try {
                images[ imageIndex ] = img = Image.createImage( imagePaths[ imageIndex ] );
            } catch (Exception e) {}
        }

        return img;
    }

/**
 * Draws a sub-rectangle of src by clipping the destination to the region's size and drawing the
 * whole image offset so the region lands there; the previous clip is restored afterwards.
 */
public static void drawImageRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int trans, int x_dest, int y_dest, int anchor) {
int clipX = g.getClipX();
int clipY = g.getClipY();
int clipW = g.getClipWidth();
int clipH = g.getClipHeight();
    // The source rectangle is clamped to the image bounds before the anchor adjustments use its
    // width and height.
    if (x_src < 0) x_src = 0;
    if (y_src < 0) y_src = 0;
    if (x_src+width > src.getWidth()) width = src.getWidth()-x_src;
    if (y_src+height > src.getHeight()) height = src.getHeight()-y_src;
    // Right and centre anchors move the top-left corner; for example a 12-pixel-wide region
    // anchored RIGHT at x 100 is drawn from x 88.
    if (( anchor & Graphics.RIGHT ) != 0 ) x_dest -= width;
    else if (( anchor & Graphics.HCENTER ) != 0 ) x_dest -= width/2;

    if (( anchor & Graphics.BOTTOM) != 0 ) y_dest -= height;
    else if (( anchor & Graphics.VCENTER ) != 0 ) y_dest -= height/2;

    g.setClip(x_dest, y_dest, width, height);
    g.drawImage(src, x_dest - x_src, y_dest - y_src, Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipW, clipH);
}



    /** Starts the screen in its initial state. */
    public LoadingScreen() {
        // state is still 0 here, so this only records the start time of state 0, which
        // isStateReady treats as ready at once.
        setState( state );
    }



    public static String[] strings;
    /**
     * Tried in this order by loadLanguage.
     */
    public static String[] languages = new String[] { "en", "de", "es", "fr", "it" };





    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////// Resource Cacheing ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////


    public static long[] cacheTimes = new long[ 1 ];
    public static int[] cacheSlots = new int[ 1 ];







    /**
     * The two splash states draw their image centred; STATE_WAIT draws the wrapped prompt; state 0
     * and the loading state draw string 177 in white.
     */
    public final void paintFrame( Graphics g ) {

        if( state == STATE_LOGO1 ) {
            g.drawImage( getImage( 0 ), canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
            return;
        }

        if( state == STATE_LOGO2 ) {
            g.drawImage( getImage( 1 ), canvasWidth >> 1, canvasHeight >> 1, Graphics.VCENTER | Graphics.HCENTER );
            return;
        }

        g.setFont(fonts[0]);
        int dy = 0;

        // A first pass adds 16 pixels per text line and 4 per blank line to centre the block
        // vertically; for example two text lines and one blank line total 36, which starts drawing
        // at 82 on a 200-pixel screen.
        if (state == STATE_WAIT) {
            g.setColor(0x0);
            for (int i = 0; i < wrappedLines.length; i++) {
                if (wrappedLines[i].length() == 0) {
                    dy += 4;
                } else {
                    dy += 16;
                }
            }
            dy = (canvasHeight-dy)/2;
            for (int i = 0; i < wrappedLines.length; i++) {
                if (wrappedLines[i].length() == 0) {
                    dy += 4;
                } else {
                    g.drawString(wrappedLines[i], canvasWidth/2, dy, Graphics.TOP | Graphics.HCENTER);
                    dy += 16;
                }
            }
            return;
        }

        g.setColor( 0xFFFFFF );
        g.drawString( getString( 177 ), canvasWidth / 2, ( canvasHeight / 2 ) - 10, Graphics.TOP | Graphics.HCENTER );
    }


    /**
     * The loading state gets the shared background; all earlier states get a plain white screen.
     */
    public final void paintContent( Graphics g ) {
        if( state == STATE_LOAD_RESOURCES ) {
            paintBackground( g );
            return;
        }
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, 0, canvasWidth, canvasHeight );
    }



    /**
     * STATE_LOAD_RESOURCES and higher are never ready, so update stops advancing once loading
     * starts.
     */
    public final boolean isStateReady( int state ) {
// state 0 is ready at once, the others once shown for more than two seconds
        if( state < STATE_LOAD_RESOURCES ) {
            if( ( state == 0 ) || ( ( stateStartTimes[ state ] != 0 ) && ( ( System.currentTimeMillis() - stateStartTimes[ state ] ) > 2000 ) ) ) {
                return true;
            }
        }
        return false;
    }



    /**
     * Checks the resource the given state will display: each splash state needs its image,
     * STATE_WAIT needs the first font to wrap its text, and the loading state needs image 2. Other
     * values need nothing.
     */
    public final boolean isImageLoaded( int state ) {
        return
            ( state == STATE_LOGO1                                           ? ( images[ 0 ] != null ) : true ) &&
            ( state == STATE_LOGO2                                           ? ( images[ 1 ] != null ) : true ) &&
            ( state == STATE_WAIT                                            ? ( fonts[ 0 ] != null  ) : true ) &&
            ( state == STATE_LOAD_RESOURCES                               ? ( images[ 2 ] != null ) : true );
    }



    /**
     * Recording the entry time restarts the two-second display period used by isStateReady.
     */
    public final void setState( int newState ) {
        state = newState;
        stateStartTimes[ newState ] = System.currentTimeMillis();

// wrap the prompt text to three quarters of the screen width
        if( newState == STATE_WAIT ) {
            wrappedLines = TextWrapper.wrap(getString(216), fonts[0], null, canvasWidth * 3 / 4) ;
        }

    }



    /**
     * Advances at most one state per call.
     */
    public final void update() {
        // abort loading when key 13 is down
        if( hasKeyDown( 13 ) && ( state == STATE_LOAD_RESOURCES ) ) {
            // loadImages treats this exception as an abort of loading.
            throw new IllegalThreadStateException();
        }
        if( isStateReady( state ) && isImageLoaded( state + 1 ) ) {
            setState( state + 1 );
        }
    }



    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////// Load Routines ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    public static final World loadWorld(String id) throws IOException {
        Object3D[] arr = Loader.load(id);
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] instanceof World) {
                return (World)arr[i];
            }
        }
        return null;
    }

    /**
     * The worlds load in this order; an IOException stops the sequence and leaves the later fields
     * unchanged.
     */
    public static final void loadWorlds() throws IOException {
        pedestrianWorld = loadWorld("/pedestrian.m3g");
        hsWorld         = loadWorld("/hs.m3g");
        markWorld       = loadWorld("/mark.m3g");
        boxWorld        = loadWorld("/box.m3g");
        gurneyWorld     = loadWorld("/gurney.m3g");
        jumperWorld     = loadWorld("/jumper.m3g");
        arrowWorld      = loadWorld("/arrow.m3g");

    }

    /**
     * Clearing the references lets the worlds be garbage-collected.
     */
    public static final void unloadWorlds() {

        pedestrianWorld = null;
        hsWorld         = null;
        markWorld       = null;
        boxWorld        = null;
        gurneyWorld     = null;
        jumperWorld     = null;
        arrowWorld      = null;

    }






    /**
     * Returns false only when loading was aborted; any other error is printed but still reported
     * as loaded.
     */
    public final boolean loadImages() {
        boolean loaded = false;

            try {

                // Loads strings and fonts first, since STATE_WAIT needs fonts[0] before the
                // sequence can advance.
                loadLanguage();


                imagesLoaded = 0;
                imageCount = ( short )imagePaths.length;

                for (int i = 0; i < carNames.length; i++) {
                    if (carNames[i] == null) imageCount -- ;
                }


                // Loads every image eagerly, counting progress and calling tick between images.
                images = new Image[ imagePaths.length ];
                for( int i = 0; i < images.length; i++ ) {

                    images[ i ] = Image.createImage( imagePaths[ i ] );

                    imagesLoaded ++ ;
                    tick();
                }


                Appearance ap = new Appearance();
                CompositingMode cm = new CompositingMode();
                cm.setBlending( CompositingMode.ALPHA );
                ap.setCompositingMode( cm );


                // Waits one second after loading before reporting the result.
                MMApp.pause(1000);
                loaded = true;
            } catch( IllegalThreadStateException e ) {
                // loading was aborted
            } catch( Throwable t ) {
                t.printStackTrace();
                loaded = true;
            }
        // Keeps ticking until the splash sequence reaches STATE_LOAD_RESOURCES, so the method
        // never returns before the splash screens have finished.
        while (state < STATE_LOAD_RESOURCES) {
            tick();
            Thread.yield();
        }
        return loaded;
    }

}
