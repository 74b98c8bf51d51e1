/*
 * Runs the whole game on one full-screen MIDP canvas. run() wakes about every 33 ms and repaints,
 * paint() turns the key state into edge-triggered presses, and tick() dispatches on screenState:
 * splash screens with background loading (0, 1), the live stage (2), the data-driven menus (3),
 * step-by-step stage loading (4), unloading (5) and the end-of-stage wipe (6). Nearly all state is
 * static and shared between these phases, so loaders such as loadAnimIndex, loadImage and
 * createStageObjects must run before the code that reads their arrays, and each phase hands over
 * by setting screenState, stage and the menu request fields. During play, updateGame updates and
 * removes LevelMap objects, reads input through handleInput, moves the camera and draws layers,
 * sorted sprites and the HUD in a fixed order. Menus come from menu.bin and texts from texts.bin,
 * while settings, progress and the high score table live in one record store record written and
 * read by persist.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas implements Runnable
{
  /**
   * Flips between 0 and 1 at the start of every updateGame call, so odd and even game frames can
   * be told apart.
   */
  public  static byte     frameParity   = 0;

  /**
   * showNotify uses firstShow and resumePending so that the first time the canvas becomes visible
   * it never opens the resume screen 20; later shows open it unless needRedraw is set or a splash
   * screen is still running.
   */
  public  static boolean  firstShow     = true;
  public  static boolean  resumePending = false;

  public  static LevelMap level         = null;
  /**
   * Top-left corner of the view in map pixels; updateCamera and startCameraPath keep it within
   * 0..LevelMap.maxScrollX and 0..LevelMap.maxScrollY, and updateGame copies it to
   * LevelMap.targetX/targetY every frame.
   */
  public  static int      cameraX       = 0;
  public  static int      cameraY       = 0;

  /**
   * Number of music streams split out by loadMusic, one less than the number of offsets in the
   * resource header.
   */
  public  static int      streamCount;
  /**
   * Set by loadMusic before splitting and cleared again if any stream cannot be built.
   */
  public  static boolean  streamsReady  = false;

  public  static boolean  soundOn       = false;
  /**
   * Per-track byte streams filled by loadMusic; hideNotify drops the array.
   */
  public  static ByteArrayInputStream[] streams = null;
  /**
   * Temporary offset table of the music resource, released again at the end of loadMusic.
   */
  public  static int[]    offsets       = null;

  public  static int      frameCount    = 0;
  /**
   * True while a stage runs or one of menus 8, 18 and 14 is shown, false after menus 2, 3, 17 and
   * 15 (drawMenu keeps it so); it stops showNotify from opening screen 20 and keeps doMenuAction
   * and handleMenuKeys from starting menu music during a stage.
   */
  public  static boolean  needRedraw    = false;

  /**
   * Key state as seen by the previous paint; paint derives pressedKeys from it, so pressedKeys
   * only holds keys that went down since then.
   */
  public  static int      lastKeys      = 0;
  public  static int      pressedKeys   = 0;
  /**
   * Bit mask of the key currently held, written by keyPressed/keyRepeated and cleared by
   * keyReleased; see keyMask for the bit layout.
   */
  public  static int      keysDown      = 0;
  /**
   * Collects release bits of keys that were not in keysDown when released; clearKeys resets it.
   */
  public  static int      keysReleased  = 0;

  /**
   * Stream of the resource loadResource is reading, kept only for the duration of the read.
   */
  public  static InputStream resStream  = null;
  /**
   * Contents of /a.bin while a stage loads; loadAnimIndex fills it together with levelTable and
   * releaseAnimIndex drops both.
   */
  public  static byte[]   resourceData  = null;

  /**
   * Entry count of /a.bin; unloadLevel also uses it as the number of sprite banks to unload.
   */
  public  static int      bankCount     = 0;
  public  static int[]    levelTable    = null;

  /**
   * Set by pauseGame when play is interrupted during loading (state 4) or the end wipe (state 6);
   * handleMenuKeys restores that state when screen 20 is left with back.
   */
  public  static boolean  pendingGameOver = false;
  public  static boolean  pendingRetry    = false;
  /**
   * Checked by run() after every frame; once true the loop exits and the MIDlet is destroyed.
   */
  public  static boolean  stopRequested;

  /**
   * Top-level phase for tick(): 0 and 1 splash screens, 2 play, 3 menus, 4 stage loading, 5
   * unloading, 6 end-of-stage wipe.
   */
  public  static int      screenState   = 0;

  /**
   * Step counter for phased work: loadStep runs one step per splash frame and state 4 runs one
   * loading step per frame, with drawProgress advancing it; both phases restart it from 0.
   */
  public  static short    stage         = 0;
  /**
   * Denominator of the loading bar; state 4 sets it to 21, the index of its last step.
   */
  public  static byte     progressMax   = 0;
  /**
   * When true, drawProgress paints the backdrop behind the loading bar and load step 1 keeps the
   * backdrop images; pauseGame sets it and starting a stage from the menu clears it.
   */
  public  static boolean  showBackdrop  = false;
  /**
   * Set by menu action 8 to reload a stage while keeping the parsed level, sprite index and sort
   * buffers; several state-4 steps skip their work while it is set and step 21 clears it.
   */
  public  static boolean  skipIntro     = false;

  public  static Random   rng           = new Random();

  /**
   * Bresenham state for the camera glide built by startCameraPath and consumed by updateCamera:
   * pathError is the running error term, pathStepX/pathStepY the unit steps (+1 or -1),
   * pathTargetX/pathTargetY the clamped destination and pathDx/pathDy the doubled absolute
   * distances.
   */
  public  static int      pathError     = 0;
  public  static int      pathStepX;
  public  static int      pathStepY;
  public  static int      pathTargetX;
  public  static int      pathTargetY;
  public  static int      pathDy        = 0;
  public  static int      pathDx        = 0;
  /**
   * While true, updateCamera follows the glide instead of tracking the pointer, and handleInput
   * ignores pointer input.
   */
  public  static boolean  pathActive    = false;

  /**
   * Pointer acceleration: accelerate adds accelStep per frame of a held direction until accel
   * reaches accelMax, and keyReleased drops it back to 1. moveCursor moves (accel >> 2) + 1
   * pixels, so the first step after a release is 2 pixels (1 + 4 = 5, 5 >> 2 = 1, plus 1) and the
   * step caps at 19 once accel passes 70.
   */
  public  static short    accel         = 4;
  public  static short    accelMax      = 70;
  public  static short    accelStep     = 4;

  /**
   * Pointer position at which the last plain move order (pointer sequence 0) was accepted; a
   * second fire press at the same point is ignored until a shot resets it to 0.
   */
  public  static int      lastTargetX   = 0;
  public  static int      lastTargetY   = 0;

  /**
   * Burst direction set in handleInput case 6: the larger axis of the pointer offset wins and
   * becomes +-6 horizontally or +-3 vertically, the other axis is 0; it later selects attack
   * sequence 64 plus 0..3.
   */
  public  int             burstX;
  public  int             burstY;

  /**
   * One-frame action notice holding the acting object's index, a kind value and a position;
   * setSelection writes it during input and updateGame resets slot 0 to -1 after the next object
   * update pass has seen it.
   */
  public  static int[]    selectionSlots = {-1, -1, -1, -1};

  /**
   * Unit steps per facing, the first element added to the horizontal coordinate (anim.x) and the
   * second to the vertical one (anim.y): index 0 points up and the indices turn clockwise. Callers
   * shift them left to get 2-, 16- or 32-pixel offsets.
   */
  public  static final byte[][] directions =
  {
    {  0, -1 },
    {  1, -1 },
    {  1,  0 },
    {  1,  1 },
    {  0,  1 },
    { -1,  1 },
    { -1,  0 },
    { -1, -1 },
  };

  /**
   * prevAction is the pointer sequence before this frame's input; prevSelected is the unit whose
   * HUD panel still shows as selected and must be redrawn after a switch.
   */
  public  static int      prevAction;
  public  static byte     prevSelected;
  /**
   * Redraw flags for the three unit status panels, created by resetUnitState and released by
   * releaseHud, so code outside a stage must check for null.
   */
  public  static boolean[] dirtyFlags;
  /**
   * redrawHud repaints the HUD panel area on the next drawHud; redrawMenu additionally repaints
   * all three unit panels instead of only the changed ones.
   */
  public  static boolean  redrawHud     = true;
  public  static boolean  redrawMenu    = true;

  /**
   * Incremented once per paint; checkHints waits 80 ticks after the last hint was dismissed.
   */
  public  static long     tickCount     = 0L;
  /**
   * Bottom-strip message ticker: msgTimer counts frames of the current phase, msgState counts
   * phases down to 0, msgLineGap spaces the lines in the 33-pixel strip; see showMessage and
   * drawHud.
   */
  public  static int      msgTimer      = 0;
  public  static int      msgState      = 0;
  public  static int      msgLineGap;

  /**
   * Requests one repaint of the target information in the HUD.
   */
  public  static boolean  redrawTarget  = true;
  /**
   * Set by updateCamera when the pointer and an active unit of type 1 cannot share one screen;
   * while set the camera is pinned to the pointer's edge, drawEdgeFrame marks the view, and fire
   * plus several hints are suppressed.
   */
  public  static boolean  edgeScroll    = false;

  /**
   * Set while the canvas is hidden; run() skips repaints and bringToFront does nothing.
   */
  public  static boolean  paused        = false;

  /**
   * Image cache of 78 slots; slot i comes from resource /i(i+1) through loadImage, except slot 1,
   * which tick loads from /logo.png. Slots 4, 5 and 25 are the font strips, so the font number
   * passed to drawText is also an image index.
   */
  public  static Image[]  images          = new Image[78];
  public  static int[]    imageWidths     = new int[78];
  public  static int[]    imageHeights    = new int[78];
  /**
   * Glyph widths of the small (4), big (5) and sub (25) fonts indexed by charIndex values; the
   * offset arrays are their prefix sums, i.e. each glyph's x in its strip, so widths 3, 4, 5 give
   * offsets 0, 3, 7.
   */
  public  static byte[]   smallFontWidths = null;
  public  static byte[]   bigFontWidths   = null;
  public  static byte[]   subFontWidths   = null;
  /**
   * Maps a character code 0..255 to a glyph index or -1; built in load step 9.
   */
  public  static byte[]   charIndex       = null;
  public  static short[]  smallFontOffsets = null;
  public  static short[]  bigFontOffsets   = null;
  public  static short[]  subFontOffsets   = null;

  // offset of the PNG palette data inside an image resource
  public  static int      headerSize       = 41;
  /**
   * Per image, where a second palette sits inside the resource (0 for none) and how many entries
   * it has; loadImage copies it over the first palette before decoding.
   */
  public  static short[]  imageDataOffsets = new short[78];
  public  static short[]  imageDataSizes   = new short[78];
  /**
   * Which palette variant of image 11 is loaded: 0 for stages 0-5, 1 for stages 6-11, 2 before any
   * stage, so the first stage always loads it.
   */
  public  static byte     paletteVariant   = 2;

  public  static int      actorCount;
  /**
   * Index in LevelMap.objects of the unit under control; selectNextUnit cycles it over 0..2, and
   * much of the play code expects LevelMap.objects[activeIndex] to be present.
   */
  public  static byte     activeIndex   = -1;
  public  static int      playerCount   = 0;
  /**
   * Sort buffers for drawSortedObjects, sized in load step 19 to the number of mode-1 objects;
   * sortKeys holds anim.y and sortOrder the matching object index.
   */
  public  static int[]    sortKeys      = null;
  public  static short[]  sortOrder     = null;

  /**
   * selCount is the buffer size counted at load, drawCount the number of entries in the current
   * sorted order, and partitionBounds carries the two stop positions from partition back to
   * quickSort.
   */
  public  int             selCount      = 0;
  public  int             drawCount     = 0;
  public  int[]           partitionBounds = new int[2];

  /**
   * Frames left before drawSortedObjects rebuilds its order; object removal sets it to 0 to force
   * a rebuild in the same frame.
   */
  public  static byte     sortTimer     = 0;

  /**
   * Sprite using model bank 19 that the results and high score screens draw to show a star count;
   * unloadLevel keeps bank 19 for it.
   */
  public  static GameObject   hudUnit;

  /**
   * Effect objects created by createStageObjects: 0-17 in steps 1-4, 18-20 only on odd stages, 21
   * always. updateGame animates and draws an entry only while its range is 0 or more.
   */
  public  static GameObject[] slots   = new GameObject[22];
  /**
   * Eight decoration objects with their positions in walkerX/walkerY, created on even stages only
   * and null on odd ones.
   */
  public  static GameObject[] walkers = null;
  public  static short[]  walkerX       = null;
  public  static short[]  walkerY       = null;

  /**
   * The same eight steps as directions but negated, so a walker moved by directions8[d] drifts
   * opposite to facing d.
   */
  public  static final byte[][] directions8 =
  {
    {  0,  1 },
    { -1,  1 },
    { -1,  0 },
    { -1, -1 },
    {  0, -1 },
    {  1, -1 },
    {  1,  0 },
    {  1,  1 },
  };

  /**
   * pointerUnit is the on-screen pointer moved by the keys; its animation sequence tells what a
   * fire press will do (0 move, 1 not allowed, 2-8 the orders in handleInput). cursorUnit exists
   * only on odd stages.
   */
  public  static GameObject   pointerUnit;
  public  static GameObject   cursorUnit;
  /**
   * Set by moveCursor when the pointer moved this frame and cleared after input is handled;
   * together with accel back at 1 it makes updateCursorAction search a new route once the key is
   * released.
   */
  public  static boolean  moveRequested = false;

  /**
   * Fill colour behind the splash images.
   */
  public  static int      bgColor       = 0;
  /**
   * stageIndex is the stage being played (0..11; even and odd stages differ in objects, images and
   * rules), savedStage the campaign position kept in the record, -1 once all twelve are done, and
   * hasSave marks campaign play as opposed to a stage picked from the stage menu.
   */
  public  static byte     stageIndex    = 0;
  public  static byte     savedStage    = -1;
  public  static boolean  hasSave       = false;

  /**
   * splashStart marks when the current splash began; pauseOffset holds the hide time while hidden
   * and the hidden duration after showNotify, so the splash clock does not count time spent in the
   * background.
   */
  public  static long     splashStart   = 0L;
  public  static long     pauseOffset   = 0L;
  public  static long     frameStart;

  /**
   * stepTimer counts frames after a stage outcome (set to 2) before the end sequence starts;
   * dwellTimer swallows fire presses for 10 frames after the pointer returns from a firing
   * sequence to plain move.
   */
  public  static short    stepTimer     = -1;
  public  static byte     dwellTimer    = -1;
  /**
   * Play time of the current stage accumulated across pauses from playStartMs; it feeds the time
   * bonus.
   */
  public  static long     playTimeMs;
  public  static long     playStartMs;

  /**
   * Kills per type 0..3, shown as the first four counters on the results screen.
   */
  public  static short[]  killCounts    = new short[4];

  /**
   * Frames since the results screen opened; digits may lock only from frame 5 on.
   */
  public  static short    animFrame     = 0;

  /**
   * Six rolling-digit counters: digitCounts is the number of digits, digitsCur the digits shown
   * and digitsTarget the final ones, both least significant first, and digitsLocked how many low
   * digits have stopped.
   */
  public  static short[]  digitCounts   = new short[6];
  public  static byte[][] digitsCur     = new byte[6][10];
  public  static byte[]   digitsLocked  = new byte[6];
  public  static byte[][] digitsTarget  = new byte[6][10];

  /**
   * score is this stage's points, totalScore the campaign sum entered into the high scores,
   * starCount the stars earned, unitsLanded the units alive at the end and bonusFlag whether a
   * star was just awarded.
   */
  public  static short    score;
  public  static short    totalScore;
  public  static byte     starCount;
  public  static byte     unitsLanded   = 0;
  public  static boolean  bonusFlag     = false;

  /**
   * End wipe: patternType 0-3 picks horizontal, vertical or one of two diagonal bands,
   * wipeProgress grows 10 pixels per frame and wipeTimer counts frames after it is complete.
   */
  public  static short    patternType;
  public  static short    wipeProgress;
  public  static long     wipeTimer;

  private static String   traceLog      = "";

  /**
   * Last track index passed to playTrack; load step 11 sets it to 0 and the menu code compares it
   * to decide whether menu music must restart.
   */
  public  static int      requestedTrack = -1;

  /**
   * textTable keeps four menu strings of every language, filled by loadTexts(true), so the
   * language menu can show each language in itself; textBytes holds all 152 texts of the current
   * language.
   */
  private static byte[][][] textTable;
  private static byte[][]   textBytes;
  private static byte       textLangCount;

  /**
   * Line heights in pixels of the big, small and sub fonts.
   */
  private static int      bigLineHeight = 10;
  private static int      lineHeight    = 8;
  private static int      subLineHeight = 6;

  /**
   * Set by persist when no record exists yet, which makes the splash open the language screen 0
   * first.
   */
  private static boolean  firstRun      = false;

  /**
   * langIndex is the chosen language; defaultSoundCursor is the cursor preset for screen 1, derived
   * from soundOn when the record is read.
   */
  private static byte     langIndex     = 0;
  private static byte     defaultSoundCursor = 0;

  /**
   * Text ids of the three briefing paragraphs for each of the 12 stages, shown on screen 17.
   */
  public  static final short[][] stageTextIds =
  {
    {  79,  80,  81 },
    {  82,  83,  84 },
    {  85,  86,  87 },
    {  88,  89,  90 },
    {  91,  92,  93 },
    {  94,  95,  96 },
    {  97,  98,  99 },
    { 100, 101, 102 },
    { 103, 104, 105 },
    { 106, 107, 108 },
    { 109, 110, 111 },
    { 112, 113, 114 },
  };

  /**
   * Tick at which the last hint was dismissed.
   */
  public  static long     lastHintTick  = 0L;
  // bits of the tutorial hints that were already shown
  public  static long     shownHints    = 0L;
  /**
   * messageShown makes updateGame show a modal hint panel instead of playing; messageExtra adds a
   * third line and lets key 0 end the stage.
   */
  public  static boolean  messageShown  = false;
  public  static boolean  messageExtra  = false;
  /**
   * Toggled by menu action 4 and stored in the record; checkHints only runs while it is set.
   */
  public  static boolean  hintsOn       = true;
  /**
   * Number of stages selectable in stage menu 3; grows as campaign stages are finished.
   */
  public  static byte     unlockedStages = 1;

  /**
   * Vertical gaps in list menus: menuGapLarge around the title, menuGapSmall around each entry.
   */
  public  static int      menuGapLarge  = 10;
  public  static int      menuGapSmall  = 3;

  /**
   * Menu tables parsed from /menu.bin, indexed by screen id: menuKind picks the drawing routine,
   * menuLabelIds the title text, menuSoftKeyIds the left and right soft key texts (-1 hides one),
   * menuNext the back target and menuCursors the selected entry. Per entry, menuItemIds is the
   * text, menuFlags the display flags (16 hides, 4 appends on/off), menuTargets the screen to open
   * (-1 none) and menuActions the action number for doMenuAction.
   */
  public  static byte[]    menuCursors;
  public  static short[]   menuLabelIds;
  public  static short[][] menuSoftKeyIds;
  public  static byte[]    menuNext;
  public  static byte[]    menuKind;
  public  static byte[][]  menuFlags;
  public  static short[][] menuItemIds;
  public  static byte[][]  menuActions;
  public  static byte[][]  menuTargets;

  /**
   * Screen navigation: screenRequest is the menu shown, prevScreen the one before it,
   * pendingScreen where to return after resume screen 20, and screenChanged whether openScreen
   * just left screen 20.
   */
  public  static byte     pendingScreen;
  public  static byte     prevScreen;
  public  static byte     screenRequest;
  /**
   * dirtyMenu asks the current menu to repaint its changed parts, fullRedraw to repaint everything
   * including the backdrop.
   */
  public  static boolean  dirtyMenu     = false;
  public  static boolean  fullRedraw    = true;
  public  static boolean  screenChanged = false;
  /**
   * wrapCursor makes list cursors wrap around; showHelp draws extra arrows on scrolling lists.
   */
  public  static boolean  wrapCursor    = false;
  public  static boolean  showHelp      = false;
  /**
   * Lowest and highest visible entry of the list drawn last, recomputed by drawListMenu;
   * drawMenuItem picks the arrow images by them.
   */
  public  static int      focusFirst    = -1;
  public  static int      focusLast     = 50;
  /**
   * Cycles 0..7; the selection arrows move inward by animPhase >> 1 pixels.
   */
  public  static int      animPhase     = 0;
  /**
   * Y of the selected row, so drawListMenu can repaint only that row between full redraws.
   */
  public  static int      selectedRowY;

  /**
   * Seven lines of small text plus margins, 7 * 9 + 10 = 73 pixels; the results panel uses six
   * lines, 64 pixels.
   */
  public  static final int titlePanelHeight = 7 * (lineHeight + 1) + 10;
  public  static final int smallPanelHeight = 6 * (lineHeight + 1) + 10;

  /**
   * Wrapped text lines shared by the message ticker, hints, text screens and info screens;
   * lineCount is how many are valid, and openScreen and showMessage reset it.
   */
  private static String[] menuLines     = new String[150];
  private static int      lineCount     = 0;
  /**
   * First line shown on a scrolling text screen or hint.
   */
  private static int      scrollIndex;
  /**
   * Name entry: nameLength letters in nameBuf, nameCursor the edited position, alphabet the 27
   * selectable characters.
   */
  private static byte     nameLength    = 4;
  private static byte     nameCursor;
  private static String   alphabet;
  private static StringBuffer nameBuf;
  /**
   * Name stored in the record and used for the high score entry.
   */
  private static String   playerName;
  /**
   * First high score row shown; three rows fit.
   */
  private static byte     scoreScroll   = 0;

  /**
   * High score table of up to 10 entries sorted by value, with values kept as decimal strings and
   * flags holding the run's star count.
   */
  public  static byte     maxScores     = 10;
  public  static byte     scoreCount    = 0;
  public  static String[] scoreNames    = new String[maxScores];
  public  static String[] scoreValues   = new String[maxScores];
  public  static byte[]   scoreFlags    = new byte[maxScores];

  /**
   * autoSteer is the result of the last route search, shown as a free (sequence 0) or blocked
   * (sequence 1) pointer; waitForPath is taken from pointerUnit.isBlocked() when the pointer moved
   * and forces autoSteer false while true.
   */
  public  boolean         autoSteer     = true;
  public  boolean         waitForPath   = false;

  /**
   * Mission counters tallied by countObject at load and updated by onObjectRemoved: allies alive,
   * targets of kill type 1-6 spawned and killed, plus shield, flag and bomb objects.
   */
  public  static byte     livingAllies  = 0;
  public  static byte     spawnedCount  = 0;
  public  static byte     killedCount   = 0;
  public  static boolean  killedFlag    = false;
  public  static short    lastKillType  = 0;
  public  static byte     shieldCount   = 0;
  public  static byte     flagCount     = 0;
  public  static byte     bombCount     = 0;
  /**
   * Outcome state: 0 running, 1 and 9 running after a notice, 2 completes the stage with score,
   * stars and the next stage, 4 ends it without score and opens screen 14, 8 ends it from the hint
   * panel or menu. Modes 2, 4 and 8 start the end countdown in updateGame.
   */
  public  static byte     gameMode      = 0;

  static
  {
    // supported sound content types; not referenced further
    String[] contentTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
  }

  /**
   * Makes this canvas the current display, starts the frame thread that executes run(), and
   * switches to full-screen mode; all drawing assumes a 208 by 208 area with the play view 175
   * pixels high.
   */
  public GameState ()
  {
    Display.getDisplay(CMIDlet.instance).setCurrent(this);
    new Thread(this).start();
    setFullScreenMode(true);
  }

  public static void loadImage (int index)
  {
    // Each slot is loaded once; releasing an image means setting its slot back to null.
    if (images[index] != null)
    {
      return;
    }
    // Any failure leaves the slot null and its size unchanged; drawText returns early for a null
    // font image.
    try
    {
      // Slot i maps to resource /i(i+1), e.g. slot 11 to /i12.
      byte[] imageResData = loadResource("/i" + (index + 1));
      // Copies imageDataSizes * 3 + 4 bytes of the second palette over the first one at
      // headerSize; for slot 11 on stages 6-11 that is 16 * 3 + 4 = 52 bytes from offset 101.
      if (imageDataOffsets[index] != 0)
      {
        // replaces the palette with an alternative one stored in the same resource
        System.arraycopy(imageResData, imageDataOffsets[index],
                         imageResData, headerSize,
                         imageDataSizes[index] * 3 + 4);
      }
      images[index] = Image.createImage(imageResData, 0, imageResData.length);
      imageWidths[index]  = images[index].getWidth();
      imageHeights[index] = images[index].getHeight();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Records a kill of type 0..3 for the results screen and adds its points to the stage score.
   */
  public static void addKill (short type, short points)
  {
    killCounts[type]++;
    score += points;
  }

  /**
   * Forgets all key state, so a held key must be pressed again to count; called after handled
   * commands so one press is not acted on twice.
   */
  public static void clearKeys ()
  {
    lastKeys     = 0;
    pressedKeys  = 0;
    keysDown     = 0;
    keysReleased = 0;
  }

  /**
   * Draws, in array order, the present objects whose animation mode matches; modes 0 and 2 are the
   * layers below and above the sorted mode-1 sprites.
   */
  private static void drawObjectsByMode (Graphics g, byte mode)
  {
    for (int i = 0; i < actorCount; i++)
    {
      if (LevelMap.objects[i] != null && LevelMap.objects[i].anim.mode == mode)
      {
        LevelMap.objects[i].draw(g);
      }
    }
  }

  /**
   * Hoare partition of sortKeys[low..high] around the middle key, swapping sortOrder alongside so
   * object indices follow their keys. On return partitionBounds[0] is where the right part starts
   * and [1] where the left part ends; keys left of the first are at most the pivot and keys right
   * of the second at least the pivot.
   */
  private void partition (int low, int high)
  {
    // low + high >> 1 is (low + high) / 2, because + binds tighter than >>.
    int pivot = sortKeys[low + high >> 1];
    while (true)
    {
      // The if with continue acts as the left scan, advancing past keys smaller than the pivot.
      if (sortKeys[low] < pivot)
      {
        low++;
        continue;
      }
      while (sortKeys[high] > pivot)
      {
        high--;
      }
      // Swaps the out-of-place pair and steps both ends; keys equal to the pivot are swapped too,
      // which keeps each scan from running past the range.
      if (low <= high)
      {
        int swapTmp     = sortKeys[low];
        sortKeys[low]   = sortKeys[high];
        sortKeys[high]  = swapTmp;
        short orderTmp  = sortOrder[low];
        sortOrder[low]  = sortOrder[high];
        sortOrder[high] = orderTmp;
        low++;
        high--;
      }
      // Once the scans have crossed, the range is split and quickSort recurses on both sides.
      if (low > high)
      {
        partitionBounds[0] = low;
        partitionBounds[1] = high;
        return;
      }
    }
  }

  /**
   * Sorts sortKeys and sortOrder ascending between left and right inclusive; a range of one
   * element or an empty one such as 0..-1, when nothing is drawn, returns at once.
   */
  private void quickSort (int left, int right)
  {
    if (left < right)
    {
      partition(left, right);
      int rightStart = partitionBounds[0];
      int leftEnd    = partitionBounds[1];
      quickSort(left, leftEnd);
      quickSort(rightStart, right);
    }
  }

  // draws the objects of the sorted layer; the order is refreshed every fourth frame
  private void drawSortedObjects (Graphics g)
  {
    int count = 0;
    // Rebuild: collect active mode-1 objects keyed by anim.y, the vertical coordinate, and sort
    // ascending so objects lower on screen are drawn later and cover those above. The buffers hold
    // selCount entries counted at load, so the active mode-1 objects must not outnumber that.
    if (sortTimer == 0)
    {
      drawCount = 0;
      for (short i = 0; i < actorCount; i++)
      {
        if (LevelMap.objects[i] != null
            && LevelMap.objects[i].anim.mode == 1
            && LevelMap.objects[i].inRange)
        {
          sortKeys[count]    = LevelMap.objects[i].anim.y;
          sortOrder[count++] = i;
          drawCount++;
        }
      }
      quickSort(0, drawCount - 1);
      // The next three frames reuse this order, so a rebuild happens every fourth frame unless a
      // removal resets the timer.
      sortTimer = 3;
    }
    else
    {
      sortTimer--;
    }
    // An object that moves between rebuilds keeps its old place in the order for up to three
    // frames.
    for (int i = 0; i < drawCount; i++)
    {
      LevelMap.objects[sortOrder[i]].draw(g);
    }
  }

  /**
   * Runs the end-of-stage wipe and then applies the outcome: bands close in from both sides 10
   * pixels per frame, and three frames after they meet, the stage result is booked and the results
   * screen 15 or screen 14 is opened.
   */
  private static void drawStageEnd (Graphics g)
  {
    bonusFlag = false;
    int size = 0;
    // Patterns 0 and 1 cover 208 pixels, the diagonal ones 416, the screen width plus height.
    switch (patternType)
    {
      case 0:
        size = 208;
        break;
      case 1:
        size = 208;
        break;
      case 2:
      case 3:
        size = 416;
        break;
      default:
        break;
    }
    int remainder;
    int endFrame;
    // endFrame rounds the covered size so it ends one pixel short of a whole 10-pixel band: 208
    // has remainder 8 and gives 209, 416 has remainder 6 and gives 419.
    if ((remainder = size % 10) > 9)
    {
      endFrame = size + (10 - remainder + 9);
    }
    else
    {
      endFrame = size + (9 - remainder);
    }
    // The bands come from both sides, so the wipe is complete at half of endFrame: for 209 after
    // 11 frames, when wipeProgress 110 exceeds 105.
    if (wipeProgress > endFrame + 1 >> 1)
    {
      // Three more frames with the closed picture, then a one-second pause before the outcome is
      // applied.
      wipeTimer += 1L;
      if (wipeTimer > 2L)
      {
        gcAndSleep(1000);
        // Only campaign play keeps totals, and a mode-2 outcome with all three units landed earns
        // a star.
        if (hasSave && gameMode != 4)
        {
          totalScore += score;
          if (gameMode == 2 && unitsLanded == 3)
          {
            starCount++;
            bonusFlag = true;
          }
        }
        unitsLanded = 0;
        switch (gameMode)
        {
          case 2:
          case 8:
            if (hasSave)
            {
              // Advances the campaign; after stage 11 the campaign is over, marked by -1, and the
              // run enters the high score table.
              stageIndex++;
              if (stageIndex == 12)
              {
                stageIndex = -1;
                addHighScore(playerName);
              }
              // Finishing the highest unlocked stage unlocks the next one.
              if (stageIndex > unlockedStages - 1)
              {
                unlockedStages++;
              }
              savedStage = stageIndex;
            }
            // Saved before the results screen opens, so the progress survives quitting from it.
            persist(true);
            openScreen((byte)15);
            screenState = 3;
            return;
          case 4:
            openScreen((byte)14);
            screenState = 3;
            return;
          default:
            break;
        }
      }
    }
    else
    {
      wipeProgress += 10;
    }
    // The whole covered area is redrawn every frame: each pass paints a 9-pixel band and a 1-pixel
    // line from both ends, so offset rises by 10 per band until it reaches wipeProgress.
    int offset = 0;
    while (offset < wipeProgress)
    {
      switch (patternType)
      {
        case 0:
          g.setColor(0x735B2E);
          g.fillRect(0, offset, 208, 9);
          g.fillRect(0, endFrame - offset - 9, 208, 9);
          offset += 9;
          g.setColor(0x442404);
          g.fillRect(0, offset, 208, 1);
          g.fillRect(0, endFrame - offset - 1, 208, 1);
          offset++;
          break;
        case 1:
          g.setColor(0x735B2E);
          g.fillRect(offset, 0, 9, 208);
          g.fillRect(endFrame - offset - 9, 0, 9, 208);
          offset += 9;
          g.setColor(0x442404);
          g.fillRect(offset, 0, 1, 208);
          g.fillRect(endFrame - offset - 1, 0, 1, 208);
          offset++;
          break;
        case 2:
          g.setColor(0x735B2E);
          for (int i = 0; i < 9; i++)
          {
            g.drawLine(offset + i, 0, 0, offset + i);
            g.drawLine(endFrame - offset - i - 1, 0, 0, endFrame - offset - i - 1);
          }
          offset += 9;
          g.setColor(0x442404);
          for (int i = 0; i < 1; i++)
          {
            g.drawLine(offset + i, 0, 0, offset + i);
            g.drawLine(endFrame - offset - i - 1, 0, 0, endFrame - offset - i - 1);
          }
          offset++;
          break;
        case 3:
          {
            // Pattern 3 draws from the other two corners; adjustedEnd is what endFrame exceeds 416
            // by, 3 for the 419 computed above.
            int adjustedEnd = endFrame - 208 - 208;
            g.setColor(0x735B2E);
            for (int i = 0; i < 9; i++)
            {
              g.drawLine(0, 208 - offset - i - 1, offset + i, 207);
              g.drawLine(208 - offset - i + adjustedEnd, 0, 208 + adjustedEnd, offset + i);
            }
            offset += 9;
            g.setColor(0x442404);
            for (int i = 0; i < 1; i++)
            {
              g.drawLine(0, 208 - offset - i - 1, offset + i, 207);
              g.drawLine(208 - offset - i + adjustedEnd, 0, 208 + adjustedEnd, offset + i);
            }
            offset++;
            break;
          }
        default:
          break;
      }
    }
    // Text 64 after mode 4 and 121 otherwise, centred across the screen at y 104.
    drawText(g, text(gameMode == 4 ? 64 : 121), 0, 104, (byte)5, Graphics.HCENTER, 208);
  }

  /**
   * True when the given hint bit is already recorded in shownHints.
   */
  private static boolean hintShown (int mask)
  {
    if ((shownHints & mask) != 0L)
    {
      return true;
    }
    return false;
  }

  // tutorial hints of the first two stages
  private static void checkHints ()
  {
    // Hints appear only while hintsOn is set, no ticker message runs and at least 80 ticks have
    // passed since the last hint was closed.
    if (hintsOn && msgState <= 0 && tickCount > lastHintTick + 80L)
    {
      // Stage 0 has a single hint; stage 1 walks a fixed list and shows the first hint whose
      // condition holds and whose bit is not yet set. showHint sets the bit, so each hint appears
      // once per stage, and load step 21 clears shownHints.
      if (stageIndex == 0 && shownHints != 1L)
      {
        if (!hintShown(1))
        {
          showSimpleHint(145, 1);
          return;
        }
      }
      else if (stageIndex == 1 && shownHints != 12287L)
      {
        // The active unit; distance tests compare squared distances, e.g. hint 131 needs the
        // pointer more than 22 pixels from the unit, since 22 * 22 = 484.
        GameObject active = LevelMap.objects[activeIndex];
        if (!hintShown(1) && pointerUnit.anim.sequence == 0 && active != null && !edgeScroll
            && (active.anim.x - pointerUnit.anim.x) * (active.anim.x - pointerUnit.anim.x)
               + (active.anim.y - pointerUnit.anim.y) * (active.anim.y - pointerUnit.anim.y) > 484)
        {
          showSimpleHint(131, 1);
          return;
        }
        if (!hintShown(2) && pointerUnit.anim.sequence == 1 && !edgeScroll)
        {
          showSimpleHint(132, 2);
          return;
        }
        if (!hintShown(4) && hintShown(1) && active != null && !edgeScroll)
        {
          showSimpleHint(133, 4);
          return;
        }
        if (!hintShown(8) && active != null && !edgeScroll && findNearby(active, 2, 3, 30976) >= 0)
        {
          showSimpleHint(134, 8);
          return;
        }
        if (!hintShown(16) && active != null && active.kind == 2 && findNearby(active, 2, 3, 21316) >= 0)
        {
          showSimpleHint(135, 16);
          return;
        }
        if (!hintShown(32) && active != null && active.kind == 2 && GameObject.pendingAttack)
        {
          showSimpleHint(136, 32);
          return;
        }
        if (!hintShown(64) && active != null && active.kind == 1 && !edgeScroll)
        {
          if (!edgeScroll)
          {
            showSimpleHint(137, 64);
            return;
          }
          shownHints |= 0x40L;
        }
        if (!hintShown(128) && active != null && active.kind == 1 & edgeScroll)
        {
          showSimpleHint(138, 128);
          return;
        }
        if (!hintShown(256) && active != null && !edgeScroll
            && (pointerUnit.anim.sequence == 3 || pointerUnit.anim.sequence == 4))
        {
          showSimpleHint(139, 256);
          return;
        }
        if (!hintShown(512) && active != null && pointerUnit.anim.sequence == 8 && !edgeScroll)
        {
          showSimpleHint(140, 512);
          return;
        }
        // Hint 141 appears as soon as any hotspot is active.
        if (!hintShown(1024) && !edgeScroll)
        {
          for (int i = 0; i < LevelMap.hotspotCount; i++)
          {
            if (LevelMap.hotspots[i] != null && LevelMap.hotspots[i].inRange)
            {
              showSimpleHint(141, 1024);
              return;
            }
          }
        }
        // The search radius depends on the active unit's type.
        if (!hintShown(2048) && !edgeScroll && active != null
            && findNearby(active, 5, 2, active.kind == 2 ? 15376 : active.kind == 1 ? 23716 : 10404) >= 0)
        {
          showSimpleHint(142, 2048);
          return;
        }
        // Hint 143 appears once any player unit (index below playerCount) has lost health.
        if (!hintShown(4096) && active != null && active.kind == 2)
        {
          for (int i = 0; i < playerCount; i++)
          {
            if (LevelMap.objects[i] != null && LevelMap.objects[i].health < LevelMap.objects[i].maxHealth)
            {
              showSimpleHint(143, 4096);
              return;
            }
          }
        }
        if (!hintShown(8192) && active != null && active.kind == 2 && findNearby(active, 3, 7, 15376) >= 0)
        {
          showSimpleHint(144, 8192);
          return;
        }
      }
    }
  }

  /**
   * Returns the first index in LevelMap.objects of an active object with the given type and
   * kind whose squared distance to origin is below maxDistSq, or -1; squaring avoids a square
   * root.
   */
  private static int findNearby (GameObject origin, int type, int kind, int maxDistSq)
  {
    for (int i = 0; i < LevelMap.objects.length; i++)
    {
      GameObject candidate;
      if ((candidate = LevelMap.objects[i]) != null
          && candidate.type == type
          && candidate.kind == kind
          && candidate.inRange
          && (candidate.anim.x - origin.anim.x) * (candidate.anim.x - origin.anim.x)
             + (candidate.anim.y - origin.anim.y) * (candidate.anim.y - origin.anim.y) < maxDistSq)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * One frame of play: handles pause and modal hints, starts the end sequence when due, updates
   * objects and removes finished ones, handles input, moves the camera and draws everything back
   * to front with the HUD last. Updates must precede drawing so removed objects are never drawn
   * and the sort order is rebuilt first.
   */
  private void updateGame (Graphics g)
  {
    frameParity = (byte)(1 - frameParity);
    // Either soft key pauses: play time is banked, the backdrop loaded and the pause menu 8
    // opened.
    if ((pressedKeys & (1 << 5 | 1 << 6)) != 0)
    {
      clearKeys();
      pauseGame();
      openScreen((byte)8);
      screenState = 3;
      return;
    }
    // A modal hint freezes the game; fire or key 5 closes it and restarts the 80-tick hint delay.
    if (messageShown)
    {
      if ((keysDown & (1 << 0 | 1 << 12)) != 0)
      {
        messageShown = false;
        lastHintTick = tickCount;
        clearKeys();
        return;
      }
      // Key 0 on a hint with the extra line ends the stage through mode 8.
      if (messageExtra && (keysDown & (1 << 7)) != 0)
      {
        messageShown = false;
        gameMode = 8;
        stepTimer = 2;
        clearKeys();
        return;
      }
      // The hint panel and up to seven of its lines are redrawn every frame while it is open.
      drawPanel(g, 3, 87, 202, titlePanelHeight, 0xF97D04, 0, 0x4F1E29, true);
      drawLines(g, 92);
      return;
    }
    checkHints();
    // Modes 2, 4 and 8 end the stage when stepTimer runs down from 2, leaving one more frame of
    // play.
    switch (gameMode)
    {
      case 2:
      case 4:
      case 8:
        stepTimer--;
        if (stepTimer == 0)
        {
          wipeProgress = 0;
          wipeTimer = 0L;
          // A random wipe pattern 0-3.
          patternType = (short)(Math.abs(rng.nextInt()) % 4);
          loadBackdrop();
          // Scoring, skipped for mode 4: remaining seconds against 300 on even stages or 900 on
          // odd ones are added, e.g. 120 s on stage 0 gives 180 points; each surviving unit adds
          // its hp plus 100, and mode 2 adds 500.
          if (gameMode != 4)
          {
            playTimeMs += System.currentTimeMillis() - playStartMs;
            int seconds = (int)(playTimeMs / 1000L);
            int timeBonus;
            if ((timeBonus = (stageIndex % 2 == 0 ? 300 : 900) - seconds) > 0)
            {
              score += timeBonus * 1;
            }
            unitsLanded = 0;
            for (int i = 0; i < playerCount; i++)
            {
              if (LevelMap.objects[i] != null)
              {
                unitsLanded++;
                score += LevelMap.objects[i].health * 1 + 100;
              }
            }
            if (gameMode == 2)
            {
              score += 500;
            }
          }
          // From the next frame on, tick() runs drawStageEnd.
          screenState = 6;
          return;
        }
        break;
      default:
        break;
    }
    boolean removalPending = false;
    // Removal order: notify the object, free its hotspot slot, update mission counters, dispose
    // it, clear the slot and force a re-sort so sortOrder never points at the emptied slot.
    for (int i = 0; i < actorCount; i++)
    {
      if (LevelMap.objects[i] != null)
      {
        LevelMap.objects[i].update();
        if (LevelMap.objects[i].finished)
        {
          LevelMap.objects[i].onRemove();
          if (LevelMap.objects[i].hotspot >= 0)
          {
            LevelMap.hotspots[LevelMap.objects[i].hotspot] = null;
          }
          if (onObjectRemoved(LevelMap.objects[i]))
          {
            removalPending = true;
          }
          LevelMap.objects[i].dispose(false);
          LevelMap.objects[i] = null;
          sortTimer = 0;
        }
      }
    }
    for (int i = 0; i < LevelMap.hotspotCount; i++)
    {
      if (LevelMap.hotspots[i] != null)
      {
        LevelMap.hotspots[i].update();
      }
    }
    // A removal that changed the mode shows a notice: mode 1 a hint with the extra line, mode 9 a
    // ticker message, mode 4 a hint while bombs remain but baseCountD is used up.
    if (removalPending)
    {
      if (gameMode == 1)
      {
        showHint(124, 0, true);
      }
      else if (gameMode == 9)
      {
        showMessage(text(149));
      }
      else if (gameMode == 4 && bombCount > 0 && GameObject.baseCountD <= 0)
      {
        showSimpleHint(150, 0);
      }
    }
    else if (killedFlag && lastKillType != 1)
    {
      // Otherwise a kill of a type other than 1 shows progress: text 126 + type - 2 is the
      // template, e.g. type 3 uses text 127, with c0 replaced by the kill count and t0 by the
      // total.
      String template = text(126 + lastKillType - 2);
      template = replace(template, "c0", String.valueOf(killedCount));
      template = replace(template, "t0", String.valueOf(spawnedCount));
      showMessage(template);
    }
    killedFlag = false;
    // Clears the selection notice so it is seen by exactly one object update pass.
    for (int i = 0; i < actorCount; i++)
    {
      if (selectionSlots[0] == i)
      {
        selectionSlots[0] = -1;
      }
    }
    // One-frame order flags are cleared before input can set them again.
    GameObject.reinforcing   = false;
    GameObject.escaped       = false;
    GameObject.attackOrder   = false;
    GameObject.armed         = false;
    GameObject.scanning      = false;
    // Nine per-slot cooldowns and the step cooldown count down once per frame.
    for (int i = 0; i < 9; i++)
    {
      if (GameObject.slotActive[i] > 0)
      {
        GameObject.slotActive[i]--;
      }
    }
    if (GameObject.stepCooldown > 0)
    {
      GameObject.stepCooldown--;
    }
    handleInput();
    // Effect slots: a finished sequence frees its slot (range -1), and one of slots 18-20
    // finishing on the active unit sets GameObject.ending.
    for (int i = 0; i < 22; i++)
    {
      if (slots[i] != null)
      {
        if (slots[i].anim.isSequenceEnded())
        {
          if (slots[i].range == activeIndex && i >= 18 && i < 21)
          {
            GameObject.ending = true;
          }
          slots[i].anim.frameIndex = 0;
          slots[i].range = -1;
        }
        if (slots[i].range >= 0)
        {
          GameObject slot = slots[i];
          // Type-7 effects jump back 104 pixels on both axes at frame 0 and move 26 per later
          // frame, arriving back at the start after four frames.
          if (slot.kind == 7)
          {
            if (slot.anim.frameIndex == 0)
            {
              slot.anim.x -= 104;
              slot.anim.y -= 104;
            }
            else
            {
              slot.anim.x += 26;
              slot.anim.y += 26;
            }
          }
          slot.anim.advance();
        }
      }
    }
    // The map scrolls to the camera position computed for this frame.
    updateCamera();
    LevelMap.targetX = cameraX;
    LevelMap.targetY = cameraY;
    // Walkers take their current point and then drift one pixel per frame against the active
    // unit's facing.
    for (int i = 0; i < 8; i++)
    {
      if (walkers != null && walkers[i] != null && LevelMap.objects[activeIndex] != null)
      {
        walkers[i].setPosition((int)walkerX[i], (int)walkerY[i]);
        walkerX[i] += directions8[LevelMap.objects[activeIndex].direction][0];
        walkerY[i] += directions8[LevelMap.objects[activeIndex].direction][1];
      }
    }
    // Draw order: back map layer, mode-0 objects, sorted mode-1 objects, front layer, mode-2
    // objects, hotspots, effects, walkers, pointer, edge frame, HUD.
    LevelMap.updateScroll();
    LevelMap.drawLayer(g, true);
    drawObjectsByMode(g, (byte)0);
    drawSortedObjects(g);
    // With one player unit, the topmost sorted object under the pointer becomes its focus; the
    // scan runs from the end because later entries are drawn on top.
    if (playerCount == 1)
    {
      pointerUnit.partnerIndex = -1;
      for (int i = drawCount - 1; i >= 0; i--)
      {
        if (LevelMap.objects[sortOrder[i]].isUnderCursor())
        {
          pointerUnit.partnerIndex = sortOrder[i];
          break;
        }
      }
    }
    LevelMap.drawLayer(g, false);
    drawObjectsByMode(g, (byte)2);
    for (int i = 0; i < LevelMap.hotspotCount; i++)
    {
      if (LevelMap.hotspots[i] != null)
      {
        LevelMap.hotspots[i].draw(g);
      }
    }
    for (int i = 0; i < 22; i++)
    {
      if (slots[i] != null && slots[i].range >= 0)
      {
        slots[i].draw(g);
      }
    }
    for (int i = 0; i < 8; i++)
    {
      if (walkers != null && walkers[i] != null)
      {
        walkers[i].draw(g);
      }
    }
    pointerUnit.draw(g);
    if (edgeScroll)
    {
      drawEdgeFrame(g);
    }
    drawHud(g);
  }

  /**
   * Marks edge scrolling with corner brackets and a centre cross inside the 208 by 175 play area,
   * plus a system-font label.
   */
  private static void drawEdgeFrame (Graphics g)
  {
    g.setClip(0, 0, 208, 175);
    g.setColor(0x7FFC67);
    g.fillRect(10, 10, 52, 3);
    g.fillRect(146, 10, 52, 3);
    g.fillRect(10, 162, 52, 3);
    g.fillRect(146, 162, 52, 3);
    g.fillRect(10, 13, 3, 52);
    g.fillRect(195, 13, 3, 52);
    g.fillRect(10, 110, 3, 52);
    g.fillRect(195, 110, 3, 52);
    g.fillRect(103, 61, 3, 52);
    g.fillRect(78, 86, 52, 3);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    g.drawString("SAT", 16, 16, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Fills the whole 208 by 208 screen and leaves the colour black for later calls.
   */
  private static void fillScreen (Graphics g, int color)
  {
    g.setColor(color);
    g.fillRect(0, 0, 208, 208);
    g.setColor(0, 0, 0);
  }

  // one loading step per frame while the splash screens are shown
  private static void loadStep ()
  {
    // Steps 0-11 run one per splash frame, and splash 1 waits until stage passes 11. Later steps
    // read what earlier ones loaded, e.g. step 6 needs the widths read in step 4.
    switch (stage)
    {
      case 0:
        // Reads the stored record before anything uses settings, progress or scores; playerName is
        // preset so it is not null when no record exists.
        playerName = "";
        persist(false);
        break;
      case 1:
        loadImage(4);
        break;
      case 2:
        loadImage(5);
        break;
      case 3:
        createHudUnit();
        break;
      case 4:
        smallFontWidths = loadResource("/fs");
        subFontWidths   = loadResource("/fss");
        loadImage(25);
        break;
      case 5:
        bigFontWidths = loadResource("/fb");
        break;
      case 6:
        // Offsets are prefix sums of the widths, the x of each glyph in its strip image.
        smallFontOffsets = new short[smallFontWidths.length];
        for (int i = 1; i < smallFontWidths.length; i++)
        {
          smallFontOffsets[i] = (short)(smallFontOffsets[i - 1] + smallFontWidths[i - 1]);
        }
        subFontOffsets = new short[subFontWidths.length];
        for (int i = 1; i < subFontWidths.length; i++)
        {
          subFontOffsets[i] = (short)(subFontOffsets[i - 1] + subFontWidths[i - 1]);
        }
        break;
      case 7:
        loadMusic();
        // Step 7 splits the music resource into tracks and lets the player prepare.
        MidiPlayer.createPlayers();
        break;
      case 8:
        bigFontOffsets = new short[bigFontWidths.length];
        for (int i = 1; i < bigFontWidths.length; i++)
        {
          bigFontOffsets[i] = (short)(bigFontOffsets[i - 1] + bigFontWidths[i - 1]);
        }
        break;
      case 9:
        // Characters left at -1 have no glyph, so text given to the font routines must use only
        // mapped characters; callers fold uppercase to lowercase first.
        charIndex = new byte[256];
        for (int i = 0; i < charIndex.length; i++)
        {
          charIndex[i] = -1;
        }
        // Digits become glyphs 0-9 and lowercase letters 10-35, followed by punctuation and
        // accented letters from 36.
        for (int i = '0'; i < '9' + 1; i++)
        {
          charIndex[i] = (byte)(i - '0');
        }
        for (int i = 'a'; i <= 'z'; i++)
        {
          charIndex[i] = (byte)(10 + (i - 'a'));
        }
        charIndex['/']      = 36;
        charIndex['!']      = 37;
        charIndex[':']      = 38;
        charIndex['?']      = 39;
        charIndex['.']      = 40;
        charIndex['-']      = 41;
        charIndex['\'']     = 42;
        charIndex['\u00ea'] = 43;
        charIndex['\u00e9'] = 44;
        charIndex['\u00e8'] = 45;
        charIndex['\u00e7'] = 46;
        charIndex['\u00f6'] = 47;
        charIndex['"']      = 48;
        charIndex['\u00e0'] = 49;
        charIndex[',']      = 50;
        charIndex['\u00fa'] = 51;
        charIndex['\u00f1'] = 52;
        charIndex['\u00e2'] = 53;
        charIndex['\u00f3'] = 54;
        charIndex['\u00aa'] = 55;
        charIndex['\u00a1'] = 56;
        charIndex['\u00ed'] = 57;
        charIndex['\u00f2'] = 58;
        charIndex['\u00e4'] = 59;
        charIndex['\u00fc'] = 60;
        charIndex['\u00ec'] = 61;
        charIndex['\u00f9'] = 62;
        charIndex['\u00bf'] = 63;
        charIndex['\u00f4'] = 64;
        charIndex['\u00df'] = 65;
        charIndex[156]      = 66;
        charIndex['\u00e1'] = 67;
        break;
      case 10:
        {
          // All languages are read so the language screen can show each one in its own language.
          loadTexts(true);
          StringBuffer buf = new StringBuffer(30);
          for (char ch = 'A'; ch <= 'Z'; ch++)
          {
            buf.append(ch);
          }
          buf.append(' ');
          break;
        }
      case 11:
        // Menus need textLangCount from step 10; default scores fill an empty table and 0 marks
        // the menu track as the last one requested.
        loadMenus();
        if (scoreCount == 0)
        {
          resetScores();
        }
        requestedTrack = 0;
        break;
      default:
        break;
    }
    stage++;
  }

  /**
   * Collects garbage and pauses the frame thread; used between heavy load steps and before the
   * results.
   */
  private static void gcAndSleep (int millis)
  {
    System.gc();
    try
    {
      Thread.sleep(millis);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws the loading bar and advances stage, which is how each state-4 frame moves on to the next
   * step; the bar is stage * 200 / progressMax wide, e.g. 66 pixels at step 7 of 21.
   */
  private static void drawProgress (Graphics g)
  {
    if (showBackdrop)
    {
      g.setClip(0, 0, 208, 208);
      fillScreen(g, 0x966496);
      drawBackdrop(g);
    }
    g.setColor(0x00FF00);
    int barY = 208 - lineHeight - 3 - 10;
    g.setClip(4, barY, 201, lineHeight + 1);
    g.drawRect(4, barY, 200, lineHeight);
    g.fillRect(4, barY, stage * 200 / progressMax, lineHeight);
    stage++;
  }

  /**
   * Creates the stage's fixed objects in six steps (load steps 2-7) so the allocation is spread
   * over frames; stages 6-11 use a different model range for slots 13-17.
   */
  private static void createStageObjects (int step)
  {
    int modelIdMax = 3;
    int frameMax   = 17;
    if (stageIndex >= 6)
    {
      modelIdMax = 16;
      frameMax   = 31;
    }
    switch (step)
    {
      case 0:
        pointerUnit = new GameObject(7, 127, 2, 3, (byte)7, 100, 285);
        // Only odd stages get a cursorUnit.
        if ((stageIndex & 1) == 1)
        {
          cursorUnit = new GameObject(10, 200, 20, 0, (byte)24, 0, 0);
          return;
        }
        break;
      case 1:
        for (int i = 8; i < 13; i++)
        {
          slots[i] = new GameObject(6, 1, 12, 0, (byte)23, 0, 0);
        }
        slots[4] = new GameObject(6, 3, 12, 2, (byte)23, 0, 0);
        return;
      case 2:
        for (int i = 5; i < 8; i++)
        {
          slots[i] = new GameObject(6, 3, 12, 3, (byte)23, 0, 0);
        }
        break;
      case 3:
        for (int i = 1; i < 4; i++)
        {
          slots[i] = new GameObject(6, 2, 12, 1, (byte)23, 0, 0);
        }
        slots[0] = new GameObject(6, 0, 12, 4, (byte)23, 0, 0);
        return;
      case 4:
        for (int i = 13; i < 18; i++)
        {
          slots[i] = new GameObject(6, 5, modelIdMax, 80, (byte)frameMax, 0, 0);
        }
        break;
      case 5:
        // Odd stages get three one-shot effects in slots 18-20; even stages get eight walkers at
        // fixed start points instead.
        if ((stageIndex & 1) == 1)
        {
          for (int i = 18; i < 21; i++)
          {
            slots[i] = new GameObject(6, 6, 18, 0, (byte)36, 0, 0);
            slots[i].anim.looping = false;
          }
        }
        else
        {
          walkers = new GameObject[8];
          walkerX = new short[8];
          walkerY = new short[8];
          for (int i = 0; i < 8; i++)
          {
            walkers[i] = new GameObject(8, 0, 14, 0, (byte)27, 0, 0);
          }
          walkerX[0] = 40;
          walkerY[0] = 280;
          walkerX[1] = 112;
          walkerY[1] = 0;
          walkerX[2] = 210;
          walkerY[2] = -196;
          walkerX[3] = 420;
          walkerY[3] = -140;
          walkerX[4] = 630;
          walkerY[4] = 140;
          walkerX[5] = 595;
          walkerY[5] = 380;
          walkerX[6] = 450;
          walkerY[6] = 630;
          walkerX[7] = 240;
          walkerY[7] = 530;
        }
        slots[21] = new GameObject(6, 7, 13, 0, (byte)26, 0, 0);
        break;
      default:
        break;
    }
  }

  /**
   * Disposes everything createStageObjects made and clears the references; when the walker array
   * exists all eight entries are expected to be present.
   */
  private static void releaseStageObjects ()
  {
    for (int i = 0; i < 22; i++)
    {
      if (slots[i] != null)
      {
        slots[i].dispose(true);
        slots[i] = null;
      }
    }
    if (walkers != null)
    {
      for (int i = 0; i < 8; i++)
      {
        walkers[i].dispose(true);
        walkers[i] = null;
      }
      walkers = null;
      walkerX = null;
      walkerY = null;
    }
    if (pointerUnit != null)
    {
      pointerUnit.dispose(true);
      pointerUnit = null;
    }
    if (cursorUnit != null)
    {
      cursorUnit.dispose(true);
      cursorUnit = null;
    }
  }

  /**
   * Even stages need images 7-9, odd stages image 24.
   */
  private static void loadStageImages ()
  {
    if ((stageIndex & 1) == 0)
    {
      loadImage(9);
      loadImage(7);
      loadImage(8);
      return;
    }
    loadImage(24);
  }

  /**
   * Frees what a stage loaded: map, HUD arrays, sprite banks except 19 (kept for hudUnit), image
   * 12, fixed objects, animation index and sort buffers. With reset it also picks the next menu
   * and saves.
   */
  private static void unloadLevel (boolean reset)
  {
    if (level != null)
    {
      LevelMap.clearLevel();
    }
    releaseHud();
    for (int i = 0; i < bankCount; i++)
    {
      if (i != 19)
      {
        SpriteAnimation.unloadBank(i);
      }
    }
    images[12] = null;
    if (level != null)
    {
      LevelMap.releaseObjects();
      level = null;
    }
    releaseStageObjects();
    releaseAnimIndex();
    sortKeys  = null;
    sortOrder = null;
    // Campaign finished (savedStage -1): final screen 18 and the totals reset; stage-menu play
    // returns to the stage menu 3; a running campaign keeps the screen already requested.
    if (reset)
    {
      if (hasSave)
      {
        if (savedStage == -1)
        {
          openScreen((byte)18);
          screenState = 3;
          totalScore = 0;
          starCount = 0;
        }
      }
      else
      {
        openScreen((byte)3);
        screenState = 3;
      }
      persist(true);
    }
  }

  /**
   * The backdrop is image 2 plus images 32-35 stacked below it.
   */
  private static void releaseBackdrop ()
  {
    images[2] = null;
    for (byte i = 32; i <= 35; i++)
    {
      images[i] = null;
    }
  }

  private static void loadBackdrop ()
  {
    loadImage(2);
    for (byte i = 32; i <= 35; i++)
    {
      loadImage(i);
    }
  }

  /**
   * Centres each image horizontally with (208 - width) >> 1 and stacks them from the top.
   */
  private static void drawBackdrop (Graphics g)
  {
    g.drawImage(images[2], 208 - imageWidths[2] >> 1, 0, Graphics.TOP | Graphics.LEFT);
    int y = imageHeights[2];
    for (byte i = 32; i <= 35; i++)
    {
      g.drawImage(images[i], 208 - imageWidths[i] >> 1, y, Graphics.TOP | Graphics.LEFT);
      y += imageHeights[i];
    }
  }

  /**
   * Runs one frame of the phase in screenState.
   */
  private void tick (Graphics g)
  {
    frameCount++;
    switch (screenState)
    {
      case 0:
      case 1:
        {
          int splashIdx;
          // Splash 0 shows image 0 and splash 1 image 1; the first frame loads image 0 and starts
          // the clock.
          if ((splashIdx = 0 + screenState) == 0 && images[0] == null)
          {
            splashStart = System.currentTimeMillis();
            loadImage(splashIdx);
            bgColor = 0xFFFFFF;
            pauseOffset = 0L;
          }
          fillScreen(g, bgColor);
          drawImageRegion(g, (byte)splashIdx, 0, 0,
                          imageWidths[splashIdx], imageHeights[splashIdx],
                          208 - imageWidths[splashIdx] >> 1, 208 - imageHeights[splashIdx] >> 1,
                          0, false);
          // One background loading step per splash frame.
          loadStep();
          // Each splash lasts 2 s of visible time; pauseOffset takes out time spent hidden, e.g.
          // 1500 ms in the background extends it by 1500 ms.
          if (System.currentTimeMillis() - splashStart - pauseOffset >= 2000L)
          {
            if (screenState == 0)
            {
              try
              {
                images[1]       = Image.createImage("/logo.png");
                imageWidths[1]  = images[1].getWidth();
                imageHeights[1] = images[1].getHeight();
              }
              catch (Exception e)
              {
              }
              screenState++;
            }
            else if (screenState == 1 && stage > 11)
            {
              // The second splash also waits for all twelve load steps; loading image 2 pulls in
              // the whole backdrop.
              loadImage(splashIdx + 1);
              if (splashIdx + 1 == 2)
              {
                loadBackdrop();
              }
              screenState++;
              bgColor = 0x966496;
              // Splash images are dropped before the first menu opens.
              images[0] = null;
              images[1] = null;
              screenState = 3;
              // First run opens the language screen 0, otherwise screen 1 with its cursor on
              // defaultSoundCursor.
              if (firstRun)
              {
                openScreen((byte)0);
              }
              else
              {
                openScreen((byte)1);
                menuCursors[1] = defaultSoundCursor;
              }
            }
            // Restarts the clock for the next splash.
            splashStart = System.currentTimeMillis();
            pauseOffset = 0L;
            return;
          }
          break;
        }
      case 2:
        updateGame(g);
        return;
      case 3:
        drawMenu(g, screenRequest);
        return;
      // Stage loading, one step per frame, each followed by drawProgress: 0 clears the screen, 1
      // frees memory and loads the animation index, 2-7 create fixed objects, 8-17 parse the level
      // in nine parts, 18-20 build grid, objects and pathing, 21 starts play.
      case 4:
        switch (stage)
        {
          case 0:
            gcAndSleep(300);
            progressMax = 21;
            fillScreen(g, 0x966496);
            drawBackdrop(g);
            break;
          case 1:
            if (!showBackdrop)
            {
              releaseBackdrop();
            }
            if (!skipIntro)
            {
              if (resourceData == null)
              {
                loadAnimIndex();
              }
              // Only one of images 3 and 29 is kept, depending on which half of the game the stage
              // belongs to.
              if (stageIndex >= 6)
              {
                images[3] = null;
              }
              else
              {
                images[29] = null;
              }
            }
            gcAndSleep(300);
            break;
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
            System.gc();
            createStageObjects(stage - 2);
            break;
          case 8:
            if (!skipIntro)
            {
              level = null;
              level = new LevelMap();
              level.loadLevel();
            }
            break;
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
            if (!skipIntro)
            {
              level.buildTileImages(level.levelData, stage - 9);
            }
            // Makes LevelMap initialise again after the last part.
            if (stage == 17)
            {
              LevelMap.initialized = false;
            }
            break;
          case 18:
            LevelMap.loadMask();
            break;
          case 19:
            LevelMap.loadObjects();
            if (!skipIntro)
            {
              selCount = 0;
              drawCount = 0;
              sortKeys = null;
              sortOrder = null;
              // Sort buffers are sized to the mode-1 objects present at load; drawSortedObjects
              // fills them.
              for (int i = 0; i < actorCount; i++)
              {
                if (LevelMap.objects[i] != null && LevelMap.objects[i].anim.mode == 1)
                {
                  selCount++;
                }
              }
              sortKeys = new int[selCount];
              sortOrder = new short[selCount];
            }
            // Image 11 is reloaded with the palette of the stage's half only when the loaded
            // variant differs: offset 101 with 16 entries for stages 6-11, the original palette
            // otherwise.
            if (stageIndex >= 6 && paletteVariant != 1 || stageIndex < 6 && paletteVariant != 0)
            {
              images[11] = null;
              if (stageIndex >= 6)
              {
                imageDataOffsets[11] = 101;
              }
              else
              {
                imageDataOffsets[11] = 0;
              }
              imageDataSizes[11] = 16;
              paletteVariant = (byte)(stageIndex < 6 ? 0 : 1);
              loadImage(11);
            }
            resetUnitState();
            // A type-0 active unit starts with the camera at the last glide target.
            if (LevelMap.objects[activeIndex].kind == 0)
            {
              cameraX = pathTargetX;
              cameraY = pathTargetY;
            }
            break;
          case 20:
            if (!skipIntro)
            {
              LevelMap.loadPathGraph();
            }
            break;
          case 21:
            // Final step: reset stage counters, tally mission goals from the loaded objects, clear
            // messages, hints and keys, load stage images and switch to play; it returns before
            // the trailing drawProgress, so stage stays 0.
            drawProgress(g);
            skipIntro = false;
            stage = 0;
            score = 0;
            for (int i = 0; i < killCounts.length; i++)
            {
              killCounts[i] = 0;
            }
            gameMode = 0;
            flagCount = 0;
            killedCount = 0;
            spawnedCount = 0;
            killedFlag = false;
            livingAllies = 0;
            shieldCount = 0;
            bombCount = 0;
            for (int i = 0; i < LevelMap.objects.length; i++)
            {
              countObject(LevelMap.objects[i]);
            }
            showMessage(null);
            messageShown = false;
            shownHints = 0L;
            clearKeys();
            if (!skipIntro)
            {
              releaseAnimIndex();
            }
            loadStageImages();
            // Music is released for play when sound is on.
            if (soundOn)
            {
              releaseMusic();
            }
            screenState = 2;
            needRedraw = true;
            playStartMs = System.currentTimeMillis();
            return;
          default:
            break;
        }
        drawProgress(g);
        return;
      case 5:
        // Unloading: campaign play continues at the briefing screen 17 unless the campaign just
        // ended on screen 18.
        unloadLevel(true);
        stage = 0;
        if (hasSave && screenRequest != 18)
        {
          openScreen((byte)17);
          screenState = 3;
          return;
        }
        break;
      case 6:
        drawStageEnd(g);
        break;
      default:
        break;
    }
  }

  /**
   * Draws one glyph by clipping to its cell and drawing the whole strip shifted left by the
   * glyph's offset, then returns the glyph width. The sub font has only digits, so glyph indices
   * above 9 become glyph 10, and the clip is reset to the play area afterwards.
   */
  private static int drawChar (Graphics g, int charCode, int x, int y, byte font)
  {
    if (charCode >= 'A' && charCode <= 'Z')
    {
      charCode += 32;
    }
    byte idx = charIndex[charCode];
    byte charWidth;
    if (font == 4)
    {
      charWidth = smallFontWidths[idx];
      g.setClip(x, y, charWidth, lineHeight);
      g.drawImage(images[4], x - smallFontOffsets[idx], y, Graphics.TOP | Graphics.LEFT);
    }
    else if (font == 25)
    {
      if (idx > 9)
      {
        idx = 10;
      }
      charWidth = subFontWidths[idx];
      g.setClip(x, y, charWidth, subLineHeight);
      g.drawImage(images[25], x - subFontOffsets[idx], y, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      charWidth = bigFontWidths[idx];
      g.setClip(x, y, charWidth, bigLineHeight);
      g.drawImage(images[5], x - bigFontOffsets[idx], y, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, 208, 175);
    return charWidth;
  }

  /**
   * Sums widths the way drawText advances: 3 pixels per space, nothing for control characters, and
   * in the sub font '/' (glyph 36) counts as glyph 10.
   */
  private static int textWidth (String str, byte font)
  {
    int total = 0;
    for (int i = 0; i < str.length(); i++)
    {
      int ch;
      if ((ch = str.charAt(i)) >= 'A' && ch <= 'Z')
      {
        ch += 32;
      }
      if (ch >= 32)
      {
        if (ch == 32)
        {
          total += 3;
        }
        else if (font == 4)
        {
          total += smallFontWidths[charIndex[ch]];
        }
        else if (font == 25)
        {
          if (charIndex[ch] != 36)
          {
            total += subFontWidths[charIndex[ch]];
          }
          else
          {
            total += subFontWidths[10];
          }
        }
        else
        {
          total += bigFontWidths[charIndex[ch]];
        }
      }
    }
    return total;
  }

  // draws text with a bitmap font; returns the x where the text starts
  public static int drawText (Graphics g, String str, int x, int y, byte font, int align, int maxW)
  {
    int pen = 0;
    // The font number is the image slot of its strip, so nothing is drawn before that image is
    // loaded.
    if (images[font] == null)
    {
      return 0;
    }
    int startX;
    // Centring and right alignment shift the pen by the free space in maxW, e.g. 50 pixels of text
    // centred in 208 start 79 pixels right of x; lines after a newline start at x again.
    if ((align & Graphics.HCENTER) != 0)
    {
      pen = maxW - textWidth(str, font) >> 1;
      startX = x + pen;
    }
    else if ((align & Graphics.RIGHT) != 0)
    {
      pen = maxW - textWidth(str, font);
      startX = x + pen;
    }
    else
    {
      startX = x;
    }
    // Only the sub font honours BOTTOM, by moving up one line height.
    if ((align & Graphics.BOTTOM) != 0 && font == 25)
    {
      y -= subLineHeight;
    }
    for (int i = 0; i < str.length(); i++)
    {
      char ch;
      if ((ch = str.charAt(i)) < ' ')
      {
        if (ch == '\n')
        {
          // The small font advances by lineHeight, the other fonts by bigLineHeight.
          if (font == 4)
          {
            y += lineHeight;
          }
          else
          {
            y += bigLineHeight;
          }
          pen = 0;
        }
      }
      else if (ch == ' ')
      {
        pen += 3;
      }
      else
      {
        pen += drawChar(g, ch, x + pen, y, font);
      }
    }
    return startX;
  }

  /**
   * Only one key is tracked: a press replaces the whole mask.
   */
  public final void keyPressed (int keyCode)
  {
    keysDown = keyMask(keyCode);
  }

  public final void keyRepeated (int keyCode)
  {
    keysDown = keyMask(keyCode);
  }

  /**
   * Clears the released key's bit, or records the release in keysReleased when that key was not
   * held; any release ends pointer acceleration.
   */
  public final void keyReleased (int keyCode)
  {
    if ((keysDown & keyMask(keyCode)) != 0)
    {
      keysDown &= ~keyMask(keyCode);
    }
    else
    {
      keysReleased |= keyMask(keyCode);
    }
    accel = 1;
  }

  // negative codes are the device's soft, fire and navigation keys
  private static int keyMask (int keyCode)
  {
    // Bits 0 (fire) and 12 (key 5) act as select; 1/9, 2/15, 3/11 and 4/13 pair the navigation
    // codes with keys 2, 8, 4, 6 for up, down, left, right; 5 and 6 are the soft keys; 7 key 0, 8
    // key 1, 10 key 3, 17 star. Keys 7, 9 and # give 0 and are ignored.
    switch (keyCode)
    {
      case -7:
        return 1 << 6;
      case -6:
        return 1 << 5;
      case -5:
        return 1 << 0;
      case -4:
        return 1 << 4;
      case -3:
        return 1 << 3;
      case -2:
        return 1 << 2;
      case -1:
        return 1 << 1;
      case Canvas.KEY_STAR:
        return 1 << 17;
      case Canvas.KEY_NUM0:
        return 1 << 7;
      case Canvas.KEY_NUM1:
        return 1 << 8;
      case Canvas.KEY_NUM2:
        return 1 << 9;
      case Canvas.KEY_NUM3:
        return 1 << 10;
      case Canvas.KEY_NUM4:
        return 1 << 11;
      case Canvas.KEY_NUM5:
        return 1 << 12;
      case Canvas.KEY_NUM6:
        return 1 << 13;
      case Canvas.KEY_NUM8:
        return 1 << 15;
      default:
        return 0;
    }
  }

  /**
   * pressedKeys keeps keys down now that were not down at the previous paint, so a held key yields
   * its bit once; then one frame runs.
   */
  public final void paint (Graphics g)
  {
    pressedKeys = ~lastKeys & keysDown;
    lastKeys = keysDown;
    tickCount += 1L;
    tick(g);
  }

  public final void bringToFront ()
  {
    if (!paused)
    {
      Display.getDisplay(CMIDlet.instance).setCurrent(this);
    }
  }

  public static void suspend ()
  {
    paused = true;
  }

  /**
   * Back in view: forces full repaints, opens resume screen 20 unless this is the first show, a
   * splash runs or needRedraw is set, turns pauseOffset into the hidden duration and resumes
   * repaints.
   */
  public final void showNotify ()
  {
    traceLog = new StringBuffer().append(traceLog).append("1").toString();
    fullRedraw = true;
    if (firstShow)
    {
      firstShow = false;
      resumePending = true;
    }
    else if (resumePending)
    {
      if (!needRedraw && screenState != 0 && screenState != 1)
      {
        openScreen((byte)20);
      }
      resumePending = false;
    }
    else if (!needRedraw && screenState != 0 && screenState != 1)
    {
      openScreen((byte)20);
    }
    redrawMenu = true;
    redrawHud = true;
    if (dirtyFlags != null)
    {
      dirtyFlags[2] = dirtyFlags[1] = dirtyFlags[0] = true;
    }
    paused = false;
    pauseOffset = System.currentTimeMillis() - pauseOffset;
    dirtyMenu = true;
  }

  /**
   * Out of view: stops music, drops the streams, freezes repaints and input, banks play time and,
   * during play, switches to the pause menu 8 so the stage does not run unseen.
   */
  public final void hideNotify ()
  {
    traceLog = new StringBuffer().append(traceLog).append("0").toString();
    MidiPlayer.closePlayers();
    streams = null;
    paused = true;
    clearKeys();
    if (screenState >= 2)
    {
      pauseGame();
    }
    if (screenState == 2)
    {
      openScreen((byte)8);
      screenState = 3;
    }
    pauseOffset = System.currentTimeMillis();
    dirtyMenu = true;
  }

  /**
   * Drops the per-stage HUD flags and order queues; resetUnitState creates them again.
   */
  private static void releaseHud ()
  {
    dirtyFlags = null;
    GameObject.slotActive = null;
    GameObject.slotX = null;
    GameObject.slotY = null;
  }

  /**
   * Sets per-stage supplies and HUD state before play: stages 5 and 11 get 50 more of both limits,
   * 5 more of two counts and one more of two others, and only even stages allow fire. alarmLevel
   * -10 means no strike is pending, which handleInput case 5 checks.
   */
  private static void resetUnitState ()
  {
    dwellTimer = -1;
    GameObject.lastColor   = 0;
    GameObject.pulseState  = 0;
    GameObject.alarmLevel  = -10;
    GameObject.pulseDX     = -28;
    GameObject.pulseDY     = -21;
    GameObject.pulseW      = 146;
    GameObject.pulseH      = 110;
    GameObject.baseLimitA  = 100;
    GameObject.baseLimitB  = 100;
    GameObject.baseCountA  = 25;
    GameObject.baseCountB  = 25;
    GameObject.baseCountC  = 4;
    GameObject.baseCountD  = 4;
    GameObject.charges     = 4;
    for (int i = 0; i < 3; i++)
    {
      GameObject.slotHit[i] = false;
    }
    if (stageIndex == 5 || stageIndex == 11)
    {
      GameObject.baseLimitA += 50;
      GameObject.baseLimitB += 50;
      GameObject.baseCountA += 5;
      GameObject.baseCountB += 5;
      GameObject.baseCountC++;
      GameObject.baseCountD++;
    }
    prevAction = 0;
    dirtyFlags = new boolean[3];
    dirtyFlags[2] = dirtyFlags[1] = dirtyFlags[0] = true;
    GameObject.firstFrame    = true;
    GameObject.lockedFlag    = false;
    GameObject.pendingAttack = false;
    GameObject.pendingBuild  = false;
    GameObject.pendingBomb   = false;
    GameObject.pendingDrop   = false;
    GameObject.escaped       = false;
    GameObject.burning       = false;
    GameObject.attackOrder   = false;
    GameObject.armed         = false;
    GameObject.scanning      = false;
    if ((stageIndex & 1) == 1)
    {
      GameObject.allowFire = false;
    }
    else
    {
      GameObject.allowFire = true;
    }
    GameObject.slotActive = new byte[9];
    GameObject.slotX      = new short[9];
    GameObject.slotY      = new short[9];
    for (int i = 0; i < 9; i++)
    {
      GameObject.slotActive[i] = 0;
      GameObject.slotY[i] = 0;
      GameObject.slotX[i] = 0;
    }
    edgeScroll = false;
    redrawMenu = true;
    redrawHud  = true;
  }

  /**
   * Frame loop on its own thread: sleeps in 10 ms slices until 33 ms have passed since the frame
   * began, then repaints and waits for paint to finish, so frames never overlap. When
   * stopRequested is set the MIDlet destroys itself.
   */
  public final void run ()
  {
    stopRequested = false;
    while (!stopRequested)
    {
      frameStart = System.currentTimeMillis();
      while (System.currentTimeMillis() - frameStart < 33L)
      {
        try
        {
          Thread.sleep(10L);
        }
        catch (Exception e)
        {
        }
      }
      if (!paused)
      {
        repaint();
        serviceRepaints();
      }
    }
    CMIDlet.instance.destroyApp(true);
  }

  /**
   * Reads until the buffer is full, as InputStream.read may return fewer bytes than asked.
   */
  private static void readFully (InputStream in, byte[] buffer) throws IOException
  {
    int nextOffset = 0;
    while (nextOffset < buffer.length)
    {
      nextOffset += in.read(buffer, nextOffset, buffer.length - nextOffset);
    }
  }

  // resources start with their length as a little-endian 32-bit value
  public static byte[] loadResource (String resPath)
  {
    byte[] data = null;
    try
    {
      // Class.getResourceAsStream with an absolute path such as /fs reads from the root of the
      // application's jar.
      resStream = resPath.getClass().getResourceAsStream(resPath);
      // Length bytes b0..b3 give b0 + (b1 << 8) + ((b2 + (b3 << 8)) << 16); e.g. 0x10, 0x01, 0, 0
      // give 16 + 256 = 272.
      data = new byte[(resStream.read() & 0xFF)
                      + ((resStream.read() & 0xFF) << 8)
                      + ((resStream.read() & 0xFF) + ((resStream.read() & 0xFF) << 8) << 16)];
      readFully(resStream, data);
      resStream.close();
      resStream = null;
    }
    catch (Exception e)
    {
    }
    // Returns null when the resource cannot be opened.
    return data;
  }

  /**
   * Draws a w by h region of an image at dstX, dstY by clipping and offsetting the whole image;
   * regions wholly off screen are skipped, those below y 175 only unless ignoreClip is set.
   * mirrored counts srcX from the right edge, e.g. a 16-pixel region at 0 in a 64-pixel image
   * becomes 48. Afterwards the clip returns to the play area during play and to the full screen
   * otherwise.
   */
  public static void drawImageRegion (Graphics g, byte image,
                                      int srcX, int srcY,
                                      int w, int h,
                                      int dstX, int dstY,
                                      int mirrored, boolean ignoreClip)
  {
    if (dstX + w >= 0 && dstY + h >= 0 && dstX < 208 && (dstY < 175 || ignoreClip))
    {
      if (mirrored != 0)
      {
        srcX = imageWidths[image] - srcX - w;
      }
      g.clipRect(dstX, dstY, w, h);
      g.drawImage(images[image], dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
      if (screenState == 2 && !ignoreClip)
      {
        g.setClip(0, 0, 208, 175);
        return;
      }
      g.setClip(0, 0, 208, 208);
    }
  }

  /**
   * Starts the bottom-strip ticker with the text wrapped to 198 pixels, or stops it for null.
   * Lines share the 33-pixel strip, two lines giving gaps of (33 - 16) / 3 = 5. msgState is (3 +
   * extra lines) << 1, e.g. 6 for one line, visible on 6, 4, 2 and hidden on 5, 3, 1.
   */
  private static void showMessage (String text)
  {
    lineCount = 0;
    if (text != null)
    {
      wrapText(text, 198);
      msgLineGap = (33 - lineCount * lineHeight) / (lineCount + 1);
      msgTimer = 10;
      msgState = 3 + (lineCount > 1 ? lineCount - 1 : 0) << 1;
      return;
    }
    msgTimer = 0;
    msgState = 0;
  }

  /**
   * Opens the modal hint panel: records the hint bit, wraps the hint, text 146 and optionally 147
   * into menuLines at 192 pixels and shows them from the first line; updateGame keeps it open
   * until fire or key 5.
   */
  private static void showHint (int msgId, int hintMask, boolean extra)
  {
    shownHints |= (long)hintMask;
    lineCount = 0;
    messageExtra = extra;
    wrapText(text(msgId), 192);
    wrapText(text(146), 192);
    if (messageExtra)
    {
      wrapText(text(147), 192);
    }
    messageShown = true;
    scrollIndex = 0;
  }

  private static void showSimpleHint (int msgId, int hintMask)
  {
    showHint(msgId, hintMask, false);
  }

  private static void drawHud (Graphics g)
  {
    // The 33-pixel strip under the play area shows the ticker while it runs, otherwise the unit
    // panels.
    if (msgState > 0)
    {
      g.setClip(0, 175, 208, 33);
      g.setColor(0x201000);
      g.fillRect(0, 175, 208, 33);
      // the message blinks: lines are shown on even states only
      if ((msgState & 1) == 0)
      {
        int lineY = 175 + msgLineGap;
        for (int i = 0; i < lineCount; i++)
        {
          drawText(g, menuLines[i], 0, lineY, (byte)4, Graphics.HCENTER, 208);
          lineY += lineHeight + msgLineGap;
        }
      }
      // Visible phases last 11 frames and hidden ones 6, as the timer runs down to -1.
      msgTimer--;
      if (msgTimer < 0)
      {
        msgState--;
        msgTimer = (msgState & 1) == 0 ? 10 : 5;
      }
      // When the ticker ends, the strip is repainted with every panel.
      if (msgState <= 0)
      {
        GameObject.lastColor = 0;
        redrawMenu = true;
        redrawHud = true;
        dirtyFlags[2] = dirtyFlags[1] = dirtyFlags[0] = true;
      }
    }
    else
    {
      // A type-3 active unit shows the view panel; others show all three unit panels on a full
      // redraw, or just the old and new selection.
      if (redrawHud)
      {
        g.setClip(0, 175, 208, 33);
        g.setColor(0x201000);
        if (LevelMap.objects[activeIndex] != null)
        {
          switch (LevelMap.objects[activeIndex].kind)
          {
            case 3:
              GameObject.drawViewPanel(g);
              LevelMap.objects[activeIndex].updatePanel();
              break;
            default:
              if (redrawMenu)
              {
                g.fillRect(0, 175, 208, 33);
                for (byte panelIdx = 2; panelIdx >= 0; panelIdx--)
                {
                  GameObject.drawUnitPanel(g, panelIdx);
                }
                break;
              }
              if (prevSelected != activeIndex)
              {
                GameObject.drawUnitPanel(g, prevSelected);
                prevSelected = activeIndex;
              }
              GameObject.drawUnitPanel(g, activeIndex);
              break;
          }
        }
        redrawMenu = false;
        redrawHud = false;
      }
      // A type-3 unit with stunTimer above 0 shows the scope border; other units repaint only
      // dirty status panels and, once requested, the target info.
      if (LevelMap.objects[activeIndex] != null)
      {
        switch (LevelMap.objects[activeIndex].kind)
        {
          case 3:
            if (LevelMap.objects[activeIndex].stunTimer > 0)
            {
              drawScopeBorder(g);
              return;
            }
            break;
          default:
            for (byte panelIdx = 0; panelIdx < 3; panelIdx++)
            {
              if (dirtyFlags[panelIdx])
              {
                GameObject.drawUnitStatus(g, panelIdx);
                dirtyFlags[panelIdx] = false;
              }
            }
            if (redrawTarget)
            {
              redrawTarget = false;
              GameObject.paintSlotFrames(g);
            }
            break;
        }
      }
    }
  }

  /**
   * Frames the 208 by 175 play area with a 4-pixel border.
   */
  public static void drawScopeBorder (Graphics g)
  {
    g.setColor(0xA0100A);
    g.setClip(0, 0, 208, 208);
    g.fillRect(0, 0, 208, 4);
    g.fillRect(0, 0, 4, 175);
    g.fillRect(0, 171, 208, 4);
    g.fillRect(204, 0, 4, 175);
  }

  // keeps the cursor and the active unit on one screen
  private static void clampCursorToActive ()
  {
    // Bounds come from each sprite's current frame: offsetX/offsetY give the anchor within the
    // frame, frameWidths and frameHeights its size.
    int playerFrame = SpriteAnimation.sequenceFrames[pointerUnit.charType][pointerUnit.anim.sequence][0];
    GameObject active = LevelMap.objects[activeIndex];
    int activeFrame = SpriteAnimation.sequenceFrames[active.charType][active.anim.sequence][0];
    short playerRefX = (short)(SpriteAnimation.offsetX[pointerUnit.charType][playerFrame] & 0xff);
    short playerRefY = (short)(SpriteAnimation.offsetY[pointerUnit.charType][playerFrame] & 0xff);
    short playerRefW = SpriteAnimation.frameWidths[pointerUnit.charType][playerFrame];
    short playerRefH = SpriteAnimation.frameHeights[pointerUnit.charType][playerFrame];
    short activeLeft   = (short)(active.anim.x - (SpriteAnimation.offsetX[active.charType][activeFrame] & 0xff));
    short activeTop    = (short)(active.anim.y - (SpriteAnimation.offsetY[active.charType][activeFrame] & 0xff));
    short activeRight  = (short)(activeLeft + SpriteAnimation.frameWidths[active.charType][activeFrame]);
    short activeBottom = (short)(activeTop + SpriteAnimation.frameHeights[active.charType][activeFrame]);
    // If the span from the pointer to the unit's far edge exceeds 208 pixels, the pointer is
    // pulled in so the span is exactly 208; vertically the limit is 175 (208 - 33).
    if (activeRight - pointerUnit.anim.x + playerRefW - playerRefX > 208)
    {
      pointerUnit.anim.x = activeRight + playerRefW - playerRefX - 208;
    }
    else if (pointerUnit.anim.x - activeLeft + playerRefW - playerRefX > 208)
    {
      pointerUnit.anim.x = activeLeft - playerRefW + playerRefX + 208;
    }
    if (activeBottom - pointerUnit.anim.y + playerRefH - playerRefY > 175)
    {
      pointerUnit.anim.y = activeBottom + playerRefH - playerRefY - 208 + 33;
      return;
    }
    if (pointerUnit.anim.y - activeTop + playerRefH - playerRefY > 175)
    {
      pointerUnit.anim.y = activeTop - playerRefH + playerRefY + 208 - 33;
    }
  }

  /**
   * Computes this frame's camera in one of three ways: ahead of a type-3 unit, between pointer and
   * unit, or along a glide from startCameraPath.
   */
  private static void updateCamera ()
  {
    if (LevelMap.objects[activeIndex] == null)
    {
      return;
    }
    int targetX = LevelMap.objects[activeIndex].anim.x;
    int targetY = LevelMap.objects[activeIndex].anim.y;
    int actualX;
    int actualY;
    if (LevelMap.objects[activeIndex].kind == 3)
    {
      // Type 3 looks 32 pixels (<< 5) ahead in its facing; subtracting 104 and 87 centres the
      // point in the 208 by 175 view.
      actualX = targetX + (directions[LevelMap.objects[activeIndex].direction][0] << 5);
      actualY = targetY + (directions[LevelMap.objects[activeIndex].direction][1] << 5);
      actualX -= 104;
      if (actualX < 0)
      {
        actualX = 0;
      }
      if (actualX > LevelMap.maxScrollX)
      {
        actualX = LevelMap.maxScrollX;
      }
      actualY -= 87;
      if (actualY <= 0)
      {
        actualY = 0;
      }
      else if (actualY >= LevelMap.maxScrollY)
      {
        actualY = LevelMap.maxScrollY;
      }
    }
    else if (!pathActive)
    {
      GameObject active = LevelMap.objects[activeIndex];
      int playerFrame = SpriteAnimation.sequenceFrames[pointerUnit.charType][pointerUnit.anim.sequence][0];
      int activeFrame = SpriteAnimation.sequenceFrames[active.charType][active.anim.sequence][0];
      short playerLeft   = (short)(pointerUnit.anim.x - (SpriteAnimation.offsetX[pointerUnit.charType][playerFrame] & 0xff));
      short playerTop    = (short)(pointerUnit.anim.y - (SpriteAnimation.offsetY[pointerUnit.charType][playerFrame] & 0xff));
      short playerRight  = (short)(playerLeft + SpriteAnimation.frameWidths[pointerUnit.charType][playerFrame]);
      short playerBottom = (short)(playerTop + SpriteAnimation.frameHeights[pointerUnit.charType][playerFrame]);
      short activeLeft   = (short)(active.anim.x - (SpriteAnimation.offsetX[active.charType][activeFrame] & 0xff));
      short activeTop    = (short)(active.anim.y - (SpriteAnimation.offsetY[active.charType][activeFrame] & 0xff));
      short activeRight  = (short)(activeLeft + SpriteAnimation.frameWidths[active.charType][activeFrame]);
      short activeBottom = (short)(activeTop + SpriteAnimation.frameHeights[active.charType][activeFrame]);
      int playerCenterX = pointerUnit.anim.x;
      int playerCenterY = pointerUnit.anim.y;
      // Otherwise the view centres on the midpoint of pointer and unit, e.g. unit at 300 and
      // pointer at 400 give 350 and camera x 246.
      actualX = playerCenterX > targetX
                ? playerCenterX - (playerCenterX - targetX >> 1)
                : targetX - (targetX - playerCenterX >> 1);
      actualY = playerCenterY > targetY
                ? playerCenterY - (playerCenterY - targetY >> 1)
                : targetY - (targetY - playerCenterY >> 1);
      actualX -= 104;
      actualY -= 87;
      if (activeIndex != 1)
      {
        clampCursorToActive();
      }
      // When a type-1 unit and the pointer cannot share one screen, the camera pins to the
      // pointer's edge and edgeScroll is set.
      if (LevelMap.objects[activeIndex] != null && LevelMap.objects[activeIndex].kind == 1)
      {
        edgeScroll = false;
        if (activeRight - playerLeft > 208)
        {
          actualX = playerLeft;
          edgeScroll = true;
        }
        else if (playerRight - activeLeft > 208)
        {
          actualX = playerRight - 208;
          edgeScroll = true;
        }
        if (activeBottom - playerTop > 175)
        {
          actualY = playerTop;
          edgeScroll = true;
        }
        else if (playerBottom - activeTop > 175)
        {
          actualY = playerBottom - 208 + 33;
          edgeScroll = true;
        }
      }
      // The camera is clamped to the map's scroll range.
      if (actualX < 0)
      {
        actualX = 0;
      }
      if (actualX > LevelMap.maxScrollX)
      {
        actualX = LevelMap.maxScrollX;
      }
      if (actualY <= 0)
      {
        actualY = 0;
      }
      else if (actualY >= LevelMap.maxScrollY)
      {
        actualY = LevelMap.maxScrollY;
      }
    }
    else
    {
      // moves the camera along the line prepared by startCameraPath
      if (Math.abs(cameraY - pathTargetY) < 20 && Math.abs(cameraX - pathTargetX) < 20)
      {
        pathActive = false;
        return;
      }
      // At most 20 Bresenham steps per frame along the major axis; the glide ends once both axes
      // are within 20 pixels of the target.
      int maxSteps = 20;
      actualX = cameraX;
      actualY = cameraY;
      if (pathDx > pathDy)
      {
        for (; actualX != pathTargetX && maxSteps > 0; maxSteps--)
        {
          if (pathError >= 0)
          {
            actualY += pathStepY;
            pathError -= pathDx;
          }
          actualX += pathStepX;
          pathError += pathDy;
        }
      }
      else
      {
        for (; actualY != pathTargetY && maxSteps > 0; maxSteps--)
        {
          if (pathError >= 0)
          {
            actualX += pathStepX;
            pathError -= pathDy;
          }
          actualY += pathStepY;
          pathError += pathDx;
        }
      }
    }
    cameraX = actualX;
    cameraY = actualY;
  }

  /**
   * Raises accel by accelStep per call while it is below accelMax; keyReleased resets it.
   */
  private static void accelerate ()
  {
    if (accel < accelMax)
    {
      accel += accelStep;
    }
  }

  /**
   * Limits the aiming probe of a type-3 unit, in screen coordinates, to the area in front of the
   * unit: bounds start as the 208 by 175 view and the facing moves one or two of them to 31 pixels
   * past the unit's screen position. Near the map border in straight facings the probe follows
   * deltaX/deltaY instead. Strict mode returns false for an out-of-range probe without changing
   * it; otherwise the probe is clamped to min..max-1 and true returned.
   */
  public static boolean clampProbe (boolean strict, int deltaX, int deltaY)
  {
    int relX = LevelMap.objects[activeIndex].anim.x - cameraX;
    int relY = LevelMap.objects[activeIndex].anim.y - cameraY;
    int minX = 0;
    int maxX = 208;
    int minY = 0;
    int maxY = 175;
    switch (LevelMap.objects[activeIndex].direction)
    {
      case 0:
        minX = relX + 31;
        if (pointerUnit.anim.y < 104)
        {
          aimActive();
          pointerUnit.probeY += deltaY;
          if (pointerUnit.probeY < 104 - cameraY)
          {
            pointerUnit.probeY = pointerUnit.anim.y - cameraY;
          }
        }
        break;
      case 1:
        minX = relX + 31;
        minY = relY + 31;
        aimActive();
        break;
      case 2:
        minY = relY + 31;
        if (pointerUnit.anim.x > LevelMap.maxScrollX + 208 - 104)
        {
          aimActive();
          pointerUnit.probeX += deltaX;
          if (pointerUnit.probeX > 104 + LevelMap.maxScrollX - cameraX)
          {
            pointerUnit.probeX = pointerUnit.anim.x - cameraX;
          }
        }
        break;
      case 3:
        maxX = relX - 31;
        minY = relY + 31;
        aimActive();
        break;
      case 4:
        maxX = relX - 31;
        if (pointerUnit.anim.y > LevelMap.maxScrollY + 208 - 104)
        {
          aimActive();
          pointerUnit.probeY += deltaY;
          if (pointerUnit.probeY > 104 + LevelMap.maxScrollY - cameraY)
          {
            pointerUnit.probeY = pointerUnit.anim.y - cameraY;
          }
        }
        break;
      case 5:
        maxX = relX - 31;
        maxY = relY - 31;
        aimActive();
        break;
      case 6:
        maxY = relY - 31;
        if (pointerUnit.anim.x < 104)
        {
          aimActive();
          pointerUnit.probeX += deltaX;
          if (pointerUnit.probeX < 104 - cameraX)
          {
            pointerUnit.probeX = pointerUnit.anim.x - cameraX;
          }
        }
        break;
      case 7:
        minX = relX + 31;
        maxY = relY - 31;
        aimActive();
        break;
      default:
        break;
    }
    if (strict && (pointerUnit.probeX < minX || pointerUnit.probeY < minY
                   || pointerUnit.probeX > maxX || pointerUnit.probeY > maxY))
    {
      return false;
    }
    if (pointerUnit.probeX < minX)
    {
      pointerUnit.probeX = minX;
    }
    if (pointerUnit.probeY < minY)
    {
      pointerUnit.probeY = minY;
    }
    if (pointerUnit.probeX >= maxX)
    {
      pointerUnit.probeX = maxX - 1;
    }
    if (pointerUnit.probeY >= maxY)
    {
      pointerUnit.probeY = maxY - 1;
    }
    return true;
  }

  /**
   * Moves the pointer, or a type-3 unit's probe, one step; a probe step that strict clamping
   * rejects is undone. The pointer moves (accel >> 2) + 1 pixels, stays inside the map (scroll
   * range plus 208 by 175) measured by its sprite frame, stays on one screen with the unit, and
   * turns the unit towards it unless the unit's state is 1.
   */
  public static void moveCursor (int dirX, int dirY)
  {
    if (LevelMap.objects[activeIndex].kind == 3)
    {
      pointerUnit.probeX += dirX;
      pointerUnit.probeY += dirY;
      if (!clampProbe(true, dirX, dirY))
      {
        pointerUnit.probeX -= dirX;
        pointerUnit.probeY -= dirY;
      }
      aimActive();
      return;
    }
    moveRequested = true;
    int stepX = dirX > 0 ? (accel >> 2) + 1 : dirX == 0 ? 0 : -(accel >> 2) - 1;
    int stepY = dirY > 0 ? (accel >> 2) + 1 : dirY == 0 ? 0 : -(accel >> 2) - 1;
    pointerUnit.anim.x += stepX;
    pointerUnit.anim.y += stepY;
    int frame = SpriteAnimation.sequenceFrames[pointerUnit.charType][pointerUnit.anim.sequence][0];
    short refX = (short)(SpriteAnimation.offsetX[pointerUnit.charType][frame] & 0xff);
    short refY = (short)(SpriteAnimation.offsetY[pointerUnit.charType][frame] & 0xff);
    short refW = SpriteAnimation.frameWidths[pointerUnit.charType][frame];
    short refH = SpriteAnimation.frameHeights[pointerUnit.charType][frame];
    if (pointerUnit.anim.x < refX)
    {
      pointerUnit.anim.x = refX;
    }
    if (pointerUnit.anim.y < refY)
    {
      pointerUnit.anim.y = refY;
    }
    if (pointerUnit.anim.x >= LevelMap.maxScrollX + 208 - refW + refX)
    {
      pointerUnit.anim.x = LevelMap.maxScrollX + 208 - refW + refX - 1;
    }
    if (pointerUnit.anim.y >= LevelMap.maxScrollY - 33 + 208 - refH + refY)
    {
      pointerUnit.anim.y = LevelMap.maxScrollY - 33 + 208 - refH + refY - 1;
    }
    if (activeIndex != 1)
    {
      clampCursorToActive();
    }
    if (LevelMap.objects[activeIndex].state != 1)
    {
      pointerUnit.state = 1;
      LevelMap.objects[activeIndex].direction =
        GameObject.directionTo(pointerUnit.anim.x - LevelMap.objects[activeIndex].anim.x,
                               pointerUnit.anim.y - LevelMap.objects[activeIndex].anim.y);
    }
  }

  // turns the active unit's weapon towards the cursor
  public static void aimActive ()
  {
    // The pivot is the centre of the first part of the unit's composite frame, the frame at index
    // 1 of its sequence.
    byte model = (byte)LevelMap.objects[activeIndex].charType;
    short compFrame = SpriteAnimation.sequenceFrames[model][LevelMap.objects[activeIndex].anim.sequence][1];
    int cx = (SpriteAnimation.widths[model][SpriteAnimation.partSpriteIds[model][compFrame][0]] & 0xff) >> 1;
    int cy = (SpriteAnimation.heights[model][SpriteAnimation.partSpriteIds[model][compFrame][0]] & 0xff) >> 1;
    int x = LevelMap.objects[activeIndex].anim.x
            + -(SpriteAnimation.offsetX[model][compFrame] & 0xff)
            + (SpriteAnimation.partDx[model][compFrame][0] & 0xff) + cx;
    int y = LevelMap.objects[activeIndex].anim.y
            + -(SpriteAnimation.offsetY[model][compFrame] & 0xff)
            + (SpriteAnimation.partDy[model][compFrame][0] & 0xff) + cy;
    // Facing offset plus the direction to the pointer, wrapped into range by adding 8 when
    // negative, e.g. -2 + 1 = -1 becomes 7; the sequence is turnSpeeds[animIndex] plus this value,
    // keeping the current frame.
    int rotOffset;
    if ((rotOffset = GameObject.angleOffsets[LevelMap.objects[activeIndex].animIndex]
                     + GameObject.directionTo(pointerUnit.anim.x - x, pointerUnit.anim.y - y)) < 0)
    {
      rotOffset += 8;
    }
    LevelMap.objects[activeIndex].anim.setSequence(
      GameObject.turnSpeeds[LevelMap.objects[activeIndex].animIndex] + rotOffset,
      LevelMap.objects[activeIndex].anim.frameIndex);
  }

  /**
   * Selects the next present unit among indices 0, 1, 2, wrapping from 2 to 0; at least one must
   * be present or the loop never ends. The old selection is kept for the HUD and a pending build
   * is cancelled.
   */
  public static void selectNextUnit ()
  {
    prevSelected = activeIndex;
    do
    {
      if (activeIndex == 2)
      {
        activeIndex = 0;
      }
      else
      {
        activeIndex++;
      }
    }
    while (LevelMap.objects[activeIndex] == null);
    redrawHud = true;
    redrawTarget = true;
    GameObject.pendingBuild = false;
  }

  /**
   * Places the pointer 16 pixels ahead of the newly active unit (except type 3), shows kind-2
   * type-3 objects only while a type-2 unit is active, resets the pointer sequence (4 for type 3)
   * and glides the camera to the pointer.
   */
  public static void centerOnActive ()
  {
    if (LevelMap.objects[activeIndex].kind != 3)
    {
      pointerUnit.setPosition(
        LevelMap.objects[activeIndex].anim.x + (directions[LevelMap.objects[activeIndex].direction][0] << 4),
        LevelMap.objects[activeIndex].anim.y + (directions[LevelMap.objects[activeIndex].direction][1] << 4));
    }
    if (LevelMap.objects[activeIndex].kind == 2)
    {
      for (int i = 0; i < actorCount; i++)
      {
        if (LevelMap.objects[i] != null && LevelMap.objects[i].type == 2 && LevelMap.objects[i].kind == 3)
        {
          LevelMap.objects[i].anim.hidden = false;
        }
      }
    }
    else
    {
      for (int i = 0; i < actorCount; i++)
      {
        if (LevelMap.objects[i] != null && LevelMap.objects[i].type == 2 && LevelMap.objects[i].kind == 3)
        {
          LevelMap.objects[i].anim.hidden = true;
        }
      }
    }
    if (LevelMap.objects[activeIndex].kind != 3)
    {
      pointerUnit.anim.setSequence(0, 0);
    }
    else
    {
      pointerUnit.anim.setSequence(4, 0);
    }
    startCameraPath(pointerUnit.anim.x, pointerUnit.anim.y);
  }

  /**
   * Per-frame control of the active unit: pending orders run first, once the unit's state is back
   * to 0, then the pointer's action is refreshed and movement, fire and unit switching are
   * handled.
   */
  private void handleInput ()
  {
    // Sequence 7 targets a damaged own unit under the pointer, preferring the one with the larger
    // anim.y, which is drawn in front.
    if (pointerUnit.anim.sequence == 7)
    {
      boolean found = false;
      for (int i = 0; i < 3; i++)
      {
        if (LevelMap.objects[i] != null
            && LevelMap.objects[i].health < LevelMap.objects[i].maxHealth
            && LevelMap.objects[i].isUnderCursor())
        {
          if (!found)
          {
            found = true;
            LevelMap.objects[activeIndex].bestIndex = i;
          }
          else if (LevelMap.objects[i].anim.y
                   > LevelMap.objects[LevelMap.objects[activeIndex].bestIndex].anim.y)
          {
            LevelMap.objects[activeIndex].bestIndex = i;
          }
        }
      }
      redrawTarget = true;
    }
    else if (playerCount == 3 && !GameObject.pendingBomb
             && LevelMap.objects[2] != null && LevelMap.objects[2].bestIndex >= 0)
    {
      // Otherwise a leftover target of unit 2 is cleared unless a bomb order waits.
      LevelMap.objects[2].bestIndex = -1;
      redrawTarget = true;
    }
    // While edge scrolling, fire does nothing.
    if (edgeScroll && (keysDown & (1 << 0 | 1 << 12)) != 0)
    {
      return;
    }
    // Leaving the burst sequence cancels a running burst.
    if (pointerUnit.anim.sequence != 6 && GameObject.chargeTime > 0)
    {
      GameObject.chargeTime = -1;
      GameObject.pendingAttack = false;
    }
    // A fire press drops pending orders whose pointer sequence no longer matches.
    if ((keysDown & (1 << 0 | 1 << 12)) != 0)
    {
      if (GameObject.pendingBuild && pointerUnit.anim.sequence != 8)
      {
        GameObject.pendingBuild = false;
      }
      if (GameObject.pendingBomb && pointerUnit.anim.sequence != 7)
      {
        GameObject.pendingBomb = false;
      }
      if (GameObject.pendingDrop && pointerUnit.anim.sequence != 2)
      {
        GameObject.pendingDrop = false;
      }
    }
    // Pending build, once the unit is idle: a looping rally target animation steps back one
    // sequence and stops looping.
    if (GameObject.pendingBuild && LevelMap.objects[activeIndex].state == 0)
    {
      GameObject.pendingBuild = false;
      if (LevelMap.objects[activeIndex].health > 0
          && LevelMap.objects[GameObject.focusIndex] != null
          && LevelMap.objects[GameObject.focusIndex].anim.looping)
      {
        LevelMap.objects[GameObject.focusIndex].anim.setSequence(
          LevelMap.objects[GameObject.focusIndex].anim.sequence - 1, 0);
        LevelMap.objects[GameObject.focusIndex].anim.looping = false;
      }
    }
    // A pending bomb fires once unit 2 is idle; it waits while slot 2 is empty.
    if (GameObject.pendingBomb && LevelMap.objects[2] != null && LevelMap.objects[2].state == 0)
    {
      GameObject.reinforcing = true;
      GameObject.pendingBomb = false;
    }
    // Pending drop: the unit turns towards the follow target with sequence 68 plus the direction,
    // plus 8 for type 1 or 16 for type 2, played once.
    if (GameObject.pendingDrop && LevelMap.objects[activeIndex].state == 0)
    {
      if (LevelMap.objects[GameObject.followTarget] != null)
      {
        GameObject.attackOrder = true;
        LevelMap.objects[activeIndex].anim.setSequence(
          68 + GameObject.directionTo(
            LevelMap.objects[GameObject.followTarget].anim.x - LevelMap.objects[activeIndex].anim.x,
            LevelMap.objects[GameObject.followTarget].anim.y - LevelMap.objects[activeIndex].anim.y),
          0);
        if (LevelMap.objects[activeIndex].kind == 1)
        {
          LevelMap.objects[activeIndex].anim.sequence += 8;
        }
        else if (LevelMap.objects[activeIndex].kind == 2)
        {
          LevelMap.objects[activeIndex].anim.sequence += 16;
        }
        LevelMap.objects[activeIndex].anim.looping = false;
        GameObject.deathDelay = 10;
      }
      GameObject.pendingDrop = false;
    }
    // Pending burst: starts a 16-frame burst with sequence 64 plus 0 (up), 1 (right), 2 (down) or
    // 3 (left) from burstX/burstY.
    if (GameObject.pendingAttack && GameObject.chargeTime < 0 && LevelMap.objects[activeIndex].state == 0)
    {
      GameObject.chargeTime = 16;
      int dirIdx = 0;
      if (burstX > 0)
      {
        dirIdx = 1;
      }
      else if (burstY > 0)
      {
        dirIdx = 2;
      }
      else if (burstX < 0)
      {
        dirIdx = 3;
      }
      if (LevelMap.objects[activeIndex].anim.sequence != 64 + dirIdx)
      {
        LevelMap.objects[activeIndex].anim.setSequence(64 + dirIdx, 0);
      }
    }
    // Pointer handling is for units other than type 3 and pauses during a camera glide.
    if (LevelMap.objects[activeIndex] != null && LevelMap.objects[activeIndex].kind != 3)
    {
      pointerUnit.state = 0;
      if (pathActive)
      {
        return;
      }
      prevAction = pointerUnit.anim.sequence;
      // With accel at 1 (key released) and the pointer moved, a new route is searched; otherwise
      // the last route result is kept.
      if (accel == 1 && moveRequested)
      {
        updateCursorAction(false);
      }
      else
      {
        updateCursorAction(true);
      }
      // After a shot ends, fire presses are swallowed for 10 frames and any other key cancels the
      // wait.
      if (dwellTimer >= 0)
      {
        dwellTimer--;
        if ((keysDown & (1 << 0 | 1 << 12)) != 0)
        {
          clearKeys();
        }
        else if (keysDown != 0)
        {
          dwellTimer = -1;
        }
      }
      if ((prevAction == 3 || prevAction == 4) && pointerUnit.anim.sequence == 0)
      {
        dwellTimer = 10;
      }
      // An action change repaints the HUD; slow movement out of a firing sequence back to move
      // also drops the held key.
      if (prevAction != pointerUnit.anim.sequence)
      {
        redrawHud = true;
        if (accel <= 1
            && (prevAction == 4 || prevAction == 3 || prevAction == 5 || prevAction == 2 || prevAction == 6)
            && pointerUnit.anim.sequence == 0)
        {
          clearKeys();
        }
      }
      moveRequested = false;
      // Direction keys move the pointer with acceleration, fire acts on the pointer's sequence,
      // key 0 switches units.
      keys:
      {
        if ((keysDown & (1 << 4 | 1 << 13)) != 0)
        {
          accelerate();
          moveCursor(1, 0);
        }
        else if ((keysDown & (1 << 3 | 1 << 11)) != 0)
        {
          accelerate();
          moveCursor(-1, 0);
        }
        else if ((keysDown & (1 << 1 | 1 << 9)) != 0)
        {
          accelerate();
          moveCursor(0, -1);
        }
        else if ((keysDown & (1 << 15 | 1 << 2)) != 0)
        {
          accelerate();
          moveCursor(0, 1);
        }
        else if ((keysDown & (1 << 0 | 1 << 12)) != 0)
        {
          redrawHud = true;
          switch (pointerUnit.anim.sequence)
          {
            case 0:
              // Move (0): accepted only when the pointer moved since the last accepted move and
              // the unit can reach a point 2 pixels back from the pointer along its facing; then
              // the spot is remembered.
              if (lastTargetX == pointerUnit.anim.x && lastTargetY == pointerUnit.anim.y
                  || !LevelMap.objects[activeIndex].canMoveTo(
                       pointerUnit.anim.x - (directions[LevelMap.objects[activeIndex].direction][0] << 1),
                       pointerUnit.anim.y - (directions[LevelMap.objects[activeIndex].direction][1] << 1)))
              {
                break keys;
              }
              lastTargetX = pointerUnit.anim.x;
              lastTargetY = pointerUnit.anim.y;
              break keys;
            case 2:
              // Drop (2): only after the follow timer has run out, with a follow target present
              // and the pointer reachable.
              if (GameObject.deathDelay < 1
                  && GameObject.followTarget >= 0
                  && LevelMap.objects[GameObject.followTarget] != null
                  && LevelMap.objects[activeIndex] != null
                  && LevelMap.objects[activeIndex].canMoveTo(pointerUnit.getCenter(true), pointerUnit.getCenter(false)))
              {
                GameObject.pendingDrop = true;
              }
              break keys;
            case 3:
              // Sequence 3: uses one baseLimitB, faces the pointer, starts action 2, plays track 5
              // and sets a 3-frame cooldown, a moving unit forgetting its last move spot. This
              // case leaves only the switch, so the bomb check below runs as well.
              if (LevelMap.objects[activeIndex].timer == 0 && GameObject.baseLimitB > 0)
              {
                LevelMap.objects[activeIndex].direction =
                  GameObject.directionTo(pointerUnit.anim.x - LevelMap.objects[activeIndex].anim.x,
                                         pointerUnit.anim.y - LevelMap.objects[activeIndex].anim.y);
                if (LevelMap.objects[activeIndex].state == 1)
                {
                  lastTargetX = 0;
                  lastTargetY = 0;
                }
                LevelMap.objects[activeIndex].setState((byte)2);
                GameObject.baseLimitB--;
                GameObject.armed = true;
                playTrack(5, true);
                LevelMap.objects[activeIndex].timer = 3;
                setSelection(activeIndex, 0, 0, 0);
              }
              break;
            case 4:
              // Sequence 4: the same with baseCountB and a 16-frame cooldown.
              if (LevelMap.objects[activeIndex].timer == 0 && GameObject.baseCountB > 0)
              {
                LevelMap.objects[activeIndex].direction =
                  GameObject.directionTo(pointerUnit.anim.x - LevelMap.objects[activeIndex].anim.x,
                                         pointerUnit.anim.y - LevelMap.objects[activeIndex].anim.y);
                if (LevelMap.objects[activeIndex].state == 1)
                {
                  lastTargetX = 0;
                  lastTargetY = 0;
                }
                LevelMap.objects[activeIndex].setState((byte)2);
                GameObject.baseCountB--;
                GameObject.scanning = true;
                playTrack(5, true);
                LevelMap.objects[activeIndex].timer = 16;
                setSelection(activeIndex, 0, 0, 0);
              }
              break keys;
            case 5:
              // Sequence 5: a strike point, allowed while none is pending (alarmLevel -10);
              // alarmLevel 60 and the ordered point are handed to GameObject.
              if (GameObject.alarmLevel == -10 && GameObject.baseCountD > 0)
              {
                GameObject.baseCountD--;
                LevelMap.objects[activeIndex].direction =
                  GameObject.directionTo(pointerUnit.anim.x - LevelMap.objects[activeIndex].anim.x,
                                         pointerUnit.anim.y - LevelMap.objects[activeIndex].anim.y);
                GameObject.alarmLevel = 60;
                LevelMap.objects[activeIndex].setState((byte)0);
                GameObject.focusX = pointerUnit.anim.x;
                GameObject.focusY = pointerUnit.anim.y;
                setSelection(activeIndex, 0, 0, 0);
              }
              break keys;
            case 6:
              // Sequence 6: the burst direction is the dominant axis of the pointer offset, and
              // the burst is queued when the unit can reach the pointer minus that step.
              if (GameObject.chargeTime < 0)
              {
                burstX = pointerUnit.anim.x - LevelMap.objects[activeIndex].anim.x;
                burstY = pointerUnit.anim.y - LevelMap.objects[activeIndex].anim.y;
                if (Math.abs(burstX) > Math.abs(burstY))
                {
                  burstY = 0;
                  if (burstX > 0)
                  {
                    burstX = 6;
                  }
                  else
                  {
                    burstX = -6;
                  }
                }
                else
                {
                  burstX = 0;
                  if (burstY > 0)
                  {
                    burstY = 3;
                  }
                  else
                  {
                    burstY = -3;
                  }
                }
                if (LevelMap.objects[activeIndex].canMoveTo(pointerUnit.getCenter(true) - burstX,
                                                            pointerUnit.getCenter(false) - burstY))
                {
                  GameObject.pendingAttack = true;
                }
              }
              break keys;
            // Sequence 7 leaves the switch for the bomb check.
            case 7:
              break;
            case 8:
              // Sequence 8: a build order needs a new spot the unit can reach; the rally target is
              // cleared.
              if (lastTargetX == pointerUnit.anim.x && lastTargetY == pointerUnit.anim.y
                  || !LevelMap.objects[activeIndex].canMoveTo(
                       pointerUnit.getCenter(true) - (directions[LevelMap.objects[activeIndex].direction][0] << 1),
                       pointerUnit.getCenter(false) - (directions[LevelMap.objects[activeIndex].direction][1] << 1)))
              {
                break keys;
              }
              GameObject.pendingBuild = true;
              GameObject.focusIndex = -1;
              break keys;
            default:
              break keys;
          }
          // Reached from sequences 3 and 7: queue a bomb when supplies remain and the pointer is
          // on the unit or reachable.
          if (LevelMap.objects[activeIndex] != null
              && LevelMap.objects[activeIndex].timer == 0
              && GameObject.charges > 0
              && (LevelMap.objects[activeIndex].isUnderCursor()
                  || LevelMap.objects[activeIndex].canMoveTo(pointerUnit.getCenter(true), pointerUnit.getCenter(false))))
          {
            GameObject.pendingBomb = true;
          }
          clearKeys();
        }
        else if ((keysDown & (1 << 7)) != 0)
        {
          // Key 0 is consumed at once; it switches to the next unit unless a type-1 unit is edge
          // scrolling, then re-centres on the active unit.
          keysDown = 0;
          if (LevelMap.objects[activeIndex].kind != 1 || !edgeScroll)
          {
            selectNextUnit();
          }
          centerOnActive();
        }
      }
      // The pointer animation advances once per frame.
      pointerUnit.anim.advance();
    }
  }

  /**
   * Writes the one-frame selection notice; a positive x is taken as given, otherwise the object's
   * own position is used.
   */
  private static void setSelection (int index, int kind, int x, int y)
  {
    selectionSlots[0] = index;
    selectionSlots[1] = kind;
    if (x > 0)
    {
      selectionSlots[2] = x;
      selectionSlots[3] = y;
      return;
    }
    selectionSlots[2] = LevelMap.objects[index].anim.x;
    selectionSlots[3] = LevelMap.objects[index].anim.y;
  }

  // prepares a Bresenham line from the camera to the given point
  private static void startCameraPath (int x, int y)
  {
    // Turns the point into a camera position centred on it and clamps it to the scroll range.
    x -= 104;
    if (x < 0)
    {
      x = 0;
    }
    if (x > LevelMap.maxScrollX)
    {
      x = LevelMap.maxScrollX;
    }
    y -= 87;
    if (y <= 0)
    {
      y = 0;
    }
    else if (y >= LevelMap.maxScrollY)
    {
      y = LevelMap.maxScrollY;
    }
    pathTargetX = x;
    pathTargetY = y;
    pathDy = pathTargetY - cameraY;
    pathDx = pathTargetX - cameraX;
    if (pathDy < 0)
    {
      pathDy = -pathDy;
      pathStepY = -1;
    }
    else
    {
      pathStepY = 1;
    }
    if (pathDx < 0)
    {
      pathDx = -pathDx;
      pathStepX = -1;
    }
    else
    {
      pathStepX = 1;
    }
    // Already there: no glide.
    if (pathDx == 0 && pathDy == 0)
    {
      pathActive = false;
      return;
    }
    // Doubled deltas keep the error term whole: from (0, 0) to (100, 40) pathDx is 200, pathDy 80
    // and the start error 80 - 100 = -20.
    pathDy <<= 1;
    pathDx <<= 1;
    if (pathDx > pathDy)
    {
      pathError = pathDy - (pathDx >> 1);
    }
    else
    {
      pathError = pathDx - (pathDy >> 1);
    }
    pathActive = true;
  }

  /**
   * Little-endian readers for resource data; readShort returns a signed short, so values from
   * 32768 up come back negative.
   */
  public static short readUnsignedByte (byte[] arr, int offset)
  {
    return (short)(arr[offset] & 0xff);
  }

  public static short readShort (byte[] arr, int offset)
  {
    return (short)((arr[offset] & 0xff) + ((arr[offset + 1] & 0xff) << 8));
  }

  private static int readInt (byte[] arr, int offset)
  {
    return arr[offset] & 0xff
           | (arr[offset + 1] & 0xff) << 8
           | (arr[offset + 2] & 0xff) << 16
           | (arr[offset + 3] & 0xff) << 24;
  }

  // splits the music resource into one stream per track
  public static void loadMusic ()
  {
    // Layout: a 16-bit count n, then n 32-bit offsets relative to the end of that header, then the
    // track data; n offsets delimit n - 1 tracks, e.g. offsets 0, 100, 250 give tracks of 100 and
    // 150 bytes starting at byte 14.
    byte[] streamData = loadResource("/m");
    int offset = 0;
    short offsetCount = readShort(streamData, 0);
    offset += 2;
    offsets = new int[offsetCount];
    for (int i = 0; i < offsetCount; i++)
    {
      offsets[i] = readInt(streamData, offset);
      offset += 4;
    }
    streamCount = offsetCount - 1;
    streams = new ByteArrayInputStream[streamCount];
    streamsReady = true;
    for (int i = 0; i < streamCount; i++)
    {
      try
      {
        byte[] temp = new byte[offsets[i + 1] - offsets[i]];
        System.arraycopy(streamData, offsets[i] + offset, temp, 0, temp.length);
        streams[i] = new ByteArrayInputStream(temp);
      }
      catch (Exception e)
      {
        // A broken track appends "6" to MidiPlayer.errorLog and clears streamsReady, while the
        // other tracks are still split.
        MidiPlayer.errorLog = new StringBuffer().append(MidiPlayer.errorLog).append("6").toString();
        streamsReady = false;
      }
    }
    offsets = null;
  }

  /**
   * Asks MidiPlayer to play a track and remembers its index in requestedTrack.
   */
  public static void playTrack (int index, boolean loop)
  {
    MidiPlayer.requestTrack(true, index, loop);
    requestedTrack = index;
  }

  private static void releaseMusic ()
  {
    MidiPlayer.requestRelease(true);
  }

  // record layout: flags, name, total score, then the high score table
  private static void persist (boolean write)
  {
    RecordStore rs = null;
    try
    {
      // The store is created if missing, and its first record holds everything.
      RecordEnumeration re = (rs = RecordStore.openRecordStore("BHD", true))
                             .enumerateRecords(null, null, false);
      if (write)
      {
        // Each score needs a length byte for its name and for its value plus a flag byte, three
        // bytes on top of the two strings.
        int length = 0;
        for (byte i = 0; i < scoreCount; i++)
        {
          length = length + scoreNames[i].length() + scoreValues[i].length();
          length++;
          length += 2;
        }
        String text = new StringBuffer().append("").append(totalScore).toString();
        // Seven header bytes (sound, hints, language, saved stage, unlocked stages, stars, name
        // length), the name, a length byte and the total as decimal text, then the score count and
        // the entries.
        byte[] data = new byte[7 + playerName.length() + 1 + text.length() + 1 + length];
        data[0] = soundOn ? (byte)1 : (byte)0;
        data[1] = hintsOn ? (byte)1 : (byte)0;
        data[2] = langIndex;
        data[3] = savedStage;
        data[4] = unlockedStages;
        data[5] = starCount;
        data[6] = (byte)playerName.length();
        System.arraycopy(playerName.getBytes(), 0, data, 7, data[6]);
        int p = 7 + data[6];
        data[p] = (byte)text.length();
        p++;
        System.arraycopy(text.getBytes(), 0, data, p, data[p - 1]);
        p = p + data[p - 1];
        data[p++] = scoreCount;
        for (byte i = 0; i < scoreCount; i++)
        {
          data[p] = (byte)scoreNames[i].length();
          p++;
          System.arraycopy(scoreNames[i].getBytes(), 0, data, p, data[p - 1]);
          p = p + data[p - 1];
          data[p] = (byte)scoreValues[i].length();
          p++;
          System.arraycopy(scoreValues[i].getBytes(), 0, data, p, data[p - 1]);
          p = p + data[p - 1];
          data[p++] = scoreFlags[i];
        }
        // Overwrites the existing record or adds the first one.
        if (re.hasNextElement())
        {
          rs.setRecord(re.nextRecordId(), data, 0, data.length);
        }
        else
        {
          rs.addRecord(data, 0, data.length);
        }
      }
      else if (re.hasNextElement())
      {
        byte[] data = rs.getRecord(re.nextRecordId());
        // Reading mirrors the write; stageIndex starts at the saved stage.
        soundOn = data[0] != 0;
        defaultSoundCursor = (byte)(soundOn ? 0 : 1);
        hintsOn = data[1] != 0;
        langIndex = data[2];
        savedStage = stageIndex = data[3];
        unlockedStages = data[4];
        starCount = data[5];
        playerName = new String(data, 7, data[6]);
        // p = 7 + name length, the position of the total's length byte.
        int p = 6 + (data[6] + 1);
        totalScore = Short.parseShort(new String(data, p + 1, data[p]));
        p = p + (data[p] + 1);
        scoreCount = data[p++];
        int len = data.length;
        int i = 0;
        // Score entries are read until the record ends.
        while (p < len)
        {
          scoreNames[i] = new String(data, p + 1, data[p]);
          p = p + (data[p] + 1);
          scoreValues[i] = new String(data, p + 1, data[p]);
          p = p + (data[p] + 1);
          scoreFlags[i] = data[p++];
          i++;
        }
      }
      else
      {
        // No record yet: this is the first run.
        firstRun = true;
      }
      re.destroy();
    }
    catch (Exception e)
    {
    }
    // The store is closed even when reading or writing failed; errors are swallowed and leave the
    // current values.
    try
    {
      if (rs != null)
      {
        rs.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
  }

  // texts.bin holds 152 length-prefixed texts per language
  private static void loadTexts (boolean allLanguages)
  {
    int p = 0;
    try
    {
      byte[] data;
      // A 16-bit total count comes first; count / 152 gives the number of languages, each block
      // holding 152 entries of a 16-bit length and that many bytes.
      short textCount = readShort(data = loadResource("/texts.bin"), 0);
      p += 2;
      textLangCount = (byte)(textCount / 152);
      textBytes = new byte[152][];
      int start = 0;
      int end = 152;
      if (allLanguages)
      {
        textTable = new byte[textLangCount][4][];
      }
      for (int lang = 0; lang < textLangCount; lang++)
      {
        int textId = 0;
        for (int j = start; j < end; j++)
        {
          short size = readShort(data, p);
          p += 2;
          // Texts of the chosen language go to textBytes; with allLanguages, texts 2, 3, 0 and 63
          // of every language fill textTable slots 0-3, used for the language screen's title,
          // entry label and left and right soft keys.
          if (lang == langIndex)
          {
            textBytes[textId] = new byte[size];
            System.arraycopy(data, p, textBytes[textId], 0, size);
          }
          if (allLanguages)
          {
            switch (textId)
            {
              case 0:
                textTable[lang][2] = new byte[size];
                System.arraycopy(data, p, textTable[lang][2], 0, size);
                break;
              case 2:
                textTable[lang][0] = new byte[size];
                System.arraycopy(data, p, textTable[lang][0], 0, size);
                break;
              case 3:
                textTable[lang][1] = new byte[size];
                System.arraycopy(data, p, textTable[lang][1], 0, size);
                break;
              case 63:
                textTable[lang][3] = new byte[size];
                System.arraycopy(data, p, textTable[lang][3], 0, size);
                break;
              default:
                break;
            }
          }
          textId++;
          p += size;
        }
        start += 152;
        end += 152;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Text by id in the current language; ids run 0..151.
   */
  private static String text (int textId)
  {
    return bytesToString(textBytes[textId]);
  }

  /**
   * Each byte becomes the character with the same code 0..255, the range charIndex covers.
   */
  private static String bytesToString (byte[] bytes)
  {
    char[] ch = new char[bytes.length];
    for (int i = 0; i < bytes.length; i++)
    {
      ch[i] = (char)readUnsignedByte(bytes, i);
    }
    return String.valueOf(ch);
  }

  /**
   * Banks play time while in play and shows the backdrop; when interrupted during loading or the
   * end wipe it opens screen 20 and flags which state to restore when that screen is left.
   */
  private void pauseGame ()
  {
    if (screenState == 2)
    {
      playTimeMs += System.currentTimeMillis() - playStartMs;
    }
    loadBackdrop();
    showBackdrop = true;
    pendingRetry = false;
    pendingGameOver = false;
    if (screenState == 4)
    {
      screenState = 3;
      openScreen((byte)20);
      pendingGameOver = true;
    }
    if (screenState == 6)
    {
      openScreen((byte)20);
      screenState = 3;
      pendingRetry = true;
    }
  }

  /**
   * Reads /a.bin and its table: a 16-bit count followed by one 32-bit offset per entry.
   */
  private static void loadAnimIndex ()
  {
    resourceData = loadResource("/a.bin");
    int offset = 0;
    bankCount = readShort(resourceData, 0);
    offset += 2;
    levelTable = new int[bankCount];
    for (int i = 0; i < bankCount; i++)
    {
      levelTable[i] = readInt(resourceData, offset);
      offset += 4;
    }
  }

  private static void releaseAnimIndex ()
  {
    resourceData = null;
    levelTable = null;
  }

  /**
   * hudUnit needs the animation index only while it is built, so the index is loaded and released
   * around it.
   */
  private static void createHudUnit ()
  {
    loadAnimIndex();
    hudUnit = new GameObject(9, 0, 19, 7, (byte)37, 30, 30);
    releaseAnimIndex();
  }

  /**
   * menu.bin: a count byte, then per menu its kind, a 16-bit label and two 16-bit soft key text
   * ids, back target, initial cursor and entry count, then per entry a 16-bit text id, flags,
   * target screen and action byte.
   */
  private static void loadMenus ()
  {
    byte[] data = loadResource("/menu.bin");
    int pos = 0;
    pos++;
    byte n;
    menuKind       = new byte[n = data[0]];
    menuLabelIds   = new short[n];
    menuNext       = new byte[n];
    menuSoftKeyIds = new short[n][2];
    menuCursors    = new byte[n];
    menuFlags      = new byte[n][];
    menuItemIds    = new short[n][];
    menuActions    = new byte[n][];
    menuTargets    = new byte[n][];
    for (byte i = 0; i < n; i++)
    {
      menuKind[i] = data[pos++];
      menuLabelIds[i] = readShort(data, pos);
      pos += 2;
      menuSoftKeyIds[i][0] = readShort(data, pos);
      pos += 2;
      menuSoftKeyIds[i][1] = readShort(data, pos);
      pos += 2;
      menuNext[i] = data[pos++];
      menuCursors[i] = data[pos++];
      byte k = data[pos++];
      menuFlags[i]   = new byte[k];
      menuItemIds[i] = new short[k];
      menuActions[i] = new byte[k];
      menuTargets[i] = new byte[k];
      for (byte j = 0; j < k; j++)
      {
        menuItemIds[i][j] = readShort(data, pos);
        pos += 2;
        menuFlags[i][j] = data[pos++];
        menuTargets[i][j] = data[pos++];
        menuActions[i][j] = data[pos++];
      }
    }
    // the language menu gets one entry per language
    menuItemIds[0] = new short[textLangCount];
    menuFlags[0]   = new byte[textLangCount];
    menuTargets[0] = new byte[textLangCount];
    menuActions[0] = new byte[textLangCount];
    for (byte i = 0; i < textLangCount; i++)
    {
      // Every language entry is visible, opens screen 1 and runs action 2, which adopts the cursor
      // as language; the label comes from textTable instead of text 3.
      menuItemIds[0][i] = 3;
      menuFlags[0][i] = 1;
      menuTargets[0][i] = 1;
      menuActions[0][i] = 2;
    }
  }

  /**
   * Draws one menu frame by its kind (0 list, 1 and 4 text, 2 info, 3 name entry, 5 high scores, 6
   * results), with the soft keys drawn on top every frame. Menus 8, 18 and 14 set needRedraw and
   * menus 2, 3, 17 and 15 clear it.
   */
  private static void drawMenu (Graphics g, byte menuId)
  {
    if (menuId != 8 && menuId != 18 && menuId != 14)
    {
      if (menuId == 2 || menuId == 3 || menuId == 17 || menuId == 15)
      {
        needRedraw = false;
      }
    }
    else
    {
      needRedraw = true;
    }
    if (menuKind[menuId] == 0)
    {
      drawListMenu(g, menuId);
    }
    else if (menuKind[menuId] == 1)
    {
      drawTextScreen(g, menuId);
    }
    else if (menuKind[menuId] == 2)
    {
      drawInfoScreen(g, menuId);
    }
    else if (menuKind[menuId] == 3)
    {
      drawNameEntry(g, menuId);
    }
    else if (menuKind[menuId] == 5)
    {
      drawHighScores(g, menuId);
    }
    else if (menuKind[menuId] == 4)
    {
      drawTextScreen(g, menuId);
    }
    else if (menuKind[menuId] == 6)
    {
      drawResults(g, menuId);
    }
    drawSoftKeys(g, menuId);
  }

  /**
   * Runs a menu entry's action, then clears the keys so the press does not reach the next screen:
   * 1 quit, 2 language, 3 sound, 4 music, 5 new campaign, 6 continue, 7 unload, 8 reload the stage
   * keeping parsed data, 11 load it fully, 9 pick a stage, 10 resume play, 12 name entry, 13 leave
   * a stage, 14 end the stage.
   */
  private static void doMenuAction (int action)
  {
    switch (action)
    {
      case 1:
        persist(true);
        stopRequested = true;
        break;
      case 2:
        // A language switch reloads only the current language's texts and saves.
        if (langIndex != menuCursors[0])
        {
          langIndex = menuCursors[0];
          loadTexts(false);
          persist(true);
        }
        break;
      case 3:
        toggleSound();
        // Menu music starts only outside a stage.
        if (soundOn && !needRedraw)
        {
          playTrack(0, true);
          break;
        }
        releaseMusic();
        break;
      case 4:
        hintsOn = !hintsOn;
        persist(true);
        break;
      case 5:
        // Starting a new campaign over one with points enters the old run into the high scores
        // first.
        if (totalScore != 0 && savedStage != -1)
        {
          addHighScore(playerName);
          persist(true);
        }
        storeName();
        hasSave = true;
        totalScore = 0;
        starCount = 0;
        stageIndex = 0;
        savedStage = 0;
        break;
      case 6:
        stageIndex = savedStage;
        hasSave = true;
        break;
      case 7:
        stage = 0;
        screenState = 5;
        break;
      case 8:
      // The backdrop stays hidden while loading and play time restarts.
      case 11:
        stage = 0;
        skipIntro = action == 8;
        screenState = 4;
        showBackdrop = false;
        playTimeMs = 0L;
        break;
      case 9:
        hasSave = false;
        stageIndex = menuCursors[3];
        break;
      case 10:
        redrawMenu = true;
        redrawHud = true;
        GameObject.lastColor = 0;
        if (dirtyFlags != null)
        {
          dirtyFlags[2] = dirtyFlags[1] = dirtyFlags[0] = true;
        }
        screenState = 2;
        needRedraw = true;
        playStartMs = System.currentTimeMillis();
        messageShown = false;
        releaseBackdrop();
        break;
      case 12:
        resetNameEntry();
        break;
      case 13:
        playTrack(0, true);
        unloadLevel(false);
        break;
      case 14:
        // Ends the stage as key 0 does: play resumes and the stage end books the score and starts
        // the wipe.
        gameMode = 8;
        stepTimer = 2;
        doMenuAction(10);
        break;
      default:
        break;
    }
    clearKeys();
  }

  /**
   * Switches the menu and applies per-screen setup: the back target, which entries are visible,
   * soft keys and music. Screen 20 is a resume screen: entering it stores the screen to return to,
   * and the screen opened from it inherits that return target.
   */
  private static void openScreen (byte option)
  {
    prevScreen = screenRequest;
    screenRequest = option;
    // Entering screen 20 remembers the back target of the screen it covers, and a later check
    // stores the covered screen as screen 20's own back target.
    if (screenRequest == 20 && prevScreen != 20)
    {
      pendingScreen = menuNext[prevScreen];
    }
    if (screenRequest != 20 && prevScreen == 20)
    {
      screenChanged = true;
    }
    else
    {
      screenChanged = false;
    }
    // During the end wipe the resume screen leads back to the pause menu 8.
    if (option == 20 && screenState == 6)
    {
      pendingScreen = 8;
    }
    dirtyMenu = true;
    lineCount = 0;
    fullRedraw = true;
    if (option == 20 && prevScreen != 20)
    {
      menuNext[option] = prevScreen;
    }
    // Screen 5: entry 1 is hidden (16) when coming from the pause menu after stage 1, otherwise
    // shown with an on/off suffix (4).
    if (option == 5)
    {
      if (prevScreen == 8 && stageIndex > 1)
      {
        menuFlags[option][1] = 16;
        menuCursors[option] = 0;
      }
      else if (prevScreen == 2 || prevScreen == 8 && stageIndex <= 1)
      {
        menuFlags[option][1] = 4;
      }
    }
    // Stage menu: entries of unlocked stages are made visible.
    if (option == 3)
    {
      for (byte i = 0; i < unlockedStages; i++)
      {
        menuFlags[option][i] = 1;
      }
      if (prevScreen != 2)
      {
        playTrack(0, true);
      }
    }
    if (option == 0 && prevScreen == 5)
    {
      menuSoftKeyIds[option][1] = 1;
    }
    if ((option == 5 || option == 6) && (prevScreen == 2 || prevScreen == 8))
    {
      menuNext[option] = prevScreen;
    }
    if (option == 10 && (prevScreen == 14 || prevScreen == 8 || prevScreen == 17))
    {
      menuNext[option] = prevScreen;
    }
    if (option == 11 && (prevScreen == 2 || prevScreen == 8))
    {
      menuNext[option] = prevScreen;
    }
    // Main menu: the continue entry 1 is hidden without a saved campaign and preselected
    // otherwise; entry 0 leads to screen 19 or 16 depending on progress.
    if (option == 2)
    {
      if (savedStage == -1)
      {
        menuFlags[option][1] = 16;
        menuCursors[option] = 0;
      }
      else
      {
        menuFlags[option][1] = 1;
        menuCursors[option] = 1;
      }
      if (savedStage >= 1)
      {
        menuActions[option][0] = 12;
        menuTargets[option][0] = 19;
      }
      else
      {
        menuActions[option][0] = 12;
        menuTargets[option][0] = 16;
      }
      if (requestedTrack != 0)
      {
        playTrack(0, true);
      }
    }
    // Pause menu: entry 1 is only visible in campaign play while gameMode is 1.
    if (option == 8)
    {
      menuCursors[option] = 0;
      if (hasSave && gameMode == 1)
      {
        menuFlags[option][1] = 1;
      }
      else
      {
        menuFlags[option][1] = 16;
      }
    }
    // Language screen: cursor on the current language, and when it was opened from screen 5 its
    // entries return there.
    if (option == 0)
    {
      menuCursors[screenRequest] = langIndex;
      if (prevScreen == 5)
      {
        for (int i = 0; i < menuTargets[0].length; i++)
        {
          menuTargets[0][i] = 5;
        }
      }
    }
    // Briefing screen 17: no right soft key after screen 16, back leads to 10 after the results
    // screen or to the caller otherwise, and track 1 plays.
    if (option == 17)
    {
      if (prevScreen == 16)
      {
        menuSoftKeyIds[option][1] = -1;
      }
      else
      {
        menuSoftKeyIds[option][1] = 63;
      }
      if (prevScreen == 15)
      {
        menuNext[option] = 10;
      }
      else
      {
        menuNext[option] = prevScreen;
      }
      playTrack(1, true);
    }
    // Leaving screen 20 sends back to the screen stored when it was entered.
    if (screenChanged)
    {
      menuNext[option] = pendingScreen;
    }
    if (option == 15 && prevScreen != 20)
    {
      playTrack(2, true);
    }
    if (option == 14 && prevScreen != 10 && prevScreen != 20)
    {
      playTrack(3, true);
    }
  }

  /**
   * Left and right soft key labels at the bottom; the language screen takes them from the
   * highlighted language so they read in that language.
   */
  private static void drawSoftKeys (Graphics g, byte index)
  {
    short leftId = menuSoftKeyIds[index][0];
    short rightId = menuSoftKeyIds[index][1];
    if (index == 0)
    {
      drawText(g, bytesToString(textTable[menuCursors[index]][2]), 0, 208 - lineHeight, (byte)4, Graphics.LEFT, 208);
      if (rightId != -1)
      {
        drawText(g, bytesToString(textTable[menuCursors[index]][3]), 0, 208 - lineHeight, (byte)4, Graphics.RIGHT, 208);
      }
    }
    else
    {
      if (leftId != -1)
      {
        drawText(g, text(leftId), 0, 208 - lineHeight, (byte)4, Graphics.LEFT, 208);
      }
      if (rightId != -1)
      {
        drawText(g, text(rightId), 0, 208 - lineHeight, (byte)4, Graphics.RIGHT, 208);
      }
    }
  }

  // handles select and back on a menu; returns true when the screen changed
  private static boolean handleMenuKeys (byte menuId)
  {
    // Select runs the entry's action and then opens its target screen; the pause menu's first
    // entry counts as a change too.
    if (selectPressed() && menuSoftKeyIds[menuId][0] != -1)
    {
      doMenuAction(menuActions[menuId][menuCursors[menuId]]);
      dirtyMenu = true;
      if (menuTargets[menuId][menuCursors[menuId]] != -1)
      {
        openScreen(menuTargets[menuId][menuCursors[menuId]]);
        return true;
      }
      if (menuId == 8 && menuCursors[menuId] == 0)
      {
        return true;
      }
    }
    else if (backPressed() && menuSoftKeyIds[menuId][1] != -1 && menuNext[menuId] != -1)
    {
      // Back from resume screen 20: menu music may restart, and an interrupted loading or end wipe
      // resumes.
      if (menuId == 20 && (menuNext[menuId] != 8 && menuNext[menuId] != 1
                           && requestedTrack != 2 && requestedTrack != 3
                           || pendingGameOver || pendingRetry))
      {
        if (soundOn && !needRedraw && screenState == 3 && screenRequest != 1
            && (requestedTrack == 0 || requestedTrack == 1 || requestedTrack == 2))
        {
          playTrack(requestedTrack, true);
        }
        if (pendingGameOver)
        {
          screenState = 4;
          pendingGameOver = false;
        }
        if (pendingRetry)
        {
          screenState = 6;
          pendingRetry = false;
        }
      }
      openScreen(menuNext[menuId]);
      return true;
    }
    return false;
  }

  /**
   * Fire, key 5 and the left soft key count as select.
   */
  private static boolean selectPressed ()
  {
    if ((pressedKeys & (1 << 0 | 1 << 5 | 1 << 12)) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Only the right soft key goes back.
   */
  private static boolean backPressed ()
  {
    if ((pressedKeys & (1 << 6)) != 0)
    {
      return true;
    }
    return false;
  }

  // moves the menu cursor over entries that are not hidden (flag 16)
  private static void moveMenuCursor (byte menuIndex)
  {
    byte totalOptions = (byte)menuItemIds[menuIndex].length;
    if ((pressedKeys & (1 << 11 | 1 << 9 | 1 << 3 | 1 << 1)) != 0)
    {
      dirtyMenu = true;
      // Wrapping moves step over hidden entries, so at least one entry must be visible.
      if (wrapCursor)
      {
        do
        {
          menuCursors[menuIndex]--;
          if (menuCursors[menuIndex] == -1)
          {
            menuCursors[menuIndex] = (byte)(totalOptions - 1);
          }
        }
        while (menuFlags[menuIndex][menuCursors[menuIndex]] == 16);
        return;
      }
      // Without wrapping the cursor moves to the nearest visible entry above and stays when there
      // is none.
      byte candidate = menuCursors[menuIndex];
      while (--candidate > 0 && menuFlags[menuIndex][candidate] == 16)
      {
      }
      if (candidate > -1 && menuFlags[menuIndex][candidate] != 16)
      {
        menuCursors[menuIndex] = candidate;
      }
    }
    else if ((pressedKeys & (1 << 15 | 1 << 13 | 1 << 4 | 1 << 2)) != 0)
    {
      dirtyMenu = true;
      if (wrapCursor)
      {
        do
        {
          menuCursors[menuIndex]++;
          if (menuCursors[menuIndex] == totalOptions)
          {
            menuCursors[menuIndex] = 0;
          }
        }
        while (menuFlags[menuIndex][menuCursors[menuIndex]] == 16);
        return;
      }
      // Downwards the same, stopping at the last entry.
      byte candidate = menuCursors[menuIndex];
      while (++candidate < totalOptions - 1 && menuFlags[menuIndex][candidate] == 16)
      {
      }
      if (candidate < totalOptions && menuFlags[menuIndex][candidate] != 16)
      {
        menuCursors[menuIndex] = candidate;
      }
    }
  }

  /**
   * Draws the scroll arrows beside a scrolling list, loading their images on first use.
   */
  private static void drawListArrows (Graphics g)
  {
    loadImage(22);
    loadImage(21);
    g.drawImage(images[21], 87, 110, Graphics.HCENTER | Graphics.TOP);
    g.drawImage(images[22], 87, 190, Graphics.HCENTER | Graphics.BOTTOM);
  }

  /**
   * Handles keys, then repaints: with nothing changed only the selected row is redrawn so its
   * arrows animate, otherwise the whole list. Up to three visible entries are shown and the list
   * scrolls once more than three are visible.
   */
  private static void drawListMenu (Graphics g, byte index)
  {
    if (handleMenuKeys(index))
    {
      return;
    }
    moveMenuCursor(index);
    if (!dirtyMenu && !fullRedraw)
    {
      g.setClip(5, selectedRowY, 165, lineHeight);
      drawBackdrop(g);
      drawMenuItem(g, index, menuCursors[index], selectedRowY);
    }
    else
    {
      g.setClip(0, 0, 208, 208);
      drawBackdrop(g);
      focusFirst = 50;
      focusLast = -1;
      int hiddenCount = 0;
      boolean cursorIsLast = true;
      // Counts hidden entries, finds the first and last visible ones and whether the cursor is on
      // the last.
      for (int i = 0; i < menuItemIds[index].length; i++)
      {
        if ((menuFlags[index][i] & 0x10) == 16)
        {
          hiddenCount++;
        }
        else
        {
          if (i > menuCursors[index])
          {
            cursorIsLast = false;
          }
          if (i < focusFirst)
          {
            focusFirst = i;
          }
          if (i > focusLast)
          {
            focusLast = i;
          }
        }
      }
      int visibleCount = menuItemIds[index].length - hiddenCount;
      boolean scrolling = visibleCount > 3;
      int y = 110;
      byte first;
      if (scrolling)
      {
        // the list starts one entry above the cursor, two when the cursor is on the last entry
        first = menuCursors[index];
        if (!wrapCursor)
        {
          int stepsBack = 1;
          if (cursorIsLast)
          {
            stepsBack = 2;
          }
          do
          {
            if (--first >= 0 && menuFlags[index][first] != 16)
            {
              stepsBack--;
            }
          }
          while (first > 0 && stepsBack > 0);
          if (first <= -1 || menuFlags[index][first] == 16)
          {
            first = menuCursors[index];
          }
        }
        else
        {
          byte stepsBack = 1;
          do
          {
            if (--first == -1)
            {
              first = (byte)(menuItemIds[index].length - 1);
            }
            if (menuFlags[index][first] != 16)
            {
              stepsBack--;
            }
          }
          while (stepsBack > 0);
        }
        if (showHelp)
        {
          drawListArrows(g);
        }
      }
      else
      {
        first = 0;
      }
      // A title, when the menu has one, is drawn above the entries, prefixed with
      // MidiPlayer.errorLog.
      if (menuLabelIds[index] >= 0)
      {
        String str = text(menuLabelIds[index]);
        if (index == 0)
        {
          str = bytesToString(textTable[menuCursors[index]][0]);
        }
        drawText(g, new StringBuffer().append(MidiPlayer.errorLog).append(" ").append(str).toString(),
                 5, 110 + menuGapLarge, (byte)5, Graphics.HCENTER, 165);
        y = 110 + (menuGapLarge << 1) + imageHeights[5];
      }
      byte shown = 0;
      byte item = first;
      // Draws the next three visible entries from first, wrapping to entry 0 after the last.
      while (shown < 3 && shown < menuItemIds[index].length - hiddenCount)
      {
        if ((menuFlags[index][item] & 0x10) == 0)
        {
          drawMenuItem(g, index, item, y);
          y += (menuGapSmall << 1) + imageHeights[4];
          shown++;
        }
        if (item < menuItemIds[index].length - 1)
        {
          item++;
          continue;
        }
        item = 0;
      }
    }
    dirtyMenu = false;
    fullRedraw = false;
  }

  /**
   * Draws an entry centred in 165 pixels; on/off entries (flag 4, text 4 or 17) append text 5 or
   * 6, and the language menu shows each language's own name. The selected row gets two arrows
   * moving up to 3 pixels inward.
   */
  private static void drawMenuItem (Graphics g, byte menu, byte item, int y)
  {
    String str = text(menuItemIds[menu][item]);
    if (menuFlags[menu][item] == 4)
    {
      if (menuItemIds[menu][item] == 4)
      {
        str = new StringBuffer().append(str).append(" ").append(text(soundOn ? 5 : 6)).toString();
      }
      else if (menuItemIds[menu][item] == 17)
      {
        str = new StringBuffer().append(str).append(" ").append(text(hintsOn ? 5 : 6)).toString();
      }
    }
    if (menu == 0)
    {
      str = bytesToString(textTable[item][1]);
    }
    drawText(g, str, 5, y, (byte)4, Graphics.HCENTER, 165);
    if (item == menuCursors[menu])
    {
      selectedRowY = y;
      loadImage(22);
      loadImage(21);
      g.setClip(0, 0, 208, 208);
      g.drawImage(images[item == focusLast ? 22 : 21], 5 + (animPhase >> 1), y, Graphics.TOP | Graphics.LEFT);
      g.drawImage(images[item == focusFirst ? 21 : 22], 170 - (animPhase >> 1), y, Graphics.TOP | Graphics.RIGHT);
      animPhase = (animPhase + 1) % 8;
    }
  }

  /**
   * Draws the title in the big font at y 103 and returns where text may start, or 103 without a
   * title.
   */
  private static int drawMenuTitle (Graphics g, byte menuIndex)
  {
    int lineY = 103;
    if (menuLabelIds[menuIndex] >= 0)
    {
      drawText(g, text(menuLabelIds[menuIndex]), 0, 103, (byte)5, Graphics.HCENTER, 208);
      lineY = 112 + imageHeights[5];
    }
    return lineY;
  }

  // prepares a rolling-digit counter showing the given value
  private static void startCounter (byte index, int value)
  {
    short position = 0;
    digitsLocked[index] = 0;
    // Digits are stored least significant first with random start digits 0-8, e.g. 305 gives
    // targets 5, 0, 3 and three digits; a value of 0 gives no digits, which hides its row.
    while (value > 0)
    {
      digitsTarget[index][position] = (byte)(value % 10);
      digitsCur[index][position] = (byte)(Math.abs(rng.nextInt()) % 9);
      value /= 10;
      position++;
    }
    digitCounts[index] = position;
  }

  /**
   * Advances one counter by a frame: the lowest unlocked digit spins until, from frame 5 on, it
   * equals its target and locks, while all higher digits keep spinning; returns true while any
   * digit moves.
   */
  private static boolean stepCounter (byte index)
  {
    byte position = digitsLocked[index];
    short total;
    if ((total = digitCounts[index]) > 0 && position < total)
    {
      if (animFrame >= 5 && digitsCur[index][position] == digitsTarget[index][position])
      {
        digitsLocked[index]++;
      }
      else
      {
        digitsCur[index][position] = (byte)((digitsCur[index][position] + 1) % 10);
      }
      for (int i = position + 1; i < total; i++)
      {
        digitsCur[index][i] = (byte)((digitsCur[index][i] + 1) % 10);
      }
      return true;
    }
    return false;
  }

  /**
   * Inserts digits at the front, so the most significant comes first.
   */
  private static String counterText (byte index)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < digitCounts[index]; i++)
    {
      sb.insert(0, digitsCur[index][i]);
    }
    return sb.toString();
  }

  /**
   * Label left and value right within 192 pixels; returns the next row's y.
   */
  private static int drawScoreRow (Graphics g, int y, String label, String value)
  {
    drawText(g, label, 8, y, (byte)4, Graphics.LEFT, 192);
    drawText(g, value, 8, y, (byte)4, Graphics.RIGHT, 192);
    return y + (lineHeight + 1);
  }

  /**
   * Rounded panel with horizontal lines every 2 pixels; odd heights are rounded up so the bottom
   * line lands on an even row.
   */
  private static void drawPanel (Graphics g, int x, int y, int width, int height,
                                 int borderColor, int lineColor, int fillColor, boolean filled)
  {
    g.setClip(0, 0, 208, 208);
    if (height % 2 != 0)
    {
      height++;
    }
    if (filled)
    {
      g.setColor(fillColor);
      g.fillRoundRect(x, y, width, height, 8, 8);
    }
    g.setColor(borderColor);
    g.drawRoundRect(x, y, width, height, 8, 8);
    g.setColor(lineColor);
    g.drawLine(x + 1 + 2, y + 2, x + width - 1 - 2, y + 2);
    for (int j = y + 4; j < y + height - 2; j += 2)
    {
      g.drawLine(x + 1, j, x + width - 1, j);
    }
    g.drawLine(x + 1 + 2, y + height - 2, x + width - 1 - 2, y + height - 2);
  }

  /**
   * Results screen: opening starts counters for four kill types, stage score and total score;
   * every frame advances them and repaints while any moves.
   */
  private static void drawResults (Graphics g, byte menuId)
  {
    if (handleMenuKeys(menuId))
    {
      return;
    }
    if (fullRedraw)
    {
      animFrame = 0;
      startCounter((byte)0, killCounts[0]);
      startCounter((byte)1, killCounts[1]);
      startCounter((byte)2, killCounts[2]);
      startCounter((byte)3, killCounts[3]);
      startCounter((byte)4, score);
      startCounter((byte)5, totalScore);
    }
    animFrame++;
    for (byte slot = 0; slot < 6; slot++)
    {
      if (stepCounter(slot))
      {
        dirtyMenu = true;
      }
    }
    if (fullRedraw || dirtyMenu)
    {
      g.setClip(0, 0, 208, 208);
      drawBackdrop(g);
      int titleY;
      // Campaign play puts the title higher to fit the bonus text and the star sprite.
      if (hasSave)
      {
        titleY = 84;
      }
      else
      {
        titleY = 103;
      }
      drawText(g, text(menuLabelIds[menuId]), 0, titleY, (byte)5, Graphics.HCENTER, 208);
      int topMargin = titleY + 9 + imageHeights[5];
      if (hasSave)
      {
        if (bonusFlag)
        {
          drawText(g, text(148), 8, topMargin, (byte)4, Graphics.HCENTER, 192);
        }
        int starLine = topMargin + (lineHeight + 1);
        // The star sprite uses sequence 7 plus the star count and is centred horizontally.
        hudUnit.anim.setSequence(7 + starCount, 0);
        int starTop = starLine + 4;
        int starX = 208 - (SpriteAnimation.frameWidths[19][SpriteAnimation.sequenceFrames[19][hudUnit.anim.sequence][hudUnit.anim.frameIndex]] & 0xff) >> 1;
        int starY = starTop - (SpriteAnimation.offsetY[19][SpriteAnimation.sequenceFrames[19][hudUnit.anim.sequence][hudUnit.anim.frameIndex]] & 0xff);
        int drawX = starX - (SpriteAnimation.offsetX[19][SpriteAnimation.sequenceFrames[19][hudUnit.anim.sequence][hudUnit.anim.frameIndex]] & 0xff);
        hudUnit.setPosition(drawX + cameraX, starY + cameraY);
        hudUnit.draw(g);
        topMargin = starTop + 4
                    + (SpriteAnimation.frameHeights[19][SpriteAnimation.sequenceFrames[19][hudUnit.anim.sequence][hudUnit.anim.frameIndex]] & 0xff);
      }
      drawPanel(g, 3, topMargin - 5, 202, smallPanelHeight, 0xCD6D11, 0x552624, 0, false);
      // Kill rows with a zero count are left out.
      if (digitCounts[0] > 0)
      {
        topMargin = drawScoreRow(g, topMargin, text(117), counterText((byte)0));
      }
      if (digitCounts[1] > 0)
      {
        topMargin = drawScoreRow(g, topMargin, text(118), counterText((byte)1));
      }
      if (digitCounts[2] > 0)
      {
        topMargin = drawScoreRow(g, topMargin, text(119), counterText((byte)2));
      }
      if (digitCounts[3] > 0)
      {
        topMargin = drawScoreRow(g, topMargin, text(120), counterText((byte)3));
      }
      topMargin++;
      int scoreRowEnd = drawScoreRow(g, topMargin, text(122), counterText((byte)4));
      if (hasSave)
      {
        drawScoreRow(g, scoreRowEnd + (lineHeight + 1), text(123), counterText((byte)5));
      }
    }
    fullRedraw = false;
    dirtyMenu = false;
  }

  /**
   * Scrolling text screen showing 7 lines, with up and down scrolling one line. Lines are wrapped
   * once while lineCount is 0: screen 17 uses the stage's three paragraphs, others their entries,
   * flag 17 adds a blank line before an entry and text 70 on screen 7 gets the MIDlet-Version
   * property appended.
   */
  private static void drawTextScreen (Graphics g, byte menuId)
  {
    if (handleMenuKeys(menuId))
    {
      return;
    }
    if (!fullRedraw && lineCount > 7)
    {
      if (scrollIndex < lineCount - 7 && (pressedKeys & (1 << 15 | 1 << 13 | 1 << 4 | 1 << 2)) != 0)
      {
        scrollIndex++;
        dirtyMenu = true;
      }
      if (scrollIndex > 0 && (pressedKeys & (1 << 11 | 1 << 9 | 1 << 3 | 1 << 1)) != 0)
      {
        scrollIndex--;
        dirtyMenu = true;
      }
    }
    if (dirtyMenu || fullRedraw)
    {
      g.setClip(0, 0, 208, 208);
      drawBackdrop(g);
      if (lineCount == 0)
      {
        scrollIndex = 0;
        if (menuId == 17)
        {
          for (int i = 0; i < stageTextIds[stageIndex].length; i++)
          {
            wrapText(text(stageTextIds[stageIndex][i]), 192);
          }
        }
        else
        {
          for (int slot = 0; slot < menuItemIds[menuId].length; slot++)
          {
            if (menuFlags[menuId][slot] == 17)
            {
              addLine("");
            }
            if (menuId == 7 && menuItemIds[menuId][slot] == 70)
            {
              wrapText(new StringBuffer().append(text(menuItemIds[menuId][slot])).append(" ")
                       .append(((MIDlet)CMIDlet.instance).getAppProperty("MIDlet-Version")).toString(), 192);
            }
            else
            {
              wrapText(text(menuItemIds[menuId][slot]), 192);
            }
          }
        }
      }
      drawLines(g, drawMenuTitle(g, menuId));
      drawScrollMarks(g, scrollIndex > 0, scrollIndex + 7 < lineCount);
    }
    fullRedraw = false;
    dirtyMenu = false;
  }

  /**
   * Draws up to 7 lines from scrollIndex and returns the y below them.
   */
  private static int drawLines (Graphics g, int lineY)
  {
    for (int k = 0; k < 7 && scrollIndex + k < lineCount; k++)
    {
      drawText(g, menuLines[scrollIndex + k], 8, lineY, (byte)4, Graphics.LEFT, 192);
      lineY += lineHeight + 1;
    }
    return lineY;
  }

  /**
   * Arrow images at the bottom centre: image 21 when more lines follow, image 22 above it when
   * earlier lines exist.
   */
  private static void drawScrollMarks (Graphics g, boolean canScrollUp, boolean canScrollDown)
  {
    g.setClip(0, 208 - (imageHeights[21] << 1) - 1, 208, 208);
    if (canScrollDown)
    {
      loadImage(21);
      g.drawImage(images[21], 104, 208, Graphics.HCENTER | Graphics.BOTTOM);
    }
    if (canScrollUp)
    {
      loadImage(22);
      g.drawImage(images[22], 104, 207 - imageHeights[21], Graphics.HCENTER | Graphics.BOTTOM);
    }
  }

  /**
   * Replaces the first occurrence only; without a match the input comes back unchanged.
   */
  private static String replace (String input, String search, String replacement)
  {
    int i;
    if ((i = input.indexOf(search)) == -1)
    {
      return input;
    }
    return new StringBuffer().append(input.substring(0, i))
           .append(replacement).append(input.substring(i + search.length())).toString();
  }

  /**
   * On screen 1 the choice is explicit, entry 0 meaning on, and is saved; elsewhere it flips.
   */
  private static void toggleSound ()
  {
    if (screenRequest == 1)
    {
      soundOn = menuCursors[screenRequest] == 0;
      persist(true);
      return;
    }
    soundOn = !soundOn;
  }

  /**
   * Appends to menuLines, which holds 150 lines.
   */
  private static void addLine (String line)
  {
    menuLines[lineCount++] = line;
  }

  // splits a text at spaces into lines no wider than the given width
  private static void wrapText (String input, int width)
  {
    int wordStart = 0;
    int lineWidth = 0;
    int lineStart = 0;
    int breakPoint;
    for (; wordStart <= input.length() - 1; wordStart = breakPoint + 1)
    {
      // Each word is measured without its space against the width; if it would overflow, the line
      // so far is emitted and the word starts a new one, and the width then adds the word with its
      // trailing space.
      if ((breakPoint = input.indexOf(' ', wordStart)) == -1)
      {
        breakPoint = input.length();
      }
      if (lineWidth + textWidth(input.substring(wordStart, breakPoint), (byte)4) > width)
      {
        addLine(input.substring(lineStart, wordStart));
        lineWidth = 0;
        lineStart = wordStart;
      }
      lineWidth += textWidth(input.substring(wordStart,
                                             breakPoint == input.length() ? breakPoint : breakPoint + 1),
                             (byte)4);
    }
    // After the loop wordStart is one past the last word, so this emits the remaining text as the
    // last line.
    addLine(input.substring(lineStart, wordStart - 1));
  }

  /**
   * Info screen: the first entry's text wrapped to 188 pixels and drawn from y 119 on each full
   * redraw.
   */
  private static void drawInfoScreen (Graphics g, byte menuId)
  {
    if (handleMenuKeys(menuId))
    {
      return;
    }
    if (fullRedraw)
    {
      g.setClip(0, 0, 208, 208);
      drawBackdrop(g);
      if (lineCount == 0)
      {
        wrapText(text(menuItemIds[menuId][0]), 188);
      }
      int startY = 119;
      for (int i = 0; i < lineCount; i++)
      {
        drawText(g, menuLines[i], 10, startY, (byte)4, Graphics.HCENTER, 188);
        startY += lineHeight + 1;
      }
    }
    fullRedraw = false;
  }

  /**
   * Takes the edited name as the player name.
   */
  private static void storeName ()
  {
    playerName = nameBuf.toString();
  }

  /**
   * Up and down cycle the letter under the cursor through A-Z and space, wrapping by modulo so one
   * below A is space; left and right move the cursor, wrapped over the nameLength positions when
   * redrawn.
   */
  private static void drawNameEntry (Graphics g, byte menuId)
  {
    if (handleMenuKeys(menuId))
    {
      return;
    }
    int currentIndex = alphabet.indexOf(nameBuf.charAt(nameCursor));
    if ((pressedKeys & (1 << 15 | 1 << 2)) != 0)
    {
      currentIndex--;
      dirtyMenu = true;
    }
    else if ((pressedKeys & (1 << 9 | 1 << 1)) != 0)
    {
      currentIndex++;
      dirtyMenu = true;
    }
    nameBuf.setCharAt(nameCursor, alphabet.charAt((currentIndex + alphabet.length()) % alphabet.length()));
    if ((pressedKeys & (1 << 13 | 1 << 4)) != 0)
    {
      nameCursor++;
      dirtyMenu = true;
    }
    else if ((pressedKeys & (1 << 11 | 1 << 3)) != 0)
    {
      nameCursor--;
      dirtyMenu = true;
    }
    if (fullRedraw || dirtyMenu)
    {
      g.setClip(0, 0, 208, 208);
      drawBackdrop(g);
      nameCursor = (byte)((nameCursor + nameLength) % nameLength);
      drawText(g, text(menuItemIds[menuId][0]), 0, 120, (byte)4, Graphics.HCENTER, 208);
      // Centres the letters with 2-pixel gaps: text width plus (nameLength - 1) * 2.
      int startX = 208 - textWidth(nameBuf.toString(), (byte)4) - (nameLength - 1 << 1) >> 1;
      for (int i = 0; i < nameLength; i++)
      {
        String letter = String.valueOf(nameBuf.charAt(i));
        drawText(g, letter, startX, 140, (byte)4, 0, 208);
        int charWidth = textWidth(letter, (byte)4);
        if (nameCursor == i)
        {
          g.setColor(0x7FFC67);
          g.drawRect(startX - 1, 139, charWidth + 2, lineHeight + 2);
        }
        startX += charWidth + 2;
      }
    }
    fullRedraw = false;
    dirtyMenu = false;
  }

  /**
   * Builds the 27-character alphabet, creates the 4-character buffer once and fills it with A.
   */
  private static void resetNameEntry ()
  {
    StringBuffer buf = new StringBuffer(30);
    for (char ch = 'A'; ch <= 'Z'; ch++)
    {
      buf.append(ch);
    }
    buf.append(' ');
    alphabet = buf.toString();
    if (nameBuf == null)
    {
      nameBuf = new StringBuffer();
      nameBuf.setLength(nameLength);
    }
    nameCursor = 0;
    for (int k = 0; k < nameLength; k++)
    {
      nameBuf.setCharAt(k, 'A');
    }
  }

  /**
   * Default table of ten entries valued 1000 down to 100, all without stars.
   */
  private static void resetScores ()
  {
    scoreCount = 10;
    scoreNames[9] = "Kim";
    scoreNames[8] = "Kim";
    scoreNames[7] = "Kim";
    scoreNames[6] = "Kim";
    scoreNames[5] = "Kim";
    scoreNames[4] = "Kim";
    scoreNames[3] = "Lena";
    scoreNames[2] = "Max";
    scoreNames[1] = "Tom";
    scoreNames[0] = "Eve";
    scoreValues[9] = "100";
    scoreValues[8] = "200";
    scoreValues[7] = "350";
    scoreValues[6] = "400";
    scoreValues[5] = "600";
    scoreValues[4] = "660";
    scoreValues[3] = "710";
    scoreValues[2] = "801";
    scoreValues[1] = "950";
    scoreValues[0] = "1000";
    for (int i = 0; i < 10; i++)
    {
      scoreFlags[i] = 0;
    }
  }

  /**
   * Shows three ranks at a time with star sprite, rank number, name and value; up and down scroll
   * one row when more than three entries exist.
   */
  private static void drawHighScores (Graphics g, byte menuId)
  {
    if (fullRedraw)
    {
      scoreScroll = 0;
    }
    if (handleMenuKeys(menuId))
    {
      return;
    }
    if (3 < scoreCount)
    {
      if (scoreScroll < scoreCount - 3 && (pressedKeys & (1 << 15 | 1 << 13 | 1 << 4 | 1 << 2)) != 0)
      {
        scoreScroll++;
        dirtyMenu = true;
      }
      if (scoreScroll > 0 && (pressedKeys & (1 << 11 | 1 << 9 | 1 << 3 | 1 << 1)) != 0)
      {
        scoreScroll--;
        dirtyMenu = true;
      }
    }
    if (fullRedraw || dirtyMenu)
    {
      g.setClip(0, 0, 208, 208);
      drawBackdrop(g);
      drawText(g, text(menuLabelIds[menuId]), 0, 103, (byte)5, Graphics.HCENTER, 208);
      int startY = 117 + imageHeights[5];
      drawPanel(g, 5, startY - 5, 198, 3 * (lineHeight + 10) + 10, 0xCD6D11, 0x552624, 0, false);
      int offset = 10 - (SpriteAnimation.offsetX[19][SpriteAnimation.sequenceFrames[19][hudUnit.anim.sequence][hudUnit.anim.frameIndex]] & 0xff);
      for (int slot = scoreScroll; slot < Math.min(scoreScroll + 3, scoreCount); slot++)
      {
        hudUnit.anim.setSequence(scoreFlags[slot], 0);
        int rowY = startY - (SpriteAnimation.offsetY[19][SpriteAnimation.sequenceFrames[19][hudUnit.anim.sequence][hudUnit.anim.frameIndex]] & 0xff);
        hudUnit.setPosition(offset + cameraX, rowY + cameraY);
        g.setClip(0, 0, 208, 208);
        hudUnit.draw(g);
        int textY = rowY + ((SpriteAnimation.frameHeights[19][SpriteAnimation.sequenceFrames[19][hudUnit.anim.sequence][hudUnit.anim.frameIndex]] & 0xff) - lineHeight >> 1);
        drawText(g, String.valueOf(slot + 1), 0, textY, (byte)4, Graphics.RIGHT, 30);
        drawText(g, scoreNames[slot], 40, textY, (byte)4, Graphics.LEFT, 208);
        drawText(g, scoreValues[slot], 0, textY, (byte)4, Graphics.RIGHT, 198);
        startY += lineHeight + 10;
      }
      drawScrollMarks(g, scoreScroll > 0, scoreScroll + 3 < scoreCount);
    }
    dirtyMenu = false;
    fullRedraw = false;
  }

  // picks the cursor's action for the object under it
  private void updateCursorAction (boolean keepRoute)
  {
    GameObject active = LevelMap.objects[activeIndex];
    int focus = -1;
    // Finds an active object under the pointer; any object other than the active unit ends the
    // search, so the unit itself is chosen only when nothing else is there.
    for (int i = 0; i < LevelMap.objects.length; i++)
    {
      if (LevelMap.objects[i] != null && LevelMap.objects[i].inRange && LevelMap.objects[i].isUnderCursor())
      {
        focus = i;
        if (LevelMap.objects[i] != active)
        {
          break;
        }
      }
    }
    // Losing the focus counts as pointer movement and forces a route search.
    if (pointerUnit.partnerIndex != -1 && focus == -1 && !moveRequested)
    {
      keepRoute = false;
      moveRequested = true;
    }
    pointerUnit.partnerIndex = focus;
    if (focus != -1)
    {
      GameObject focused = LevelMap.objects[focus];
      // Objects that cannot be acted on show the blocked pointer.
      if (focused.type == 5 && focused.kind != 2
          || active.kind != 2 && (focused.type == 3 || focused.type == 1)
          || active.kind == 2 && focused.type == 3 && focused.anim.sequence == 3)
      {
        setCursorMode(false);
        return;
      }
      // Kind 4 type 1 objects select the build action, sequence 8.
      if (focused.type == 4 && focused.kind == 1)
      {
        if (pointerUnit.anim.sequence != 8)
        {
          pointerUnit.anim.setSequence(8, 0);
        }
        return;
      }
      // Type-2 units try support orders; types 0 and 1 treat allies (kind 0) as free movement and
      // try attack orders on others.
      if (active.kind == 2)
      {
        if (trySupportAction(focused.mapIndex))
        {
          return;
        }
        if (focused.type == 3 || focused.type == 1)
        {
          setCursorMode(false);
          return;
        }
      }
      else if (active.kind == 0 || active.kind == 1)
      {
        if (focused.type == 0)
        {
          autoSteer = true;
          setCursorMode(autoSteer);
          return;
        }
        if ((focused.type != 2 || focused.kind != 3) && tryAttackAction(focused.mapIndex))
        {
          return;
        }
      }
    }
    // No order: while the pointer has a pending route it stays blocked; otherwise a route from
    // unit to pointer is searched unless the last result is kept.
    if (waitForPath = moveRequested ? pointerUnit.isBlocked() : waitForPath)
    {
      autoSteer = false;
    }
    else if (!keepRoute)
    {
      autoSteer = LevelMap.findRoute((short)active.anim.x, (short)active.anim.y,
                                     (short)pointerUnit.anim.x, (short)pointerUnit.anim.y);
    }
    setCursorMode(autoSteer);
  }

  /**
   * Support orders of a type-2 unit: sequence 7 for a damaged ally while charges lasts, 6 for
   * kind-2 type-3 objects, else 2 or strike sequence 5 while baseCountD lasts.
   */
  private boolean trySupportAction (int idx)
  {
    if (LevelMap.objects[idx].type == 0)
    {
      if (LevelMap.objects[idx].health != LevelMap.objects[idx].maxHealth)
      {
        if (tryOrder(11881, (short)7, idx, GameObject.charges))
        {
          return true;
        }
        return false;
      }
    }
    else if (LevelMap.objects[idx].type == 2 && LevelMap.objects[idx].kind == 3)
    {
      if (tryOrder(21316, (short)6, idx, (short)1))
      {
        return true;
      }
    }
    else
    {
      if (LevelMap.objects[idx].type == 2 && LevelMap.objects[idx].kind != 3
          && tryOrder(961, (short)2, idx, (short)1))
      {
        return true;
      }
      if (tryOrder(15376, (short)5, idx, GameObject.baseCountD))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Orders for types 0 and 1: sequence 2 first, then 3 for type 0 while baseLimitB remains or 4
   * for type 1 while baseCountB remains.
   */
  private boolean tryAttackAction (int idx)
  {
    if (tryOrder(961, (short)2, idx, (short)1))
    {
      return true;
    }
    if (LevelMap.objects[activeIndex].kind == 0 && tryOrder(10404, (short)3, idx, GameObject.baseLimitB))
    {
      return true;
    }
    if (LevelMap.objects[activeIndex].kind == 1 && tryOrder(23716, (short)4, idx, GameObject.baseCountB))
    {
      return true;
    }
    return false;
  }

  /**
   * Traces from the unit to the pointer in a mode chosen by the target's state; the line is clear
   * when the trace reaches the pointer and findHitObject with argument 2 finds nothing on it.
   */
  private static boolean hasLineOfSight (int idx)
  {
    int sx = LevelMap.objects[activeIndex].anim.x;
    int sy = LevelMap.objects[activeIndex].anim.y;
    int ex = pointerUnit.anim.x;
    int ey = pointerUnit.anim.y;
    int[] trace;
    if (LevelMap.objects[idx].state == 6)
    {
      trace = LevelMap.traceLine(sx, sy, ex, ey, (byte)5);
    }
    else
    {
      trace = LevelMap.traceLine(sx, sy, ex, ey, (byte)1);
    }
    if (trace[0] == ex && trace[1] == ey)
    {
      if (LevelMap.findHitObject(sx, sy, ex, ey, (byte)2, (short)-1) != -1)
      {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Offers a sequence when supply remains, the target accepts it for the given range value and,
   * except for sequences 5 and 6, the line is clear; then the pointer shows it. Kind-5 type-2
   * targets never accept sequence 2.
   */
  private boolean tryOrder (int range, short sequence, int unitIdx, short available)
  {
    if (LevelMap.objects[unitIdx].type == 5 && LevelMap.objects[unitIdx].kind == 2 && sequence == 2)
    {
      return false;
    }
    if (available > 0 && LevelMap.objects[unitIdx].canOrder(range, sequence)
        && (sequence == 5 || sequence == 6 || hasLineOfSight(unitIdx)))
    {
      if (pointerUnit.anim.sequence != sequence)
      {
        pointerUnit.anim.setSequence(sequence, 0);
      }
      return true;
    }
    return false;
  }

  /**
   * Pointer sequence 0 (free) or 1 (blocked); 0 is set only when different so its running
   * animation is not restarted.
   */
  private static void setCursorMode (boolean free)
  {
    if (free)
    {
      if (pointerUnit.anim.sequence != 0)
      {
        pointerUnit.anim.setSequence(0, 0);
      }
    }
    else
    {
      pointerUnit.anim.setSequence(1, 0);
    }
  }

  // updates the mission counters; returns true when the game mode changed
  private static boolean onObjectRemoved (GameObject removed)
  {
    // Only flagged objects and allies count, and nothing changes once the stage is won or ended
    // (modes 2 and 8).
    if (removed.flags == 0 && removed.type != 0 || gameMode == 2 || gameMode == 8)
    {
      return false;
    }
    byte previousMode = gameMode;
    if (removed.type == 0)
    {
      livingAllies--;
    }
    byte killType;
    // Flag bits: low three bits 1-6 mark a kill target, 0x10 a shield, 0x20 a flag, 0x40 a bomb.
    if ((killType = (byte)(removed.flags & 7)) >= 1 && killType <= 6)
    {
      killedCount++;
      killedFlag = true;
    }
    else if ((removed.flags & 0x10) == 16)
    {
      shieldCount--;
    }
    if ((removed.flags & 0x40) == 64)
    {
      bombCount--;
    }
    // The stage goes on while the removed object is not a flag, an ally lives and bombs are not
    // left without baseCountD: all targets down gives mode 2 without shields or mode 1 with them,
    // and mode 9 when shields are gone but targets remain.
    if ((removed.flags & 0x20) != 32 && livingAllies != 0 && (bombCount <= 0 || GameObject.baseCountD > 0))
    {
      if (spawnedCount == killedCount)
      {
        if (shieldCount == 0)
        {
          stepTimer = 2;
          gameMode = 2;
        }
        else
        {
          gameMode = 1;
        }
      }
      else if (shieldCount == 0 && gameMode != 4)
      {
        gameMode = 9;
      }
      if (gameMode != previousMode)
      {
        return true;
      }
      return false;
    }
    // Otherwise the stage ends: mode 2 if every target and shield is gone, else mode 4.
    stepTimer = 2;
    gameMode = spawnedCount == killedCount && shieldCount == 0 ? (byte)2 : (byte)4;
    if (gameMode != previousMode)
    {
      return true;
    }
    return false;
  }

  /**
   * Tallies one object's mission goals at stage start using the same flag bits as onObjectRemoved.
   */
  private static void countObject (GameObject object)
  {
    byte killType;
    if ((killType = (byte)(object.flags & 7)) >= 1 && killType <= 6)
    {
      spawnedCount++;
      lastKillType = killType;
    }
    else if ((object.flags & 0x20) == 32)
    {
      flagCount++;
    }
    else if ((object.flags & 0x10) == 16)
    {
      shieldCount++;
    }
    if ((object.flags & 0x40) == 64)
    {
      bombCount++;
    }
    if (object.type == 0)
    {
      livingAllies++;
    }
  }

  /**
   * Inserts the run at scoreRank's position, shifting lower entries down and dropping the last
   * when full; a run ranking below a full table is not entered. Saves afterwards.
   */
  private static void addHighScore (String name)
  {
    int pos;
    if ((pos = scoreRank()) == scoreCount)
    {
      if (scoreCount < maxScores)
      {
        scoreNames[scoreCount] = new String(name);
        scoreValues[scoreCount] = new String();
        scoreValues[scoreCount] = String.valueOf(totalScore);
        scoreFlags[scoreCount] = starCount;
        scoreCount++;
      }
    }
    else
    {
      if (scoreCount < maxScores)
      {
        scoreCount++;
      }
      for (int i = scoreCount - 1; i > pos; i--)
      {
        scoreNames[i] = scoreNames[i - 1];
        scoreValues[i] = scoreValues[i - 1];
        scoreFlags[i] = scoreFlags[i - 1];
      }
      scoreNames[pos] = name;
      scoreValues[pos] = new StringBuffer().append("").append(totalScore).toString();
      scoreFlags[pos] = starCount;
    }
    persist(true);
  }

  /**
   * Returns the index of the first entry whose value is below totalScore, or scoreCount; e.g. 900
   * against 1000, 950, 801 gives 2.
   */
  private static int scoreRank ()
  {
    int i;
    for (i = 0; i < scoreCount; i++)
    {
      int value = 0;
      int factor = 1;
      for (int k = scoreValues[i].length() - 1; k >= 0; k--)
      {
        value += (scoreValues[i].charAt(k) - '0') * factor;
        factor *= 10;
      }
      if (totalScore > value)
      {
        break;
      }
    }
    return i;
  }
}
