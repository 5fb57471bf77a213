/*
 * Runs the front-end menus and the race result and pause overlays on one canvas, and a screen id
 * chooses what that canvas shows. Each screen id indexes a row of screenSequences, which lists
 * item ids; createItem turns those ids into components placed in a single layout column.
 * goToScreen saves the options record and queues a new row through setItemIds, and
 * applyPendingItems installs it once the layout is ready. It reuses components whose id is in both
 * rows and runs the per-screen setup when the screen id changes. update runs each frame: it polls
 * keys, acts on the active button group or modal dialog and refreshes the track, stats and car
 * pages. The static saveData, bestTimes and bestScores arrays persist through the "mmopt" record
 * store and are shared with the static race-result methods, which push new instances onto the
 * scene stack.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;

final public class GameScreen extends BaseCanvas implements ScreenListener
{
  /**
   * 3D objects built in the constructor; paintContent uses the camera, the transform, the ambient
   * light and the depth-only background to draw the car model on screen 17.
   */
  public PolygonMode polygonMode;
  public Background background;
  public Camera camera;
  public Transform transform;
  public Light[] lights;
  public Graphics3D graphics3D;

  /**
   * Indexed by item id. When simpleLayout is set, createItem builds only ids whose entry is true
   * and returns null for the rest; ids past the end (65 and 66) are always built. For example, ids
   * 8 to 18, the board panel 44 and the slider 57 are left out of the simple layout.
   */
  private static final boolean[] itemEnabled =
  {
    true, true, true, true, true, true, true, true,
    false, false, false, false, false, false, false, false,
    false, false, false, true, true, true, true, true,
    true, true, true, true, true, true, true, false,
    false, false, false, false, false, false, false, false,
    false, false, false, false, false, false, false, true,
    false, true, false, false, true, true, true, true,
    true, false, false, true, true, false, true, true,
    true,
  };

  /**
   * Indexed by screen id; each row lists the item ids shown top to bottom on that screen. Many
   * rows end with two soft-key slots (ids 0 to 7), which setSoftKeys, appendConfirmDialog and
   * askSound replace by position. Id 67 matches no branch in createItem and leaves an empty slot.
   * Row 0 is the starting list before the first goToScreen. There are 26 rows, so goToScreen
   * ignores any id of 26 or more.
   */
  private static final byte[][] screenSequences =
  {
    new byte[] { },
    new byte[] { 8, 13, 0, 67 },
    new byte[] { 11, 9, 10, 31, 54, 55, 56, 1, 5 },
    new byte[] { 20, 12, 11, 9, 13, 10, 18, 3, 7 },
    new byte[] { 9, 15, 44, 45, 57, 32, 21, 3, 6 },
    new byte[] { 9, 15, 44, 45, 57, 33, 22, 3, 6 },
    new byte[] { 9, 15, 44, 45, 57, 34, 23, 3, 6 },
    new byte[] { 24, 12, 11, 9, 10, 35, 18, 3, 6 },
    new byte[] { 9, 36, 25, 58, 3, 6 },
    new byte[] { 26, 12, 11, 9, 10, 37, 18, 3, 6 },
    new byte[] { 27, 12, 11, 9, 10, 38, 18, 3, 6 },
    new byte[] { 28, 12, 11, 9, 10, 39, 18, 3, 6 },
    new byte[] { 11, 52, 9, 10, 40, 6 },
    new byte[] { 11, 9, 10, 41, 60, 19, 6 },
    new byte[] { 11, 53, 9, 10, 42, 6 },
    new byte[] { 11, 9, 10, 43, 46, 48, 3, 6 },
    new byte[] { 47, 49, 4 },
    new byte[] { 11, 9, 10, 29, 3, 6 },
    new byte[] { 14, 16, 50, 17, 51, 61, 67, 67 },
    new byte[] { 59, 67, 67 },
    new byte[] { 30, 3, 6 },
    new byte[] { 30, 3, 67 },
    new byte[] { 30, 3, 67 },
    new byte[] { 59, 4, 67 },
    new byte[] { 64, 4, 67 },
    new byte[] { 65, 4, 67 },
  };

  /**
   * Default colour index for each of the four cars. resetProgress copies it into saveData 14 to
   * 17, and refreshBoard always lists a car's default colour as available even when it was never
   * found.
   */
  private static final byte[] defaultSaveBytes =
  {
    0, 0, 0, 0
  };

  /**
   * Four stat values per car, in carStatKeys order. refreshBoard eases displayBars toward them and
   * paintContent draws value/2 segments, so the largest value, 32, fills all 16 segments.
   */
  public static final int[][] carStats =
  {
    { 20, 16, 20, 28 }, { 16, 16, 32, 12 }, { 24, 24, 16, 16 }, { 28, 28, 12, 32 },
  };
  /**
   * String keys passed to LoadingScreen.getString; refreshOptions indexes labelKeys by the mode
   * toggle, 0 or 1.
   */
  public static int labelKeys[] =
  {
    106, 106,
  };
  public static int carNameKeys[] =
  {
    110, 111, 112, 113,
  };
  public static int carStatKeys[] =
  {
    114, 115, 116, 117,
  };
  public static int choiceKeys[] =
  {
    119, 120,
  };
  /**
   * Level names for screen 4, one row per mode; refreshOptions loads a row into the level toggle,
   * as it does with circuitNameKeys and huntNameKeys on screens 5 and 6.
   */
  public static int tierKeys[][] =
  {
    { 121, 122, 123, 124 }, { 125, 126, 127, 128 },
  };
  /**
   * Screen 4 description for each mode and level, indexed by mode*4+level.
   */
  public static int detailKeys[] =
  {
    129, 130, 131, 132, 133, 134, 135, 136,
  };
  /**
   * Briefing texts, indexed by saveData[12] plus the offset chosen in createBriefing for before
   * the race, after a win or after a loss.
   */
  public static int titleKeys[] =
  {
    137, 138, 139, 140, 141, 142, 143, 144,
    145, 146, 147, 148, 149, 150, 151, 152,
    153, 154, 155, 156, 157, 158, 159, 160,
  };
  public static int rivalsKeys[] =
  {
    108,
  };
  /**
   * Names for tracks 8 onward, indexed by track minus 8; refreshStats reads entries 0 to 3 and 8
   * to 11.
   */
  public static int trackNameKeys[] =
  {
    161, 162, 163, 164, 165, 166, 167, 168,
    169, 170, 171, 172, 173, 174, 175, 176,
  };
  /**
   * [mode][level] names for tracks 8 to 15, which paintContent indexes with (track%8)/4 and
   * track%4; huntNameKeys does the same for tracks above 15.
   */
  public static int[][] circuitNameKeys =
  {
    { 161, 162, 163, 164 }, { 165, 166, 167, 168 },
  };
  public static int[][] huntNameKeys =
  {
    { 169, 170, 171, 172 }, { 173, 174, 175, 176 },
  };
  /**
   * Two tips per progress stage; createOptionLabel picks the pair from how far saveData[12] has
   * advanced.
   */
  public static int tipKeys[] =
  {
    178, 179, 180, 181, 182, 183, 184, 185,
  };
  /**
   * Labels for the two-state options that are bound to saveData bytes.
   */
  public static int onOffKeys[] =
  {
    79, 78,
  };
  public static int menuKeys[] =
  {
    86, 87, 88,
  };
  public static int summaryKeys[] =
  {
    89, 90, 91,
  };
  public static int colorNameKeys[] =
  {
    204, 205, 206,
    207, 208, 209,
    210, 211, 212,
  };
  /**
   * When false, createGameOverButtons leaves out the restart item.
   */
  public static boolean restartAllowed = true;
  public static GameScreen instance;
  /**
   * Number of result rows filled by addEntry since the last resetState; paintContent draws this
   * many coloured bands.
   */
  private static int entryCount;
  /**
   * Half-brightness palette colour for each result row, painted behind the row on screens 19 and
   * 23; four slots, like the four rows of the results list.
   */
  private static int[] entryColors = new int[4];
  /**
   * Result row of the player, or -1. openResultScreen stores 0 for a win and 1 otherwise, and many
   * branches treat 0 as a win.
   */
  private static int playerPlace;
  /**
   * Player time in formatTime units, or zero when none was recorded; checkUnlocks stores it as the
   * latest score.
   */
  private static int playerTime;
  /**
   * Static, so rows survive between screen instances. Only the mode 1 constructor creates it, and
   * that must run before resetState or addEntry.
   */
  private static ListView resultsList;
  /**
   * One flag per palette colour except the last. markColorFound sets a flag to 1 during a race,
   * and checkUnlocks moves one flag per call into saveData from byte 22 onward.
   */
  public static int[] foundColors = new int[Palette.colors.length - 1];
  /**
   * Labels for the twelve keys of the keypad built by createKeypad.
   */
  private int[] keyLabelKeys =
  {
    94, 95, 96, 97, 98, 99, 102, 101, 102, 103, 104, 105,
  };
  /**
   * Text for the notice panels 64 and 65; checkUnlocks sets it before switching to screen 24 or
   * 25.
   */
  private String message;
  public static boolean raceLoaded = false;
  public FramedWidget topPanel;
  public FramedWidget bottomPanel;
  private ButtonGroup mainButtons;
  private ButtonGroup missionButtons;
  private ButtonGroup circuitButtons;
  private ButtonGroup huntButtons;
  private ButtonGroup helpButtons;
  public Layout layout;
  /**
   * The last ButtonGroup among the current items, found by applyPendingItems. refreshOptions,
   * refreshStats and refreshBoard cast its cells to ToggleItem, so their screens must list a
   * group.
   */
  public ButtonGroup activeMenu;
  /**
   * The last DirectionalHintPanel among the current items, or null; update sends all input to it
   * while it is modal.
   */
  public DirectionalHintPanel dialog;
  /**
   * screenId is the row currently installed; nextScreenId becomes screenId when applyPendingItems
   * installs the pending row.
   */
  public byte screenId;
  public byte nextScreenId;
  /**
   * Ids of the cells in layout.cells[0], in the same order, so the position of an id here is the
   * index of its layout cell.
   */
  public byte[] currentItemIds;
  /**
   * Row queued by setItemIds; applyPendingItems sets it back to null once the row is installed.
   */
  public byte[] pendingItemIds;
  public static boolean introShown;
  /**
   * Set when the options record could not be read. Screen 1 then leads to name entry (2), and name
   * entry leads to the main menu (3) instead of screen 9.
   */
  public boolean firstRun;
  /**
   * Screen to return to from sub-pages: 3 for the menus, 20 when this is the pause screen, 21 or
   * 22 after a race won or lost. The options group and the back handling read it.
   */
  public byte startMode;
  public boolean simpleLayout;
  public int layoutStyle;
  public String indent;
  /**
   * Persisted bytes. 1 is the sound flag; 5, 7 and 9 are the settings toggles; 12 is the selected
   * track (gem*8+mode*4+level, 0 to 23); 13 is the car; 14 to 17 hold each car's colour; 18 to 21
   * mark cars available. Bytes from 22 mark found colours; 31 plus the track holds bit 1 for
   * unlocked and bit 2 for completed; 55 is set after the all-complete notice.
   */
  public static byte[] saveData = new byte[56];
  /**
   * Best and latest times for tracks 8 onward, at index track minus 8, in formatTime units; 30000
   * (05:00.00) after a reset.
   */
  public static int[] bestTimes = new int[0x10];
  public static int[] bestScores = new int[0x10];
  public static String playerName;
  /**
   * Car spin angle in degrees, advanced by update each frame.
   */
  public float rotationAngle;
  /**
   * displayBars is drawn and moves by one unit per frame toward targetBars, which holds the
   * selected car's stats.
   */
  public int[] displayBars = new int[carStatKeys.length];
  public int[] targetBars = new int[carStatKeys.length];
  /**
   * Colour indices for the car picker, with available colours first; null until refreshBoard runs
   * for a car other than 1.
   */
  public byte[] orderIndex;
  /**
   * cursor is a position in orderIndex, kept below visibleCount, the number of available colours
   * at the front.
   */
  public int cursor;
  public int visibleCount;
  /**
   * True while refreshBoard loads a car model; paintContent then shows the wait text instead of
   * the car.
   */
  public boolean loading;
  /**
   * soundQuestionOpen is true while the sound prompt 66 is shown; askSoundAgain makes the next
   * update open the prompt.
   */
  public static boolean soundQuestionOpen = false;
  public static boolean askSoundAgain = false;

  /**
   * Clears the results table and the colours found during the race; needs resultsList, which the
   * mode 1 constructor builds.
   */
  public static final void resetState()
  {
    playerPlace = -1;
    playerTime = 0;
    entryCount = 0;
    resultsList.refresh();

    for (int i = 0; i < foundColors.length; i++)
    {
      foundColors[i] = 0;
    }
  }

  /**
   * Pushes screen 19, the results table without the player banner, in the simple layout.
   */
  public static final void pushOverviewScreen()
  {
    SceneStack.stack.addElement(new GameScreen((byte)19, true));
  }

  /**
   * Called when race data is ready. It is ignored when no screen instance exists.
   */
  public static final void onRaceLoaded()
  {
    if (instance != null)
    {
      raceLoaded = true;

      // While the sound prompt is open the soft keys are left alone; advanceScreen replays this
      // call from raceLoaded once the prompt closes.
      if (!soundQuestionOpen)
      {
        ((LabelItem)instance.layout.cells[0][5]).value = (
          (LabelItem)instance.layout.cells[0][5]).getValue();
        // Cell 5 of screen 18 is the LabelItem 61. The two empty slots become soft key 2 and a
        // blank, so the moveDown key can now leave the loading screen.
        instance.setSoftKeys((byte)2, (byte)67);
      }
    }
  }

  /**
   * Fills the next result row with the place, the name cut to 110 pixels and the time, and keeps
   * the row colour. For the player it also records the place and time and pushes screen 23.
   */
  public static final void addEntry(String name, int time, int colorIndex, boolean isPlayer)
  {
    // Dividing by ten gives formatTime units; a result of zero leaves the time cell empty.
    int value = time / 10;
    int r = Palette.colors[colorIndex];
    // Each 8-bit channel is halved in place, so 0xff8040 becomes 0x7f4020, a darker band behind
    // the row.
    int pal = ((r >> 17) & 0x7f) << 16;
    pal += ((r >> 9) & 0x7f) << 8;
    pal += ((r >> 1) & 0x7f) << 0;
    int entry = entryCount;
    entryColors[entry] = pal;
    resultsList.setCell(0, entry, new StringBuffer().append(Integer.toString(entry + 1)).append('.').toString());
    String str = name;
    Font font = (LoadingScreen.fonts[0]);

    // A long name is rebuilt one character at a time until its width reaches 110 minus the width
    // of "...". The ellipsis is added only if characters were dropped.
    if (font.stringWidth(str) > 110)
    {
      str = "";
      int lim = 110 - font.stringWidth("...");
      int l;

      for (l = 0; font.stringWidth(str) < lim; l++)
      {
        str = new StringBuffer().append(str).append(name.charAt(l)).toString();
      }

      if (l < name.length())
      {
        str = new StringBuffer().append(str).append("...").toString();
      }
    }

    resultsList.setCell(1, entry, str);

    if (value != 0)
    {
      resultsList.setCell(2, entry, formatTime(value));
    }

    // The player row also opens the results screen with the win or loss banner.
    if (isPlayer)
    {
      playerPlace = entry;
      playerTime = value;
      SceneStack.stack.addElement(new GameScreen((byte)23, true));
    }

    entryCount++;
  }

  /**
   * Without a result row, the outcome alone decides playerPlace, which then selects startMode and
   * the briefing text and portrait.
   */
  public static final void openResultScreen(boolean won)
  {
    playerPlace = won ? 0 : 1;
    SceneStack.stack.addElement(new GameScreen((byte)16, true));
  }

  /**
   * Frees memory, waits 100 ms, then pushes screen 20; askSoundAgain makes the next update reopen
   * the sound prompt.
   */
  public static final void pushPauseScreen()
  {
    System.gc();
    MMApp.sleep(100);
    GameScreen screen = new GameScreen((byte)20, true);
    SceneStack.stack.addElement(screen);
    askSoundAgain = true;
  }

  public static final void markColorFound(int index)
  {
    foundColors[index] = 1;
  }

  /**
   * Clears the race results and releases the current screen, if there is one.
   */
  public static final void resetCurrent()
  {
    if (instance != null)
    {
      resetState();
      instance.release();
    }
  }

  /**
   * mode is the first screen id to show. Mode 1 also loads the options record and builds the
   * shared results list, and modes 16 and 23 set startMode from the race outcome. simple selects
   * the reduced layout.
   */
  public GameScreen(byte mode, boolean simple)
  {
    MenuComponent.init(canvasWidth, canvasHeight, LoadingScreen.fonts[3], LoadingScreen.fonts[3], LoadingScreen.fonts[0], 8, 2, 11, this);
    background = new Background();
    // Only depth is cleared, so the 2D content drawn before the car stays visible behind it.
    background.setDepthClearEnable(true);
    background.setColorClearEnable(false);
    polygonMode = new PolygonMode();
    polygonMode.setPerspectiveCorrectionEnable(true);
    camera = new Camera();
    transform = new Transform();
    lights = new Light[2];
    lights[0] = new Light();
    lights[0].setMode(Light.OMNI);
    lights[0].setColor(0xe1b098);
    lights[0].setIntensity(2.5f);
    lights[1] = new Light();
    lights[1].setMode(Light.AMBIENT);
    lights[1].setColor(0xffffff);
    lights[1].setIntensity(2.5f);
    // Math.toDegrees of pi/4 gives a 45 degree field of view, with the near plane at 1 and the far
    // plane at 400.
    camera.setPerspective((float)Math.toDegrees(0.78539816339744828D), (float)canvasWidth / canvasHeight, 1.0f, 400.0f);
    graphics3D = Graphics3D.getInstance();
    startMode = mode;

    if (mode == 1)
    {
      // Sub-pages of the menus return to the main menu, screen 3.
      startMode = 3;

      // loadOptions returns true when the record was missing or unreadable and defaults were
      // written.
      if (loadOptions())
      {
        firstRun = true;
      }

      resultsList = createResultsList();
    }

    if (mode == 23 || mode == 16)
    {
      // After a race the back target is 21 after a win and 22 after a loss.
      startMode = playerPlace == 0 ? (byte)21 : (byte)22;
    }

    layout = new Layout(1, 1);
    // Starting from the empty row means every item of the first screen is built new.
    currentItemIds = screenSequences[0];
    applyLayout(simple);
    goToScreen(mode);
    // Set last, so static callbacks only reach a fully built screen.
    instance = this;
  }

  /**
   * Clearing instance stops static callbacks such as onRaceLoaded and resetCurrent from touching
   * this screen.
   */
  public final void release()
  {
    super.release();
    instance = null;
  }

  /**
   * simple picks layout style 3 with no indent; otherwise it is style 2 with a three-space indent.
   * The cached groups built here read indent and layoutStyle, so they are rebuilt on each call.
   */
  public final void applyLayout(boolean simple)
  {
    simpleLayout = simple;
    layoutStyle = simple ? 3 : 2;
    indent = simple ? "" : "   ";
    topPanel = createPanel(2);
    bottomPanel = createPanel(2);
    mainButtons = createMainButtons();
    missionButtons = createMissionButtons();
    circuitButtons = createCircuitButtons();
    huntButtons = createHuntButtons();
    helpButtons = createHelpButtons();
  }

  /**
   * Reads record 1 of "mmopt" in the order saveOptions writes it: the saveData bytes, sixteen
   * pairs of best time and score ints, then the player name in modified UTF-8. Any exception,
   * including a missing record, resets all three parts and returns true.
   */
  private final boolean loadOptions()
  {
    boolean result = false;
    RecordStore store = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;

    try
    {
      // true creates the store when it is absent; reading record 1 from a new, empty store then
      // fails, which selects the defaults.
      store = RecordStore.openRecordStore("mmopt", true);
      bais = new ByteArrayInputStream(store.getRecord(1));
      dis = new DataInputStream(bais);
      dis.read(saveData);

      for (int i = 0; i < 0x10; i++)
      {
        bestTimes[i] = dis.readInt();
        bestScores[i] = dis.readInt();
      }

      playerName = dis.readUTF();
    }
    catch (Exception e)
    {
      result = true;
      resetSaveData();
      resetProgress();
      resetBestTimes();
    }
    finally
    {
      // Each stream and the store are closed even after a failure, and errors from closing are
      // ignored.
      if (dis != null)
      {
        try
        {
          dis.close();
        }
        catch (Exception e) { }
      }

      if (bais != null)
      {
        try
        {
          bais.close();
        }
        catch (Exception e) { }
      }

      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception e) { }
      }
    }

    // The sound byte always starts cleared, so music stays off until the sound prompt or the
    // options toggle sets it.
    saveData[1] = 0;
    return result;
  }

  /**
   * Writes the layout that loadOptions reads, replacing record 1 when the store already has a
   * record and adding the first record otherwise. Any failure is ignored. goToScreen calls this on
   * every screen change.
   */
  private final void saveOptions()
  {
    RecordStore store = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;

    try
    {
      store = RecordStore.openRecordStore("mmopt", true);
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      dos.write(saveData);

      for (int i = 0; i < 0x10; i++)
      {
        dos.writeInt(bestTimes[i]);
        dos.writeInt(bestScores[i]);
      }

      dos.writeUTF(playerName);
      byte[] data = baos.toByteArray();

      if (store.getNumRecords() > 0)
      {
        store.setRecord(1, data, 0, data.length);
      }
      else
      {
        store.addRecord(data, 0, data.length);
      }
    }
    catch (Exception e) { }
    finally
    {
      if (dos != null)
      {
        try
        {
          dos.close();
        }
        catch (Exception e) { }
      }

      if (baos != null)
      {
        try
        {
          baos.close();
        }
        catch (Exception e) { }
      }

      if (store != null)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception e) { }
      }
    }
  }

  /**
   * Resets settings bytes 0 to 11 to off, except 5, 6 and 9, and restores the default player name.
   */
  private final void resetSaveData()
  {
    for (int i = 0; i < 12; i++)
    {
      saveData[i] = 0;
    }

    saveData[0] = 0;
    saveData[1] = 0;
    saveData[5] = 1;
    saveData[6] = 1;
    saveData[9] = 1;
    playerName = LoadingScreen.getString(12);
  }

  /**
   * Clears progress bytes 12 to 55 and restores each car's default colour. Tracks 0 and 8 stay
   * unlocked (bytes 31 and 39), as do cars 0 and 1 (bytes 18 and 19).
   */
  private final void resetProgress()
  {
    for (int i = 12; i < 56; i++)
    {
      saveData[i] = 0;
    }

    saveData[14] = defaultSaveBytes[0];
    saveData[15] = defaultSaveBytes[1];
    saveData[16] = defaultSaveBytes[2];
    saveData[17] = defaultSaveBytes[3];
    saveData[18 + 13] = 1;
    saveData[18 + 13 + 8] = 1;
    saveData[18 + 0] = 1;
    saveData[18 + 1] = 1;
  }

  /**
   * 30000 is shown as 05:00.00, so any finished time under five minutes beats it.
   */
  private final void resetBestTimes()
  {
    for (int i = 0; i < 0x10; i++)
    {
      bestTimes[i] = 30000;
      bestScores[i] = 30000;
    }
  }

  /**
   * Boxed text panel as tall as the given number of lines of font 0. Several button groups use its
   * TextWrapper child as their titleLabel.
   */
  private final FramedWidget createPanel(int lines)
  {
    TextWrapper label = new TextWrapper(null, LoadingScreen.fonts[0], 6, 3, canvasWidth - 46,
                                        LoadingScreen.fonts[0].getHeight() * lines);
    label.boxed = true;
    label.wrapped = false;
    FramedWidget panel = new FramedWidget(label, (byte)9);
    panel.setPosition(0, -22);
    return panel;
  }

  /**
   * In each addItem the second byte is the screen that update opens through getSelectedValue, and
   * 0 means the action id is handled instead (item 6 asks for confirmation).
   */
  private final ButtonGroup createMainButtons()
  {
    ButtonGroup menu = new ButtonGroup(7);
    menu.addItem((byte)0, (byte)4, new StringBuffer().append(indent).append(LoadingScreen.getString(13)).toString(), LoadingScreen.getString(47), layoutStyle);
    menu.addItem((byte)1, (byte)5, new StringBuffer().append(indent).append(LoadingScreen.getString(14)).toString(), LoadingScreen.getString(48), layoutStyle);
    menu.addItem((byte)2, (byte)6, new StringBuffer().append(indent).append(LoadingScreen.getString(15)).toString(), LoadingScreen.getString(49), layoutStyle);
    menu.addItem((byte)4, (byte)9, new StringBuffer().append(indent).append(LoadingScreen.getString(17)).toString(), LoadingScreen.getString(51), layoutStyle);
    menu.addItem((byte)20, (byte)14, new StringBuffer().append(indent).append(LoadingScreen.getString(31)).toString(), LoadingScreen.getString(60), layoutStyle);
    menu.addItem((byte)5, (byte)11, new StringBuffer().append(indent).append(LoadingScreen.getString(18)).toString(), LoadingScreen.getString(52), layoutStyle);
    menu.addItem((byte)6, (byte)0, new StringBuffer().append(indent).append(LoadingScreen.getString(19)).toString(), LoadingScreen.getString(53), layoutStyle);
    menu.setPosition(7, 36);
    // Gives the group the top panel's text label as its titleLabel.
    menu.titleLabel = (TextWrapper)topPanel.child;
    return menu;
  }

  private final String[] labelsFor(int[] keys)
  {
    String[] labels = new String[keys.length];

    for (int i = 0; i < labels.length; i++)
    {
      labels[i] = LoadingScreen.getString(keys[i]);
    }

    return labels;
  }

  /**
   * Mode toggle (action 7) and level toggle (action 8); refreshOptions reads them as cells 0 and
   * 1. Value 15 on the level item opens the briefing screen.
   */
  private final ButtonGroup createMissionButtons()
  {
    ButtonGroup menu = new ButtonGroup(2);
    menu.addOption((byte)7, (byte)0, LoadingScreen.getString(20), labelsFor(choiceKeys), layoutStyle, false, null, null, 0);
    menu.addOption((byte)8, (byte)15, LoadingScreen.getString(21), null, layoutStyle, false, null, null, 0);
    menu.setPosition(0, 30);
    return menu;
  }

  /**
   * The second item leads to the car page, screen 17; createHuntButtons builds the same pair with
   * its own action ids.
   */
  private final ButtonGroup createCircuitButtons()
  {
    ButtonGroup menu = new ButtonGroup(2);
    menu.addOption((byte)9, (byte)0, LoadingScreen.getString(22), labelsFor(rivalsKeys), layoutStyle, false, null, null, 0);
    menu.addOption((byte)10, (byte)17, LoadingScreen.getString(23), null, layoutStyle, false, null, null, 0);
    menu.setPosition(0, 30);
    return menu;
  }

  private final ButtonGroup createHuntButtons()
  {
    ButtonGroup menu = new ButtonGroup(2);
    menu.addOption((byte)11, (byte)0, LoadingScreen.getString(22), labelsFor(rivalsKeys), layoutStyle, false, null, null, 0);
    menu.addOption((byte)12, (byte)17, LoadingScreen.getString(23), null, layoutStyle, false, null, null, 0);
    menu.setPosition(0, 30);
    return menu;
  }

  /**
   * The first item opens the stats screen 8; action 14 resets progress after a confirmation.
   */
  private final ButtonGroup createRecordsButtons()
  {
    ButtonGroup menu = new ButtonGroup(2);
    menu.addItem((byte)13, (byte)8, new StringBuffer().append(indent).append(LoadingScreen.getString(24)).toString(), LoadingScreen.getString(54), layoutStyle);
    menu.addItem((byte)14, (byte)0, new StringBuffer().append(indent).append(LoadingScreen.getString(25)).toString(), LoadingScreen.getString(55), layoutStyle);
    menu.setPosition(7, 36);
    menu.titleLabel = (TextWrapper)topPanel.child;
    return menu;
  }

  /**
   * One toggle over three groups; refreshStats reads the selection as 0, 1 or 2, and 2 shows
   * totals.
   */
  private final ButtonGroup createBestTimesButtons()
  {
    ButtonGroup menu = new ButtonGroup(1);
    menu.addOption((byte)15, (byte)0, LoadingScreen.getString(26), labelsFor(menuKeys), layoutStyle, true, null, null, 0);
    menu.setPosition(0, 36);
    return menu;
  }

  /**
   * During a pause or a result screen (startMode 20 to 23) the first item, which opens screen 7,
   * is left out and the group is one smaller.
   */
  private final ButtonGroup createOptionsButtons()
  {
    boolean inRace = startMode == 20 || startMode == 21 || startMode == 22 || startMode == 23;
    ButtonGroup menu = new ButtonGroup(4 - (inRace ? 1 : 0));
    String[] labels = labelsFor(onOffKeys);

    if (!inRace)
    {
      menu.addItem((byte)3, (byte)7, new StringBuffer().append(indent).append(LoadingScreen.getString(16)).toString(), LoadingScreen.getString(50), layoutStyle);
    }

    // Bound to saveData[1]. update spots a change made during applyPendingItems and syncs the
    // music.
    menu.addOption((byte)17, (byte)0, new StringBuffer().append(indent).append(LoadingScreen.getString(28)).toString(), labels, layoutStyle, true, LoadingScreen.getString(57), saveData, 1);
    menu.addItem((byte)19, (byte)10, new StringBuffer().append(indent).append(LoadingScreen.getString(30)).toString(), LoadingScreen.getString(59), layoutStyle);
    menu.addItem((byte)21, (byte)2, new StringBuffer().append(indent).append(LoadingScreen.getString(32)).toString(), LoadingScreen.getString(61), layoutStyle);
    menu.setPosition(7, 36);
    menu.titleLabel = (TextWrapper)topPanel.child;
    return menu;
  }

  /**
   * The three toggles are bound to saveData bytes 5, 7 and 9.
   */
  private final ButtonGroup createSettingsButtons()
  {
    ButtonGroup menu = new ButtonGroup(3);
    String[] labels = labelsFor(onOffKeys);
    menu.addOption((byte)24, (byte)0, new StringBuffer().append(indent).append(LoadingScreen.getString(35)).toString(), labels, layoutStyle, true, LoadingScreen.getString(64), saveData, 5);
    menu.addOption((byte)26, (byte)0, new StringBuffer().append(indent).append(LoadingScreen.getString(37)).toString(), labels, layoutStyle, true, LoadingScreen.getString(66), saveData, 7);
    menu.addOption((byte)28, (byte)0, new StringBuffer().append(indent).append(LoadingScreen.getString(39)).toString(), labels, layoutStyle, true, LoadingScreen.getString(68), saveData, 9);
    menu.setPosition(7, 36);
    menu.titleLabel = (TextWrapper)topPanel.child;
    return menu;
  }

  private final ButtonGroup createHelpButtons()
  {
    ButtonGroup menu = new ButtonGroup(2);
    menu.addItem((byte)29, (byte)12, new StringBuffer().append(indent).append(LoadingScreen.getString(40)).append(indent).toString(), LoadingScreen.getString(69), layoutStyle);
    menu.addItem((byte)30, (byte)13, new StringBuffer().append(indent).append(LoadingScreen.getString(41)).append(indent).toString(), LoadingScreen.getString(70), layoutStyle);
    menu.setPosition(7, 36);
    menu.titleLabel = (TextWrapper)topPanel.child;
    return menu;
  }

  /**
   * One toggle over the four car names, bound to saveData[13]; refreshBoard reads it as cell 0.
   */
  private final ButtonGroup createCarButtons()
  {
    ButtonGroup menu = new ButtonGroup(1);
    menu.addOption((byte)31, (byte)0, LoadingScreen.getString(42), labelsFor(carNameKeys), layoutStyle, false, null, saveData, 13);
    menu.setPosition(0, 30);
    return menu;
  }

  /**
   * hasNextLevel needs a win on a track whose index is not 3 more than a multiple of four; 3, 7,
   * 11, 15, 19 and 23 are exactly those tracks. The size passed to ButtonGroup counts the optional
   * items plus the three fixed ones.
   */
  private final ButtonGroup createGameOverButtons()
  {
    boolean hasNextLevel = playerPlace == 0 && (
                             saveData[12] == 3 || saveData[12] == 7 || saveData[12] == 11 || saveData[12] == 15 ||
                             saveData[12] == 19 || saveData[12] == 23) == false;
    boolean showResume = startMode == 20;
    ButtonGroup menu = new ButtonGroup(3 + (hasNextLevel ? 1 : 0) + (showResume ? 1 : 0) + (restartAllowed ? 1 : 0));

    if (hasNextLevel)
    {
      // Actions 32 (next track), 33 (resume) and 34 (restart) are handled in update; 35 and 36
      // open screens 9 and 12, and 37 returns to the main menu after a confirmation.
      menu.addItem((byte)32, (byte)0, LoadingScreen.getString(43), null, layoutStyle);
    }

    if (showResume)
    {
      menu.addItem((byte)33, (byte)0, LoadingScreen.getString(44), null, layoutStyle);
    }

    if (restartAllowed)
    {
      menu.addItem((byte)34, (byte)0, LoadingScreen.getString(45), null, layoutStyle);
    }

    menu.addItem((byte)35, (byte)9, LoadingScreen.getString(17), null, layoutStyle);
    menu.addItem((byte)36, (byte)12, LoadingScreen.getString(18), null, layoutStyle);
    menu.addItem((byte)37, (byte)0, LoadingScreen.getString(46), null, layoutStyle);
    return menu;
  }

  /**
   * Three columns: the place, sized for "1."; the name, 126 pixels, enough for the 110-pixel cut
   * in addEntry; and the time, sized for "00:00.00". Four rows.
   */
  private final ListView createResultsList()
  {
    ListView list = new ListView(3, 4, false);
    int index = LoadingScreen.fonts[0].stringWidth("1.");
    int duration = LoadingScreen.fonts[0].stringWidth("00:00.00");
    list.setColumnWidth(0, index + 6);
    list.setColumnWidth(1, 126);
    list.setColumnWidth(2, duration + 6);
    list.gap = 5;
    list.setSpacing(10);
    list.setStyle(4);
    list.setPosition(0, 25);
    return list;
  }

  /**
   * Heading box as wide as the text plus 4 pixels, capped at the canvas width minus 20, and as
   * tall as image 6 minus 8.
   */
  private final MenuComponent createLabelBox(String text)
  {
    Image img = LoadingScreen.getImage(6);
    int width = LoadingScreen.fonts[3].stringWidth(text);
    TextWrapper item = new TextWrapper(text, LoadingScreen.fonts[3], 0, 0, Math.min(width + 4, canvasWidth - 20), img.getHeight() - 8);
    item.boxed = true;
    item.wrapped = false;
    item.setPosition(0, 8);
    item.anchor = 4;
    return item;
  }

  /**
   * Text area filling most of the canvas below a 28-pixel top offset; boxed sets whether it is
   * drawn with a box.
   */
  private final TextWrapper createCaption(String text, boolean boxed)
  {
    TextWrapper label = new TextWrapper(text, LoadingScreen.fonts[0], 2, 1, canvasWidth - 36, canvasHeight - 52);
    label.setPosition(0, 28);
    label.highlight = 0x9000;
    label.boxed = boxed;
    return label;
  }

  /**
   * The offset picks the text block in titleKeys: 0 before the race, 8 after a win and 16 after a
   * loss. The panel and its 82 pixels of top padding are centred together; with a canvas 208
   * pixels high, r is 64.
   */
  private final MenuComponent createBriefing(boolean initial)
  {
    int offset = initial ? 0 : (playerPlace == 0) ? 8 : 16;
    int r = (int)((canvasHeight - 32) / 2.75D);
    TextWrapper label = new TextWrapper(LoadingScreen.getString(titleKeys[saveData[12] + offset]), LoadingScreen.fonts[0], 2, 3, canvasWidth - 46, r);
    label.boxed = true;
    FramedWidget panel = new FramedWidget(label, (byte)9);
    panel.setPosition(0, (canvasHeight - r - 82) / 2);
    panel.setPadding(0, 82, 0, 0);
    return panel;
  }

  /**
   * Cuts a 60x76 frame from a sprite sheet: the column comes from the outcome (x 0, 60 or 120) and
   * the row from saveData[12]/4. Track 13 after a win uses x 60, y 228. The y position uses the
   * same r as the briefing panel.
   */
  private final MenuComponent createPortrait(boolean initial)
  {
    int r = (int)((canvasHeight - 32) / 2.75D);
    byte offset = initial ? (byte)0 : (playerPlace == 0) ? (byte)60 : (byte)120;
    MenuComponent item = new MenuComponent(15, 2, 2);
    item.setBounds(offset, (saveData[12] / 4) * 76, 60, 76);
    item.setPosition(0, (canvasHeight - r - 82) / 2 + 4 + 41 - 38);
    return item;
  }

  /**
   * An image with two labels stacked on it, below a boxed text row. refreshOptions writes the text
   * row and both overlay labels by their cell positions, so the child order here matters.
   */
  private final MenuComponent createBoardPanel()
  {
    MenuComponent item = new MenuComponent(13, 6, 4);
    TextWrapper label1 = new TextWrapper(null, LoadingScreen.fonts[0], 0, 4, item.getWidth(), 2 * LoadingScreen.fonts[0].getHeight());
    label1.boxed = true;
    label1.wrapped = false;
    TextWrapper label2 = new TextWrapper(null, LoadingScreen.fonts[3], 6, 4, item.getWidth(), item.getHeight());
    label2.color = 0;
    TextWrapper label3 = new TextWrapper(null, LoadingScreen.fonts[3], 2, 4, item.getWidth(), item.getHeight());
    label3.color = 0xff0000;
    Layout layout = new Layout(1, 2);
    layout.setChildren(0, 0, new MenuComponent[] { label1 });
    layout.setChildren(0, 1, new MenuComponent[] { item, label2, label3 });
    FramedWidget panel = new FramedWidget(layout, (byte)9);
    panel.setSpacing(4);
    panel.setStyle(0);
    panel.setPosition(2, -21);
    return panel;
  }

  /**
   * Boxed label that fills the width left of image 13 and is tall enough for two lines plus that
   * image; refreshOptions writes the track details into it.
   */
  private final MenuComponent createTitleBar()
  {
    TextWrapper label = new TextWrapper(null, LoadingScreen.fonts[0], 0, 4, canvasWidth - LoadingScreen.getImage(13).getWidth() - 32, 2 * LoadingScreen.fonts[0].getHeight() +
                                        LoadingScreen.getImage(13).getHeight());
    label.boxed = true;
    label.wrapped = false;
    FramedWidget item = new FramedWidget(label, (byte)9);
    item.setSpacing(5);
    item.setStyle(1);
    item.setPosition(-2, -21);
    return item;
  }

  /**
   * offset counts how many of the thresholds 3, 7 and 15 saveData[12] has passed, giving stages 0
   * to 3; index picks the first or second tip of the stage. Track 10 gives offset 2, so keys 182
   * and 183.
   */
  private final TextWrapper createOptionLabel(int index)
  {
    int offset = 0;

    if (saveData[12] > 3)
    {
      offset++;
    }

    if (saveData[12] > 7)
    {
      offset++;
    }

    if (saveData[12] > 15)
    {
      offset++;
    }

    TextWrapper label = new TextWrapper(LoadingScreen.getString(tipKeys[offset * 2 + index]), LoadingScreen.fonts[0], 0, 4, canvasWidth - 32, -1);
    label.anchor = 4;
    // y 90 and 180 match the two marker icons of items 16 and 17.
    label.setPosition(24, (index == 0) ? 90 : 180);
    label.setFlags(16);
    label.boxed = false;
    label.wrapped = false;
    return label;
  }

  /**
   * Frames a StatsPanel seeded with playerName; on screen 2, update reads its count and
   * getPlayerName.
   */
  private final FramedWidget createNameField()
  {
    FramedWidget frame = new FramedWidget(new StatsPanel(playerName, 8, 10, 0, 130, 28), (byte)9);
    frame.setPosition(0, 20);
    return frame;
  }

  private final Slider createSlider()
  {
    Slider slider = new Slider(14);
    slider.setSpacing(2);
    slider.setStyle(1);
    slider.setPosition(0, 130);
    return slider;
  }

  /**
   * Two columns and six rows (name and time); refreshStats fills up to row 5.
   */
  private final ListView createTimeDisplay()
  {
    ListView list = new ListView(2, 6, true);
    list.setColumnWidth(0, 180);
    list.setColumnWidth(1, LoadingScreen.fonts[0].stringWidth("00:00.00"));
    list.setSpacing(2);
    list.setStyle(1);
    list.setPosition(0, 100);
    return list;
  }

  /**
   * Twelve keys labelled from keyLabelKeys that feed the bottom panel's text label.
   */
  private final KeypadGrid createKeypad()
  {
    KeypadGrid grid = new KeypadGrid((TextWrapper)bottomPanel.child, 12, labelsFor(keyLabelKeys));
    grid.setSpacing(2);
    grid.setStyle(1);
    grid.setPosition(0, 100);
    return grid;
  }

  /**
   * Maps an item id to a component: 0 to 7 are soft-key labels, 18 to 30 panels and button groups,
   * 31 to 43 headings, and higher ids the widgets of particular screens. Cached panels, groups and
   * resultsList are returned as they are; the other groups are built fresh. Ids with no branch,
   * such as 67, return null.
   */
  public final MenuComponent createItem(int id)
  {
    MenuComponent item = null;

    if (!simpleLayout || id >= itemEnabled.length || itemEnabled[id])
    {
      if (id == 0)
      {
        // Ids 0 to 4 use style 0 and ids 5 to 7 style 1, matching the two soft-key groups of
        // findSoftKey.
        item = new ImageLabel(LoadingScreen.getString(0), 0);
      }

      if (id == 1)
      {
        item = new ImageLabel(LoadingScreen.getString(1), 0);
      }

      if (id == 2)
      {
        item = new ImageLabel(LoadingScreen.getString(2), 0);
      }

      if (id == 3)
      {
        item = new ImageLabel(LoadingScreen.getString(3), 0);
      }

      if (id == 4)
      {
        item = new ImageLabel(LoadingScreen.getString(4), 0);
      }

      if (id == 5)
      {
        item = new ImageLabel(LoadingScreen.getString(5), 1);
      }

      if (id == 6)
      {
        item = new ImageLabel(LoadingScreen.getString(6), 1);
      }

      if (id == 7)
      {
        item = new ImageLabel(LoadingScreen.getString(7), 1);
      }

      if (id == 8)
      {
        item = new MenuComponent(21, 10, 4);
      }

      if (id == 9)
      {
        item = new MenuComponent(6, 2, 4);
      }

      if (id == 10)
      {
        item = new MenuComponent(3, 6, 3);
      }

      if (id == 11)
      {
        item = new MenuComponent(4, 5, 1);
        item.setPosition(0, -53);
      }

      if (id == 12)
      {
        item = new MenuComponent(5, 0, 0);
        item.setPosition(-14, 18);
        item.tint = 0x5000;
      }

      if (id == 13)
      {
        item = new MenuComponent(7, 1, 1);
      }

      if (id == 14)
      {
        item = new MenuComponent(7, 1, 4);
      }

      if (id == 15)
      {
        item = new MenuComponent(9, 1, 1);
        item.setPosition(-4, 8);
        item.setBounds(0, 0, 20, 18);
      }

      if ((id == 16) || (id == 17))
      {
        item = new MenuComponent(11, 0, 4);
        item.setPosition(8, (id == 16) ? 90 : 180);
        item.setBounds(0, 0, 12, 11);
      }

      if (id == 18)
      {
        item = topPanel;
      }

      if (id == 19)
      {
        item = bottomPanel;
      }

      if (id == 20)
      {
        item = mainButtons;
      }

      if (id == 21)
      {
        item = missionButtons;
      }

      if (id == 22)
      {
        item = circuitButtons;
      }

      if (id == 23)
      {
        item = huntButtons;
      }

      if (id == 24)
      {
        item = createRecordsButtons();
      }

      if (id == 25)
      {
        item = createBestTimesButtons();
      }

      if (id == 26)
      {
        item = createOptionsButtons();
      }

      if (id == 27)
      {
        item = createSettingsButtons();
      }

      if (id == 28)
      {
        item = helpButtons;
      }

      if (id == 29)
      {
        item = createCarButtons();
      }

      if (id == 30)
      {
        item = createGameOverButtons();
      }

      // In the simple layout each button group from ids 20 to 30 loses its offset and gets 10
      // pixels of spacing, on the group and on each row. The later ids build no groups.
      if (simpleLayout && item instanceof ButtonGroup)
      {
        item.setPosition(0, 0);
        item.setSpacing(10);
        ButtonGroup b = (ButtonGroup)item;

        for (int i = 0; i < b.cells.length; i++)
        {
          b.cells[i][0].setSpacing(10);
        }
      }

      if (id == 31)
      {
        item = createLabelBox(LoadingScreen.getString(71));
      }

      if (id == 32)
      {
        item = createLabelBox(LoadingScreen.getString(13));
      }

      if (id == 33)
      {
        item = createLabelBox(LoadingScreen.getString(14));
      }

      if (id == 34)
      {
        item = createLabelBox(LoadingScreen.getString(15));
      }

      if (id == 35)
      {
        item = createLabelBox(LoadingScreen.getString(16));
      }

      if (id == 36)
      {
        item = createLabelBox(LoadingScreen.getString(24));
      }

      if (id == 37)
      {
        item = createLabelBox(LoadingScreen.getString(17));
      }

      if (id == 38)
      {
        item = createLabelBox(LoadingScreen.getString(72));
      }

      if (id == 39)
      {
        item = createLabelBox(LoadingScreen.getString(18));
      }

      if (id == 40)
      {
        item = createLabelBox(LoadingScreen.getString(73));
      }

      if (id == 41)
      {
        item = createLabelBox(LoadingScreen.getString(74));
      }

      if (id == 42)
      {
        item = createLabelBox(LoadingScreen.getString(31));
      }

      if (id == 43)
      {
        // The heading text changes once saveData[12] is past track 3.
        item = createLabelBox(LoadingScreen.getString(saveData[12] > 3 ? 76 : 75));
      }

      if (id == 44)
      {
        item = createBoardPanel();
      }

      if (id == 45)
      {
        item = createTitleBar();
      }

      if (id == 46)
      {
        item = createBriefing(true);
      }

      if (id == 47)
      {
        item = createBriefing(false);
      }

      if (id == 48)
      {
        item = createPortrait(true);
      }

      if (id == 49)
      {
        item = createPortrait(false);
      }

      if (id == 50)
      {
        item = createOptionLabel(0);
      }

      if (id == 51)
      {
        item = createOptionLabel(1);
      }

      if (id == 52)
      {
        item = createCaption(new StringBuffer().append(LoadingScreen.getString(213)).append("\n\n\n").toString(), false);
      }

      if (id == 53)
      {
        // Puts the MIDlet-Version application property between two strings.
        item = createCaption(new StringBuffer().append(LoadingScreen.getString(214)).append(MMApp.app.getAppProperty("MIDlet-Version")).append(LoadingScreen.getString(215)).append("\n\n\n").toString(), true);
      }

      if (id == 56)
      {
        item = createNameField();
      }

      if (id == 57)
      {
        item = createSlider();
      }

      if (id == 58)
      {
        item = createTimeDisplay();
      }

      // The shared static list, so rows filled by addEntry show here.
      if (id == 59)
      {
        item = resultsList;
      }

      if (id == 60)
      {
        item = createKeypad();
      }

      if (id == 61)
      {
        item = new LabelItem(LoadingScreen.getString(177), 5, -3, -3);
      }

      if (id == 62)
      {
        item = new DirectionalHintPanel(LoadingScreen.getString(77), LoadingScreen.getString(8), LoadingScreen.getString(9));
      }

      if (id == 63)
      {
        // Same prompt as 62, but with option 0 already selected.
        item = new DirectionalHintPanel(LoadingScreen.getString(77), LoadingScreen.getString(8), LoadingScreen.getString(9));
        ((DirectionalHintPanel)item).select(0);
      }

      if (id == 66)
      {
        item = new DirectionalHintPanel(LoadingScreen.getString(272), LoadingScreen.getString(8), LoadingScreen.getString(9));
      }

      // Both show the current message. Because the ids differ, checkUnlocks can alternate between
      // them so that applyPendingItems builds a new panel for each notice instead of reusing the
      // old one.
      if ((id == 64) || (id == 65))
      {
        item = new DirectionalHintPanel(message, null, null);
      }

      if (id == 54)
      {
        item = new TextWrapper(LoadingScreen.getString(10), LoadingScreen.fonts[0], 10, 1, 130, 74);
        item.setPosition(0, -47);
      }

      if (id == 55)
      {
        item = new TextWrapper(LoadingScreen.getString(11), LoadingScreen.fonts[0], 10, 1, 130, 54);
        item.setPosition(0, 67);
      }
    }

    return item;
  }

  /**
   * Draws what the layout does not: the background, the frame on screen 1, the car page on screen
   * 17 and the result bands on screens 19 and 23.
   */
  public final void paintContent(Graphics g)
  {
    if (!simpleLayout)
    {
      paintBackground(g);
    }

    if (screenId == 1)
    {
      // Orange border two pixels wider than image 21 on each side, centred on the canvas.
      g.setColor(0xf0900a);
      int w = LoadingScreen.getImage(21).getWidth();
      int h = LoadingScreen.getImage(21).getHeight();
      g.fillRect((canvasWidth - w) / 2 - 2, (canvasHeight - h) / 2 - 2, w + 4, h + 4);
    }

    if (screenId == 17)
    {
      if (loading)
      {
        g.setColor(0xffffff);
        g.setFont(LoadingScreen.fonts[0]);
        g.drawString(LoadingScreen.getString(177), canvasWidth / 2, canvasHeight / 2, 17);
      }
      else
      {
        // Car page: the selected car model, its stat bars and, for any car except 1, the colour
        // picker.
        byte car = saveData[13];
        Object model = LoadingScreen.cache[Racer.carSlots[car]];
        boolean bound = false;

        try
        {
          // Only the ambient light is added. The camera is tilted 15 degrees about X and moved by
          // 1 up and 11 back, and the model turns about Y by rotationAngle.
          transform.setIdentity();
          graphics3D.resetLights();
          graphics3D.addLight(lights[1], transform);
          graphics3D.bindTarget(g);
          bound = true;
          graphics3D.clear(background);
          transform.postRotate(-15.0f, 1.0f, 0.0f, 0.0f);
          transform.postTranslate(0.0f, 1.0f, 11.0f);
          graphics3D.setCamera(camera, transform);
          transform.setIdentity();
          transform.postRotate(rotationAngle, 0.0f, 1.0f, 0.0f);
          transform.postMultiply(LoadingScreen.getTransform(model));
          // saveData[14 + car] is this car's chosen colour, passed to getAppearance.
          graphics3D.render(LoadingScreen.getVertexBuffer(model), LoadingScreen.getIndexBuffer(model),
                            LoadingScreen.getAppearance(model, saveData[14 + saveData[13]]), transform);
        }
        finally
        {
          // The target is released only if bindTarget succeeded, even when rendering throws.
          if (bound)
          {
            graphics3D.releaseTarget();
          }
        }

        // A car that is not yet available shows string 118 just below the centre, with a one-pixel
        // black shadow.
        if (saveData[18 + car] == 0)
        {
          Font font = LoadingScreen.fonts[3];
          int x = canvasWidth / 2 + 0;
          int y = canvasHeight / 2 - font.getHeight() / 2 + 24;
          g.setFont(font);
          g.setColor(0x000000);
          g.drawString(LoadingScreen.getString(118), x + 1, y + 1, 17);
          g.setColor(0xff0000);
          g.drawString(LoadingScreen.getString(118), x, y, 17);
        }

        g.setFont(LoadingScreen.fonts[0]);
        Image panel = LoadingScreen.getImage(10);

        // Stat rows are 22 pixels apart. Each row is a 122-pixel track drawn as two 61-pixel
        // halves at x 2 and 61, then value/2 segments, each 8 pixels wide.
        for (int i = 0; i < carStatKeys.length; i++)
        {
          for (int k = 0, x = 2; k < 2; k++, x -= 2)
          {
            LoadingScreen.drawImageRegion(g, panel, 0, 30, 61, 5, 0, x + (k * 61), 0 + 103 + i * 22 + 0, 20);
            LoadingScreen.drawImageRegion(g, panel, 0, 32, 61, 5, 0, x + (k * 61), 0 + 103 + i * 22 + 5, 20);
            LoadingScreen.drawImageRegion(g, panel, 0, 37, 61, 3, 0, x + (k * 61), 0 + 103 + i * 22 + 10, 20);
          }

          for (int k = 0; k < displayBars[i] >> 1; k++)
          {
            // Segment 15 is the last of 16 and uses the end-cap frame; it is drawn only when the
            // value reaches 32.
            int frame = (k == 15) ? 52 : 43;
            LoadingScreen.drawImageRegion(g, panel, frame, 40, 9, 7, 0, 8 * k, 0 + 100 + i * 22 + 0, 20);
            LoadingScreen.drawImageRegion(g, panel, frame, 46, 9, 3, 0, 8 * k, 0 + 100 + i * 22 + 7, 20);
            LoadingScreen.drawImageRegion(g, panel, frame, 46, 9, 3, 0, 8 * k, 0 + 100 + i * 22 + 10, 20);
            LoadingScreen.drawImageRegion(g, panel, frame, 48, 9, 7, 0, 8 * k, 0 + 100 + i * 22 + 11, 20);
          }

          g.setColor(0xffffff);
          // Anchor 68 is BOTTOM|LEFT, so the stat name sits at the left end of its bar.
          g.drawString(LoadingScreen.getString(carStatKeys[i]), 1, 112 + i * 22, 68);
        }

        // The colour picker runs down a slanted column: five rows 16 pixels apart centred on y 96,
        // with x shifted left by 13/157 of y. Rows -2 and 2 hold the scroll arrows; rows -1 to 1
        // show the colours around cursor.
        if (car != 1)
        {
          for (int l = -2; l <= 2; l++)
          {
            int y = 96 + l * 16;
            int x = canvasWidth - 13 * y / 157 - 18;

            if (l == -2)
            {
              if (cursor > 0)
              {
                LoadingScreen.drawImageRegion(g, panel, 0, 40, 15, 14, 0, 0 + x, 0 + y, 20);
              }
            }

            if (l == 2)
            {
              if (cursor < visibleCount - 1)
              {
                LoadingScreen.drawImageRegion(g, panel, 15, 40, 15, 14, 0, 0 + x, 0 + y, 20);
              }
            }

            int idx;

            if (l >= -1 && l <= 1)
            {
              if ((idx = l + cursor) >= 0 && idx < orderIndex.length)
              {
                // Swatches are 15-pixel cells in a grid five wide, so colour 7 sits at x 30, y 15.
                LoadingScreen.drawImageRegion(g, panel, 15 * (orderIndex[idx] % 5), 15 * (orderIndex[idx] / 5), 15, 15, 0, 0 + x, 0 + y, 20);

                // Entries at or past visibleCount are colours not yet found, and they get a lock
                // overlay.
                if (idx >= visibleCount)
                {
                  LoadingScreen.drawImageRegion(g, panel, 30, 40, 13, 13, 0, 0 + x + 1, 0 + y + 1, 20);
                }

                if (idx == cursor)
                {
                  LoadingScreen.drawImageRegion(g, panel, 61, 40, 15, 15, 0, 0 + x, 0 + y, 20);
                }
              }
            }
          }
        }
      }
    }

    // The result bands are drawn only while this screen is on top of the scene stack.
    if (SceneStack.isTop(this) && (screenId == 19 || screenId == 23))
    {
      int h = LoadingScreen.fonts[0].getHeight();
      int h2 = LoadingScreen.fonts[3].getHeight();
      // y is the first list row: the list centred vertically, then shifted by its offsetY. The
      // bands are drawn above that row.
      int y = resultsList.offsetY + ((canvasHeight - resultsList.getHeight()) >> 1);
      g.setColor(0x494929);
      g.fillRect(3, y - h - 5, canvasWidth - 6, h + 4);

      // Screen 23 adds two lines of win or loss text above the title band.
      if (screenId == 23)
      {
        g.fillRect(3, y - 3 * (h2 + 5), canvasWidth - 6, h2 + 4);
        g.fillRect(3, y - 2 * (h2 + 5), canvasWidth - 6, h2 + 4);
        g.setFont(LoadingScreen.fonts[3]);
        g.setColor(0xff6000);
        MenuComponent.drawText(g, LoadingScreen.getString((playerPlace == 0) ? 186 : 188), canvasWidth / 2, y - 3 * (h2 + 5) + 2, 17);
        g.setColor(0xffa040);
        MenuComponent.drawText(g, LoadingScreen.getString((playerPlace == 0) ? 187 : 189), canvasWidth / 2, y - 2 * (h2 + 5) + 2, 17);
      }

      byte opt;
      // Tracks above 15 use the hunt names; (opt%8)/4 picks the mode row and opt%4 the level, so
      // track 13 reads circuitNameKeys[1][1].
      int[][] colors = ((opt = saveData[12]) > 15) ? huntNameKeys : circuitNameKeys;
      g.setFont(LoadingScreen.fonts[(screenId == 19) ? 3 : 0]);
      g.setColor(0xffffff);
      MenuComponent.drawText(g, LoadingScreen.getString(colors[opt % 8 / 4][opt % 4]), canvasWidth / 2, y - h - (screenId == 19 ? 4 : 2), 17);

      // One band per filled row, each h+5 pixels tall, in the darkened colour that addEntry
      // stored.
      for (int i = 0; i < entryCount; i++)
      {
        g.setColor(entryColors[i]);
        g.fillRect(3, y, canvasWidth - 6, h + 5 - 1);
        y += h + 5;
      }
    }
  }

  public final void paintFrame(Graphics g)
  {
    layout.paint(g);
  }

  /**
   * Installs pendingItemIds once the layout reports ready; otherwise it only invalidates the
   * layout. Shares the lock with setItemIds, so a row queued during a frame is installed whole.
   */
  public final synchronized void applyPendingItems()
  {
    if (pendingItemIds != null && layout.isReady())
    {
      byte oldScreenId = screenId;
      MenuComponent[] cells = layout.cells[0];
      MenuComponent[] items = new MenuComponent[pendingItemIds.length];

      for (int i = 0; i < pendingItemIds.length; i++)
      {
        int k;

        // Looks for the first cell already showing this id. A kept item keeps its component and
        // state, and only items not found are built, with no delay; a repeated id reuses its first
        // match.
        for (k = 0; k < currentItemIds.length && currentItemIds[k] != pendingItemIds[i]; k++) { }

        items[i] = (k == currentItemIds.length) ? createItem(pendingItemIds[i]) : cells[k];

        if (items[i] != null)
        {
          if (k == currentItemIds.length)
          {
            items[i].setDelay(0);
          }

          items[i].styleFlags = 4096;
        }
      }

      // From here on currentItemIds, screenId and the layout column describe the new screen
      // together.
      currentItemIds = pendingItemIds;
      pendingItemIds = null;
      screenId = nextScreenId;
      nextScreenId = 0;
      layout.setChildren(0, 0, items);
      layout.relayout();
      activeMenu = null;
      dialog = null;
      boolean opaque = false;

      // The last button group becomes activeMenu and the last hint panel becomes dialog; any modal
      // item causes the non-modal ones to be hidden.
      for (int i = 0; i < currentItemIds.length; i++)
      {
        if (items[i] != null)
        {
          if (items[i] instanceof ButtonGroup)
          {
            activeMenu = (ButtonGroup)items[i];
          }

          if (items[i] instanceof DirectionalHintPanel)
          {
            dialog = (DirectionalHintPanel)items[i];
          }

          if (items[i].modal)
          {
            opaque = true;
          }
        }
      }

      // With a dialog present, every item is hidden and every group deactivated, then only the
      // dialog is shown again. A framed StatsPanel follows the visibility of its frame.
      if (dialog != null)
      {
        for (int i = 0; i < currentItemIds.length; i++)
        {
          if (items[i] != null)
          {
            items[i].visible = false;

            if (items[i] instanceof ButtonGroup)
            {
              ((ButtonGroup)items[i]).setActive(items[i].visible);
            }
            else if (items[i] instanceof FramedWidget)
            {
              if (((FramedWidget)items[i]).child instanceof StatsPanel)
              {
                ((FramedWidget)items[i]).child.visible = items[i].visible;
              }
            }
          }
        }

        dialog.visible = true;
      }
      else
      {
        for (int i = 0; i < currentItemIds.length; i++)
        {
          if (items[i] != null)
          {
            items[i].visible = items[i].modal || !opaque;

            if (items[i] instanceof ButtonGroup)
            {
              ((ButtonGroup)items[i]).setActive(items[i].visible);
            }
            else if (items[i] instanceof FramedWidget)
            {
              if (((FramedWidget)items[i]).child instanceof StatsPanel)
              {
                ((FramedWidget)items[i]).child.visible = items[i].visible;
              }
            }
          }
        }
      }

      // Per-screen setup runs only when the screen id really changes, not when only the soft keys
      // changed or a dialog was added.
      if (oldScreenId != screenId)
      {
        if (activeMenu != null)
        {
          activeMenu.exit();
        }

        // The first arrival at the main menu asks about sound; later arrivals start the music if
        // the sound byte is set.
        if (screenId == 3)
        {
          if (introShown == false)
          {
            askSound();
          }
          else if (saveData[1] != 0)
          {
            LoadingScreen.startMusic();
          }

          introShown = true;
        }

        if (screenId == 4 || screenId == 5 || screenId == 6)
        {
          refreshOptions(true);
        }

        if (screenId == 8)
        {
          refreshStats(true);
        }

        if (screenId == 17)
        {
          refreshBoard(true);
        }

        // Screen 18 rebuilds the race scene each time it is entered.
        if (screenId == 18)
        {
          RaceScene.destroyScene();
          RaceScene.loadScene();
        }
      }
    }
    else
    {
      layout.invalidate();
    }
  }

  /**
   * Ignores ids that have no row, and saves the options record on every change. nextScreenId has
   * to be set after setItemIds, which resets it to the current id.
   */
  public final void goToScreen(byte id)
  {
    if (id < screenSequences.length)
    {
      saveOptions();
      setItemIds(screenSequences[id]);
      nextScreenId = id;
    }
  }

  /**
   * Queues ids for applyPendingItems and clears styleFlags on cells whose id is not in the new
   * row; kept and new cells get 4096 when the row is installed. nextScreenId is reset to screenId,
   * so calling this alone keeps the screen id and does not rerun the screen setup.
   */
  public final synchronized void setItemIds(byte[] ids)
  {
    pendingItemIds = ids;
    int oldCount = currentItemIds.length;
    int newCount = pendingItemIds.length;

    for (int i = 0; i < oldCount; i++)
    {
      int k;

      for (k = 0; k < newCount && pendingItemIds[k] != currentItemIds[i]; k++) { }

      if (k == newCount && layout.cells[0][i] != null)
      {
        layout.cells[0][i].styleFlags = 0;
      }
    }

    nextScreenId = screenId;
  }

  /**
   * Rebuilds the current row with its last two entries replaced by soft keys 3 and 6, followed by
   * the confirm panel 62. For screen 3, the nine ids become ten and the first seven are kept.
   */
  public final void appendConfirmDialog()
  {
    byte[] actions = new byte[screenSequences[screenId].length + 1];
    int i;

    for (i = 0; i < actions.length - 3; i++)
    {
      actions[i] = screenSequences[screenId][i];
    }

    actions[i++] = 3;
    actions[i++] = 6;
    actions[i] = 62;
    setItemIds(actions);
  }

  /**
   * Like appendConfirmDialog, but puts the sound prompt 66 before soft keys 3 and 6. Sound stays
   * off until the prompt is answered, and any Throwable is ignored.
   */
  public final void askSound()
  {
    try
    {
      byte[] actions = new byte[screenSequences[screenId].length + 1];

      for (int i = 0; i < actions.length - 3; i++)
      {
        actions[i] = screenSequences[screenId][i];
      }

      actions[actions.length - 3] = 66;
      actions[actions.length - 2] = 3;
      actions[actions.length - 1] = 6;
      setItemIds(actions);
      saveData[1] = 0;
      soundQuestionOpen = true;
    }
    catch (Throwable t) { }
  }

  /**
   * Same as appendConfirmDialog, but with panel 63, whose first option is already selected.
   */
  public final void appendConfirmDialogYesFirst()
  {
    byte[] actions = new byte[screenSequences[screenId].length + 1];
    int i;

    for (i = 0; i < actions.length - 3; i++)
    {
      actions[i] = screenSequences[screenId][i];
    }

    actions[i++] = 3;
    actions[i++] = 6;
    actions[i] = 63;
    setItemIds(actions);
  }

  /**
   * Queues at most one notice per call, trying in order: a new best time, a first completion, the
   * next track unlocked, a car made available, all tracks complete, a colour found. Each step
   * records its flag in saveData so the notice is not repeated. Returns true after switching to
   * screen 24 or 25; update calls it again from there until it returns false.
   */
  public final boolean checkUnlocks()
  {
    message = null;
    byte mode = saveData[12];

    // A recorded time always becomes the latest score and replaces the best time only if it is
    // lower. The index is track minus 8, so only tracks 8 and up may record a time.
    if (playerTime != 0)
    {
      bestScores[mode - 8] = playerTime;

      if (bestTimes[mode - 8] > playerTime)
      {
        message = new StringBuffer().append(LoadingScreen.getString(190)).append(formatTime(playerTime)).toString();
        bestTimes[mode - 8] = playerTime;
      }
    }

    if (message == null)
    {
      // Bit 2 marks a completed track. Only tracks 3, 7, 11 and 19 have a completion notice, but
      // the bit is set for every track.
      if ((saveData[31 + mode] & 2) == 0)
      {
        String name = null;

        if (mode == 3)
        {
          name = LoadingScreen.getString(200);
        }

        if (mode == 7)
        {
          name = LoadingScreen.getString(201);
        }

        if (mode == 11)
        {
          name = LoadingScreen.getString(202);
        }

        if (mode == 19)
        {
          name = LoadingScreen.getString(203);
        }

        if (name != null)
        {
          message = new StringBuffer().append(LoadingScreen.getString(191)).append(name).append(LoadingScreen.getString(192)).toString();
        }

        saveData[31 + mode] |= 2;
      }
    }

    if (message == null)
    {
      // Track 19 has no successor. From track 8 on, a track 3 more than a multiple of eight skips
      // ahead, so 11 unlocks 16, while 3 unlocks 4 and 7 unlocks 8.
      if (mode < 19)
      {
        int next = mode + 1;

        if (mode >= 8)
        {
          if ((mode % 8) == 3)
          {
            next += 4;
          }
        }

        // Bit 1 marks a track unlocked; it is set whether or not a notice is shown, and only
        // tracks 4 and 16 have one.
        if ((saveData[31 + next] & 1) == 0)
        {
          String name = null;

          if (next == 4)
          {
            name = LoadingScreen.getString(201);
          }

          if (next == 16)
          {
            name = LoadingScreen.getString(203);
          }

          if (name != null)
          {
            message = new StringBuffer().append(LoadingScreen.getString(193)).append(name).append(LoadingScreen.getString(194)).toString();
          }

          saveData[31 + next] |= 1;
        }
      }
    }

    if (message == null)
    {
      int car = -1;

      if (mode == 3)
      {
        car = 2;
      }

      if (mode == 7)
      {
        car = 3;
      }

      // Tracks 3 and 7 make cars 2 and 3 available, each only once.
      if (saveData[18 + car] == 0 && car != -1)
      {
        message = new StringBuffer().append(LoadingScreen.getString(195)).append(LoadingScreen.getString(carNameKeys[car])).append(LoadingScreen.getString(196)).toString();
        saveData[18 + car] = 1;
      }
    }

    if (message == null && saveData[55] == 0)
    {
      int i;

      // All-complete needs the completed bit on tracks 0 to 7, 8 to 11 and 16 to 19; i reaches 24
      // only when none is missing.
      for (i = 0; i < 24; i++)
      {
        if (((i >= 0 && i < 8) || (i >= 8 && i < 12) || (i >= 16 && i < 20)) &&
            (saveData[31 + i] & 2) == 0)
        {
          break;
        }
      }

      if (i == 24)
      {
        message = LoadingScreen.getString(199);
        saveData[55] = 1;
      }
    }

    if (message == null)
    {
      // One colour per call: the first colour found in this race but not yet saved is moved into
      // saveData and cleared here.
      for (int i = 0; i < foundColors.length; i++)
      {
        if (saveData[22 + i] == 0 && foundColors[i] == 1)
        {
          message = new StringBuffer().append(LoadingScreen.getString(197)).append(LoadingScreen.getString(colorNameKeys[i])).append(LoadingScreen.getString(198)).toString();
          foundColors[i] = 0;
          saveData[22 + i] = 1;
          break;
        }
      }
    }

    if (message != null)
    {
      // Alternates between screens 24 and 25, so each notice arrives in a new panel, 64 or 65.
      goToScreen((screenId == 24) ? (byte)25 : (byte)24);
    }

    if (message != null)
    {
      return true;
    }

    return false;
  }

  /**
   * Keeps the current row except its last two entries, which become first and second; screen 18's
   * 67, 67 becomes 2, 67.
   */
  public final void setSoftKeys(byte first, byte second)
  {
    byte[] actions = new byte[screenSequences[screenId].length];
    int i;

    for (i = 0; i < actions.length - 2; i++)
    {
      actions[i] = screenSequences[screenId][i];
    }

    actions[i++] = first;
    actions[i] = second;
    setItemIds(actions);
  }

  /**
   * Returns the cell of the last matching id, or null. A non-null result tells whether, for
   * example, the sound prompt 66 or soft key 1 is showing.
   */
  public final MenuComponent findItem(byte id)
  {
    MenuComponent item = null;

    for (int i = 0; i < currentItemIds.length; i++)
    {
      if (currentItemIds[i] == id)
      {
        item = layout.cells[0][i];
      }
    }

    return item;
  }

  /**
   * Group 0 covers ids 0 to 4 and group 1 ids 5 to 7. A non-null result means that soft key is
   * showing, which gates the two key branches in update.
   */
  public final MenuComponent findSoftKey(int group)
  {
    MenuComponent item = null;

    for (int i = 0; i < currentItemIds.length; i++)
    {
      if (group == 0 && currentItemIds[i] >= 0 && currentItemIds[i] <= 4 ||
          group == 1 && currentItemIds[i] >= 5 && currentItemIds[i] <= 7)
      {
        item = layout.cells[0][i];
      }
    }

    return item;
  }

  /**
   * Reloads the current screen's own row, which drops a dialog or changed soft keys. On screen 18,
   * a race that loaded while a dialog was up gets its soft keys now.
   */
  public final void advanceScreen()
  {
    goToScreen(screenId);

    if (screenId == 18)
    {
      if (raceLoaded)
      {
        onRaceLoaded();
      }
    }

    raceLoaded = false;
  }

  /**
   * Runs once per frame. It handles the sound prompt, installs pending items, then sends input to
   * the modal dialog, the name entry screen or the two soft keys, and finally refreshes the live
   * pages 4 to 6, 8 and 17.
   */
  public final void update()
  {
    try
    {
      Thread.yield();
      Thread.sleep(10L);
    }
    catch (Exception e) { }

    // && binds tighter than ||, so the prompt reopens after a pause push, or when the app is
    // suspended with sound on and no prompt open.
    if (askSoundAgain || MMApp.suspended && !soundQuestionOpen && saveData[1] != 0)
    {
      askSoundAgain = false;
      askSound();
    }

    // About three degrees of car rotation per frame.
    rotationAngle += 2.9992676f;
    // Keeps the sound byte so that a change made by the options toggle during applyPendingItems
    // can be detected.
    byte previousSound = saveData[1];
    applyPendingItems();

    if (saveData[1] != previousSound && !soundQuestionOpen)
    {
      LoadingScreen.syncMusic();
    }

    // Key 10 toggles the music on any screen once the intro has run, except while the sound prompt
    // is open.
    if (introShown && !soundQuestionOpen && isKeyPressed(10))
    {
      LoadingScreen.toggleMusic();
      layout.refresh();
    }

    // Keys 12, 20 and 5 count as moveDown and key 13 as confirm; isKeyPressed drops keys while the
    // layout is not ready.
    boolean moveDown = isKeyPressed(12) || isKeyPressed(20) || isKeyPressed(5);
    boolean confirm = isKeyPressed(13);

    // A modal dialog takes all input. moveDown on option 0 accepts it; any other key or option
    // closes it through advanceScreen.
    if ((moveDown || confirm) && dialog != null && dialog.modal)
    {
      if (moveDown && dialog.selected == 0)
      {
        // Accepting the sound prompt sets the sound byte, starts the music and restores the
        // screen's own row.
        if (findItem((byte)66) != null)
        {
          soundQuestionOpen = false;
          saveData[1] = 1;
          LoadingScreen.startMusic();
          advanceScreen();
        }
        else if (screenId == 3)
        {
          saveOptions();
          throw new IllegalThreadStateException();
        }

        if (activeMenu != null)
        {
          // Next track: advance saveData[12], empty the current ids so every item is rebuilt with
          // the non-simple groups, and load the race screen 18.
          if (activeMenu.getSelectedAction() == 32)
          {
            saveData[12]++;
            currentItemIds = new byte[0];
            applyLayout(false);
            startMode = 3;
            goToScreen((byte)18);
          }

          // Restart: clear the results, restart the race scene and release this screen.
          if (activeMenu.getSelectedAction() == 34)
          {
            resetState();
            RaceScene.restartScene();
            release();
          }

          // Back to the main menu with the non-simple groups, then discard the race scene.
          if (activeMenu.getSelectedAction() == 37)
          {
            currentItemIds = new byte[0];
            applyLayout(false);
            startMode = 3;
            goToScreen((byte)3);
            RaceScene.destroyScene();
          }

          // Reset progress and best times, keeping the settings and the name, then close the
          // dialog.
          if (activeMenu.getSelectedAction() == 14)
          {
            resetProgress();
            resetBestTimes();
            advanceScreen();
          }
        }
      }
      else
      {
        // Declining the sound prompt leaves the sound off and refreshes the layout before the
        // dialog closes.
        if (findItem((byte)66) != null)
        {
          soundQuestionOpen = false;
          saveData[1] = 0;
          layout.refresh();
        }

        advanceScreen();
      }
    }
    else
    {
      // Name entry: soft key 1 is shown only while the name is not empty. The check is made only
      // while the layout is ready.
      if (screenId == 2)
      {
        boolean complete;
        StatsPanel panel;

        if (!soundQuestionOpen)
        {
          // Cell 6 of screen 2's row is the framed name field, item 56.
          complete = (panel = (StatsPanel)((FramedWidget)layout.cells[0][6]).child).count > 0;

          if (layout.isReady())
          {
            if (complete && findItem((byte)1) == null)
            {
              setSoftKeys((byte)1, (byte)5);
            }

            if (complete == false && findItem((byte)1) != null)
            {
              setSoftKeys((byte)67, (byte)5);
            }
          }

          // moveDown with a name stores it; confirm leaves without reading the panel and keeps the
          // previous name. Either way the next screen is the main menu on first run, otherwise
          // screen 9.
          if (moveDown && complete || confirm)
          {
            if (!confirm)
            {
              playerName = panel.getPlayerName();
            }

            goToScreen(firstRun ? (byte)3 : (byte)9);
            firstRun = false;
          }
        }
      }
      else if (moveDown && findSoftKey(0) != null)
      {
        if (screenId == 1)
        {
          // Emptying the ids makes every item of the next screen be built new.
          currentItemIds = new byte[0];
          goToScreen(firstRun ? (byte)2 : (byte)3);
        }

        if (screenId == 18)
        {
          resetState();
          RaceScene.restartScene();
          release();
        }
        else if (screenId == 15 || screenId == 17)
        {
          // On the briefing and car pages the race starts only if the track is unlocked and, for
          // tracks 8 and up, the chosen car is available; otherwise the key does nothing.
          if (saveData[18 + saveData[13]] == 0 && saveData[12] >= 8)
          {
            ;
          }
          else if ((saveData[31 + saveData[12]] & 1) == 0)
          { }
          else
          {
            goToScreen((byte)18);
          }
        }
        else if (screenId == 16 || screenId == 23 || screenId == 24 || screenId == 25)
        {
          // After a race, a loss or a win with no notice left returns to startMode; otherwise
          // checkUnlocks has already moved on to the next notice screen.
          if (playerPlace != 0 || checkUnlocks() == false)
          {
            goToScreen(startMode);
          }
        }
        else if (activeMenu != null)
        {
          switch (activeMenu.getSelectedAction())
          {
            // Actions 6, 14 and 37 ask for confirmation first; the dialog branch above then acts
            // on the choice.
            case 6:
            case 14:
            case 37:
              appendConfirmDialog();
              break;

            case 34:
              // Restart skips the confirmation after a lost race, when startMode is 22.
              if (startMode != 22)
              {
                appendConfirmDialog();
              }
              else
              {
                resetState();
                RaceScene.restartScene();
                release();
              }

              break;

            case 33:
              RaceScene.resumeScene();
              release();
              break;

            case 32:
              appendConfirmDialogYesFirst();
              break;

            // Toggle items cycle through their options instead of opening a screen.
            case 7:
            case 9:
            case 11:
              activeMenu.activateSelected();
              break;

            default:
              byte s;

              // Other items open the screen stored with them; on the track pages this is refused
              // while the selected track is still locked.
              if ((s = activeMenu.getSelectedValue()) != 0)
              {
                if (screenId == 6 || screenId == 5 || screenId == 4)
                {
                  if ((saveData[31 + saveData[12]] & 1) == 0)
                  {
                    break;
                  }
                }

                goToScreen(s);
              }

              break;
          }
        }
      }
      else if (confirm && findSoftKey(1) != null)
      {
        // Back handling. Target 26 has no row, so cases that leave it unchanged end in a
        // goToScreen that does nothing: case 3 only adds the confirm dialog, and case 20 resumes
        // the race and releases this screen.
        byte target = 26;

        switch (screenId)
        {
          case 3:
            appendConfirmDialog();
            break;

          case 6:
          case 5:
          case 4:
          case 14:
            target = 3;
            break;

          case 10:
          case 7:
            target = 9;
            break;

          case 8:
            target = 7;
            break;

          // From screen 12 during a pause or result, go back there; otherwise fall through to case
          // 13 and go to 11.
          case 12:
            boolean extra = startMode == 20 || startMode == 21 || startMode == 22 || startMode == 23;

            if (extra)
            {
              target = startMode;
              break;
            }

          case 13:
            target = 11;
            break;

          case 9:
          case 11:
            target = startMode;
            break;

          case 15:
            // The briefing returns to track page 4 from the menus, or to the pause or result
            // screen.
            target = (startMode == 3) ? (byte)4 : startMode;
            break;

          case 17:
            // The car page returns to 5, or to 6 for tracks above 15.
            target = saveData[12] > 15 ? (byte)6 : (byte)5;
            break;

          case 20:
            RaceScene.resumeScene();
            release();
            break;
        }

        goToScreen(target);
      }
    }

    // Pages 4 to 6, 8 and 17 are refreshed every frame so toggle changes show at once.
    if (screenId == 4)
    {
      refreshOptions(false);
    }

    if (screenId == 5)
    {
      refreshOptions(false);
    }

    if (screenId == 6)
    {
      refreshOptions(false);
    }

    if (screenId == 8)
    {
      refreshStats(false);
    }

    if (screenId == 17)
    {
      refreshBoard(false);
    }
  }

  /**
   * Drives screens 4 to 6 (gem 0 to 2): reads the mode and level toggles, finds the highest
   * unlocked level and writes the choice into saveData[12], with the texts, soft keys and lock
   * labels to match. init fills everything; later frames update only after a toggle press.
   */
  private final void refreshOptions(boolean init)
  {
    int[][] starMask = null;

    if (screenId == 4)
    {
      starMask = tierKeys;
    }

    if (screenId == 5)
    {
      starMask = circuitNameKeys;
    }

    if (screenId == 6)
    {
      starMask = huntNameKeys;
    }

    byte gem = (byte)(screenId - 4);
    ToggleItem modeToggle = (ToggleItem)activeMenu.cells[0][0];
    ToggleItem levelToggle = (ToggleItem)activeMenu.cells[1][0];
    boolean modeChanged = modeToggle.isPressed() || init;
    boolean levelChanged = levelToggle.isPressed() || init;

    if (init)
    {
      // On entry the mode toggle starts on mode 1 only if that mode's first track is unlocked.
      modeToggle.select((saveData[31 + gem * 8 + 4] & 1) == 0 ? 0 : 1);
    }

    byte mode = modeToggle.selected;
    byte lastCleared;

    // lastCleared ends as the highest unlocked level of this gem and mode, or -1 when none is
    // unlocked.
    for (lastCleared = 3; lastCleared >= 0; lastCleared--)
    {
      boolean locked = (saveData[31 + gem * 8 + mode * 4 + lastCleared] & 1) == 0;

      if (!locked)
      {
        break;
      }
    }

    // Cells 2, 3 and 4 are the board panel, the title bar and the slider; screens 4 to 6 all list
    // 44, 45 and 57 at those positions.
    Layout holder = (Layout)((FramedWidget)layout.cells[0][2]).child;
    TextWrapper hint = (TextWrapper)((FramedWidget)layout.cells[0][3]).child;
    Slider slider = (Slider)layout.cells[0][4];

    if (modeChanged)
    {
      // Icon frame: one per mode on screen 4 (x 0 or 20), and a fixed one at x 40 or 60 on screens
      // 5 and 6.
      layout.cells[0][1].setBounds((gem == 0 ? (int)mode : gem + 1) * 20, 0, 20, 18);
      levelToggle.setOptions(labelsFor(starMask[mode]));
      levelToggle.select(lastCleared);
      ((TextWrapper)holder.cells[0][0]).setText(LoadingScreen.getString(labelKeys[mode]));
      slider.setValueAt((byte)(gem * 2 + mode), lastCleared);
    }

    byte level = levelToggle.selected;

    if (modeChanged || levelChanged)
    {
      // Gem 1, mode 1, level 2 gives track 14, and the time text then reads bestTimes index 6,
      // which is track minus 8.
      saveData[12] = (byte)(gem * 8 + mode * 4 + level);
      hint.setText((screenId == 4) ? LoadingScreen.getString(detailKeys[mode * 4 + level]) :
                   new StringBuffer().append(LoadingScreen.getString(92)).append("\n").append(formatTime(bestTimes[gem * 8 - 8 + mode * 4 + level])).append("\n\n").append(LoadingScreen.getString(93)).append("\n").append(formatTime(
                         bestScores[gem * 8 - 8 + mode * 4 + level])).toString());
      // A level above lastCleared is locked: soft key 3 is replaced by the blank 67, and both
      // overlay labels show string 118.
      setSoftKeys((level > lastCleared) ? (byte)67 : (byte)3, (byte)6);
      ((TextWrapper)holder.cells[1][1]).setText((level > lastCleared) ? LoadingScreen.getString(118) : null);
      ((TextWrapper)holder.cells[1][2]).setText((level > lastCleared) ? LoadingScreen.getString(118) : null);
      slider.value = level;
    }
  }

  /**
   * Fills the best-times table on screen 8 on entry or when the group toggle changes. bestTimes 0
   * to 3 hold tracks 8 to 11 and 8 to 11 hold tracks 16 to 19, so each total adds four times.
   */
  private final void refreshStats(boolean init)
  {
    ToggleItem toggle;

    if ((toggle = (ToggleItem)activeMenu.cells[0][0]).isPressed() || init)
    {
      ListView list = (ListView)layout.cells[0][3];
      list.refresh();
      byte group = toggle.selected;
      int firstTotal = 0;
      int secondTotal = 0;

      for (int i = 0; i < 4; i++)
      {
        firstTotal += bestTimes[i];
        secondTotal += bestTimes[8 + i];
      }

      int i = 0;

      // Group 2 puts the two totals in rows 0 and 1, selects row 2 and puts their sum in row 3.
      if (group == 2)
      {
        list.setCell(0, 0, LoadingScreen.getString(summaryKeys[0]));
        list.setCell(0, 1, LoadingScreen.getString(summaryKeys[1]));
        list.setCell(1, 0, formatTime(firstTotal));
        list.setCell(1, 1, formatTime(secondTotal));
        list.select(2);
        list.setCell(0, 3, LoadingScreen.getString(summaryKeys[2]));
        list.setCell(1, 3, formatTime(firstTotal + secondTotal));
      }
      else
      {
        // Groups 0 and 1 list four tracks, select row 4 and put the group total in row 5.
        for (; i < 4; i++)
        {
          list.setCell(0, i, new StringBuffer().append("").append(i + 1).append(". ").append(LoadingScreen.getString(trackNameKeys[8 * group + i])).toString());
          list.setCell(1, i, formatTime(bestTimes[8 * group + i]));
        }

        list.select(i++);
        list.setCell(0, i, LoadingScreen.getString(summaryKeys[group]));
        list.setCell(1, i, formatTime((group == 0) ? firstTotal : secondTotal));
      }
    }
  }

  /**
   * Drives the car page: each stat bar moves one unit per frame toward its target. On entry or a
   * car toggle press the model and colour list are reloaded; then the keys move the colour cursor
   * and the chosen colour is stored.
   */
  private final void refreshBoard(boolean init)
  {
    byte car = saveData[13];

    for (int i = 0; i < carStatKeys.length; i++)
    {
      if (displayBars[i] < targetBars[i])
      {
        displayBars[i]++;
      }

      if (displayBars[i] > targetBars[i])
      {
        displayBars[i]--;
      }
    }

    ToggleItem toggle;

    if ((toggle = (ToggleItem)activeMenu.cells[0][0]).isPressed() || init)
    {
      Object model;

      // A model not yet in the cache is loaded in a five-pass loop that empties the whole cache
      // and collects garbage before each load. IOExceptions are ignored, other Throwables clear
      // the cache again, and loading shows the wait text meanwhile.
      if ((model = LoadingScreen.cache[Racer.carSlots[car]]) == null)
      {
        loading = true;
        SceneStack.clear();

        for (int attempt = 0; attempt < 5; attempt++)
        {
          try
          {
            for (int i = 0; i < LoadingScreen.cache.length; LoadingScreen.cache[i++] = null)
            {
              ;
            }

            System.gc();
            Thread.yield();
            model = LoadingScreen.loadModel(LoadingScreen.carNames[Racer.carSlots[car]], -1);
          }
          catch (IOException io) { }
          catch (Throwable error)
          {
            for (int i = 0; i < LoadingScreen.cache.length; LoadingScreen.cache[i++] = null)
            {
              ;
            }

            System.gc();
            Thread.yield();
          }
        }

        LoadingScreen.cache[Racer.carSlots[car]] = model;
        loading = false;
      }

      for (int i = 0; i < carStatKeys.length; i++)
      {
        // On entry the bars jump straight to the new stats; after a toggle press they ease toward
        // them.
        targetBars[i] = carStats[car][i];

        if (init)
        {
          displayBars[i] = targetBars[i];
        }
      }

      // Car 1 has no colour picker and leaves orderIndex as it was.
      if (car != 1)
      {
        // orderIndex holds the available colours (found, or the car's default) in ascending order,
        // then the rest at the tail. With four colours, default 0 and colour 2 found, it becomes
        // 0, 2, 1, 3, with visibleCount 2.
        int i = Palette.colors.length - 1;
        orderIndex = new byte[i];
        int k = 0;

        for (int color = 0; color < i; color++)
        {
          if (saveData[22 + color] != 0 || color == defaultSaveBytes[car])
          {
            orderIndex[k++] = (byte)color;
          }
        }

        visibleCount = k;
        // Locked colours fill the list from the end
        int slot = i - 1;

        for (int j = i - 1; j >= 0; j--)
        {
          if (saveData[22 + j] == 0)
          {
            if (j != defaultSaveBytes[car])
            {
              orderIndex[slot--] = (byte)j;
            }
          }
        }

        // cursor moves to the car's current colour; if that colour is not in the list, the
        // previous cursor stays.
        for (int j = 0; j < i; j++)
        {
          if (saveData[14 + car] == orderIndex[j])
          {
            cursor = j;
          }
        }
      }

      // A car that is not yet available gets the blank 67 instead of soft key 3, so it cannot be
      // chosen.
      setSoftKeys((saveData[18 + car] == 0) ? (byte)67 : (byte)3, (byte)6);
    }

    if (car != 1)
    {
      int dx = 0;

      // Keys 19 or 8 raise the cursor and keys 18 or 2 lower it, but only within the available
      // colours.
      if (isKeyPressed(19) || isKeyPressed(8))
      {
        if (cursor < visibleCount - 1)
        {
          cursor++;
        }
      }

      if (isKeyPressed(18) || isKeyPressed(2))
      {
        if (cursor > 0)
        {
          cursor--;
        }
      }

      // The colour under the cursor is written back every frame, so paintContent draws it at once.
      saveData[14 + car] = orderIndex[cursor];
    }
  }

  // Formats a time in hundredths of a second as mm:ss.hh
  private static final String formatTime(int time)
  {
    // Digits fill from the right, so 12345 gives 02:03.45. Tens of seconds are taken modulo 6, and
    // minutes keep only two digits.
    char[] dst = new char[8];
    dst[7] = (char)(48 + time % 10);
    time /= 10;
    dst[6] = (char)(48 + time % 10);
    time /= 10;
    dst[5] = 46;
    dst[4] = (char)(48 + time % 10);
    time /= 10;
    dst[3] = (char)(48 + time % 6);
    time /= 6;
    dst[2] = 58;
    dst[1] = (char)(48 + time % 10);
    time /= 10;
    dst[0] = (char)(48 + time % 10);
    return new String(dst);
  }

  /**
   * Key presses count only while the layout is ready, so input during a screen change is dropped;
   * isKeyHeld applies the same rule to held keys.
   */
  public final boolean isKeyPressed(int key)
  {
    if (layout.isReady() && hasKeyPress(key))
    {
      return true;
    }

    return false;
  }

  public final boolean isKeyHeld(int key)
  {
    if (layout.isReady() && hasKeyDown(key))
    {
      return true;
    }

    return false;
  }
}
