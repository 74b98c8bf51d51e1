/*
 * Runs a whole MIDP game on one full-screen Canvas whose own thread paces the frames: run() waits
 * about 40 ms, then repaints, and paint() hands each frame to renderState. renderState dispatches
 * on screenState to the staged splash initialisation, the data-driven menus, a staged level loader
 * with a progress bar, the gameplay frame, level teardown and an end-of-level transition. Key
 * callbacks only set bits in heldKeys, and paint derives one-frame pressedKeys edges after each
 * render for every screen to read. Almost all state lives in static fields shared with TileMap,
 * Unit and Sprite, so the order of load steps, updates and draws matters. Settings, progress and
 * high scores go to one RecordStore record, texts come per language from a packed resource, and
 * music clips are cut from another resource and played through MMAPI Players.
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
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start a frame thread on this same object. Screens are
 * chosen through screenState and currentScreen rather than through separate Displayable objects.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Flipped between 0 and 1 at the start of every gameplay frame by runGameFrame.
     */
    public static byte frameToggle = 0;
    /**
     * Set during load step 8 and cleared by leaveLevel. leaveLevel only clears map data and
     * objects while this is non-null.
     */
    public static TileMap level = null;

    /**
     * Top-left of the view in map coordinates. updateCamera and setPathTarget keep it within
     * 0..TileMap.maxScrollX and 0..TileMap.maxScrollY.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;

    /**
     * Number of playable clips, one fewer than the offset entries read by loadMusic. playTrack
     * rejects indices at or above it.
     */
    public static int soundCount;
    public static boolean soundOn = false;
    /**
     * One stream per clip. startTrack resets the stream before building a Player from it, so a
     * clip always replays from its start.
     */
    public static ByteArrayInputStream[] soundData = null;
    /**
     * Only needed while loadMusic slices the clips; it is set back to null afterwards.
     */
    public static int[] soundOffsets = null;
    /**
     * At most one Player exists. startTrack replaces it when a different track is asked for, and
     * stopTrack closes it.
     */
    public static Player player = null;
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    /**
     * Counts paint calls since the last track change. While it is 2 or less and a Player already
     * exists, startTrack ignores requests.
     */
    public static int soundTicks = 0;
    /**
     * Set when pause screen 8 opens and cleared by menu action 13. Sound action 3 only plays while
     * it is false.
     */
    public static boolean soundMuted = false;

    /**
     * Key state as bit flags from keyCodeToFlag. heldKeys is written by the key callbacks;
     * pressedKeys is recomputed after each paint as the bits held now but not at the previous
     * paint, so a press is seen for exactly one frame.
     */
    public static int prevKeys = 0;
    public static int pressedKeys = 0;
    public static int heldKeys = 0;
    /**
     * Collects flags released while their bit was not the held one; resetInput clears it.
     */
    public static int releasedKeys = 0;

    /**
     * Open only while readResource reads, and set back to null after closing.
     */
    public static InputStream resourceStream = null;
    /**
     * Raw sprite archive and its offset table. They are loaded only while sprites are built and
     * dropped again by unloadSpriteTable.
     */
    public static byte[] spriteTable = null;
    public static int spriteCount = 0;
    public static int[] spriteOffsets = null;

    public static boolean stopRequested;

    /**
     * Top-level mode read by renderState: 0 and 1 splash with init steps, 2 gameplay, 3 menus, 4
     * staged level load, 5 level teardown, 6 end-of-level transition.
     */
    public static int screenState = 0;
    /**
     * Step counter shared by runInitStep, the level loader and drawLoadingBar, which advances it
     * and uses it as the progress numerator.
     */
    public static short stateStep = 0;
    /**
     * Denominator of the progress bar. Load step 0 sets it to 21, matching the load steps 0..21.
     */
    public static byte progressMax = 0;
    /**
     * Set by pauseGame. A later load then repaints the background every frame and keeps the title
     * image loaded.
     */
    public static boolean showProgress = false;
    /**
     * Set by menu action 8. While true, the loader keeps the existing map, path and sort data
     * instead of rebuilding them.
     */
    public static boolean skipIntro = false;
    public static Random random = new Random();
    /**
     * Bresenham state for panning the camera. setPathTarget fills lineError, stepX/stepY,
     * targetX/targetY and the doubled deltaX/deltaY, and updateCamera consumes them while pathing
     * is true.
     */
    public static int lineError = 0;
    public static int stepX;
    public static int stepY;
    public static int targetX;
    public static int targetY;
    public static int deltaY = 0;
    public static int deltaX = 0;
    /**
     * True while the camera pans toward targetX/targetY. The cursor ignores input until the pan
     * ends.
     */
    public static boolean pathing = false;
    /**
     * Cursor acceleration. movePlayer moves (moveSpeed >> 2) + 1 pixels per frame, accelerate adds
     * accelStep while below maxMoveSpeed, and any key release drops it back to 1.
     */
    public static short moveSpeed = 4;
    public static short maxMoveSpeed = 44;
    public static short accelStep = 2;
    /**
     * Cursor position of the last accepted move order, used so the same order is not sent twice.
     * Firing while the unit moves resets it to 0.
     */
    public static int lastMoveX = 0;
    public static int lastMoveY = 0;
    /**
     * Push direction chosen when a push is ordered: plus or minus 4 horizontally or plus or minus
     * 2 vertically, with the other axis zero.
     */
    public int stickX;
    public int stickY;
    /**
     * Object index followed by three values from setPendingTarget; an index of -1 means none.
     * runGameFrame clears it one frame after it is set.
     */
    public static int[] pendingTarget = {-1, -1, -1, -1};
    /**
     * Eight unit steps indexed by a unit's direction, starting at (0,-1) and turning clockwise.
     * Callers shift them left to scale them; << 4 gives 16 pixels.
     */
    public static final byte[][] directionVectors = {
        {0, -1},
        {1, -1},
        {1, 0},
        {1, 1},
        {0, 1},
        {-1, 1},
        {-1, 0},
        {-1, -1}
    };
    /**
     * Cursor animation of the previous frame. updateInteraction compares it with the current one
     * to spot a change of cursor mode.
     */
    public static int prevFacing;
    /**
     * Index that was selected before the last cycleSelection, so drawMessageBar can repaint its
     * slot once.
     */
    public static byte prevSelected;
    /**
     * One flag per HUD slot bar; drawMessageBar repaints each set bar and clears its flag. It is
     * null outside a level.
     */
    public static boolean[] dirtyFlags;
    public static boolean redrawHud = true;
    public static boolean redrawStatus = true;
    /**
     * Incremented once per paint. Hints wait 80 of these frames after a modal message is
     * dismissed.
     */
    public static long frameCounter = 0L;
    /**
     * Timing of the blinking message bar. scrollFrames counts phases down to zero, and scrollDelay
     * counts frames within the current phase.
     */
    public static int scrollDelay = 0;
    public static int scrollFrames = 0;
    /**
     * Vertical gap between message bar lines. setMessage computes it so the lines are centred in
     * the 18-pixel bar.
     */
    public static int lineSpacing;
    public static boolean redrawSprites = true;
    /**
     * Set by updateCamera when the selected kind 1 unit and the cursor cannot fit on one screen.
     * The frame then shows target brackets, and several hints and actions behave differently.
     */
    public static boolean blockedMove = false;
    public static boolean paused = false;
    /**
     * 38 lazily loaded image slots; null means not loaded. Freeing a slot just nulls it, so
     * loadImage reloads it on demand.
     */
    public static Image[] images = new Image[38];
    public static int[] imageWidths = new int[38];
    public static int[] imageHeights = new int[38];
    /**
     * Per-glyph widths of the large and small fonts. The matching offset arrays are running sums
     * of these widths and give each glyph's x in its font strip.
     */
    public static byte[] fontWidthsLarge = null;
    public static byte[] fontWidthsSmall = null;
    /**
     * Maps a character code 0..255 to a glyph index, with -1 for characters that have no glyph.
     */
    public static byte[] charIndexMap = null;
    public static short[] fontOffsetsLarge = null;
    public static short[] fontOffsetsSmall = null;
    /**
     * Destination inside an image's byte data where loadImage copies a replacement block before
     * decoding.
     */
    public static int glyphBufferOffset = 41;
    /**
     * When imageDataOffsets[i] is nonzero, loadImage first copies imageDataSizes[i] * 3 + 4 bytes
     * from that offset to glyphBufferOffset, and only then creates image i.
     */
    public static short[] imageDataOffsets = new short[38];
    public static short[] imageDataSizes = new short[38];
    /**
     * Variant of image 11 currently loaded: 0 for levels below 6, 1 from level 6 on. The initial 2
     * matches neither, so the first level load always builds it.
     */
    public static byte levelGroup = 2;
    public static int maxSprites;
    /**
     * Index of the controlled unit in TileMap.objects. cycleSelection moves it through 0, 1 and 2.
     */
    public static byte selectedSprite = -1;
    /**
     * Number of leading object slots scanned by the level-end score loop and the heal hint. Hover
     * detection in runGameFrame only runs when it is 1.
     */
    public static int activeSpriteCount = 0;
    /**
     * Depth-sort buffers: sortKeys holds posY values and sortIndices the matching object indices.
     * Load step 19 sizes both to the number of layer 1 objects.
     */
    public static int[] sortKeys = null;
    public static short[] sortIndices = null;
    public int pieceCount = 0;
    public int visibleCount = 0;
    /**
     * Out-parameters of partitionSort: the final i and j of a pass.
     */
    public int[] partitionResult = new int[2];
    /**
     * Frames left before drawSortedSprites rebuilds its order; 0 forces a rebuild on the next
     * frame.
     */
    public static byte sortDelay = 0;
    /**
     * Unit built during init. The score and high-score screens reuse it to draw one frame per row,
     * looking its frames up in the Sprite tables at index 19.
     */
    public static Unit menuSprite;
    /**
     * 22 effect units filled by createSprites. Each one is animated and drawn only while its
     * ownerIndex is 0 or more.
     */
    public static Unit[] enemySprites = new Unit[22];
    /**
     * Cursor unit. Its position is the cursor, and its animation number is the cursor mode that
     * updateInteraction switches on.
     */
    public static Unit playerSprite;
    public static Unit helperSprite;
    /**
     * Set by movePlayer when the cursor moved. The next frame reads it to decide whether the path
     * test is repeated.
     */
    public static boolean playerMoved = false;
    /**
     * Colour filled behind the splash images.
     */
    public static int fadeColor = 0;
    /**
     * Current level 0..11. savedLevel is the level to continue from, and -1 means there is no game
     * to continue.
     */
    public static byte levelIndex = 0;
    public static byte savedLevel = -1;
    /**
     * True for a campaign started by menu action 5 or 6. Action 9 clears it when a single level is
     * picked from list screen 3. It decides whether scores accumulate and levels advance.
     */
    public static boolean gameStarted = false;
    /**
     * pauseTime holds the hide moment while the canvas is hidden. After showNotify it holds the
     * length of the hide, so the splash wait can exclude it.
     */
    public static long splashStart = 0L;
    public static long pauseTime = 0L;
    public static long frameStart;
    /**
     * Frames left before an ending state in runGameFrame moves to the transition screen. Every
     * ending sets it to 2.
     */
    public static short stateTimer = -1;
    /**
     * Counts frames after the cursor returns to mode 0 from mode 3 or 4; held action keys are
     * swallowed while it runs.
     */
    public static byte hintTimer = -1;
    /**
     * Play time of the current level. It is accumulated from resumeTime whenever play is paused or
     * ends.
     */
    public static long elapsedMillis;
    public static long resumeTime;
    /**
     * Four tallies raised by addScore and shown as the first rows of the score screen.
     */
    public static short[] scoreCounts = new short[4];
    public static short scoreIndex = 0;
    /**
     * Rolling score display for six rows. Per row, scoreDigits is what is shown and scoreTarget
     * holds the true digits, both least significant first; scoreDigitPos is the next digit to lock
     * and scoreDigitCounts the number of digits.
     */
    public static short[] scoreDigitCounts = new short[6];
    public static byte[][] scoreDigits = new byte[6][10];
    public static byte[] scoreDigitPos = new byte[6];
    public static byte[][] scoreTarget = new byte[6][10];
    /**
     * Score of the current level and of the whole campaign. drawIntro adds the first to the
     * second.
     */
    public static short score;
    public static short totalScore;
    /**
     * Number of levels won in state 2 with enemyCount equal to 3. It picks the menuSprite
     * animation on the score screen and is stored with a high score.
     */
    public static byte bonusCount;
    /**
     * Non-null leading objects counted when a level ends. Each one adds its health plus 100 to the
     * score.
     */
    public static byte enemyCount = 0;
    public static boolean showBonus = false;
    /**
     * Drives the closing bars of the transition screen, growing by 10 per frame up to 80.
     * introTicks counts the frames after that.
     */
    public static short introProgress;
    public static long introTicks;
    /**
     * Height of the large font glyphs. fontBaseline is the height of the small font.
     */
    private static int fontHeight = 8;
    private static int fontBaseline = 6;
    public static int lineGap = 10;
    public static int itemGap = 3;
    /**
     * Five lines of 9 pixels plus 4, i.e. 49. bigPanelHeight is 9 * 9 + 8 - 1 = 88.
     */
    public static final int textPanelHeight = 5 * (fontHeight + 1) + 4;
    public static final int bigPanelHeight = 9 * (fontHeight + 1) + 8 - 1;
    /**
     * Guards paint against re-entry.
     */
    public static boolean painting = false;
    /**
     * Set by hideNotify and handled by the frame thread, which stops the music and opens the pause
     * screen.
     */
    public static boolean pauseRequested = false;
    /**
     * Set by showNotify so the frame thread restarts the current track once.
     */
    public static boolean visibleFlag = false;
    /**
     * Track the Player was last built for, and the track that was playing when a stop happened
     * while paused.
     */
    public static int currentTrack = -1;
    public static int pausedTrack = -1;
    /**
     * Per language, four strings kept so the language screen can show each entry in its own
     * language: entries 0, 2, 3 and 63 of a block go to slots 2, 0, 1 and 3.
     */
    private static byte[][][] textTable;
    /**
     * The 152 strings of languageId, stored one byte per character.
     */
    private static byte[][] textStrings;
    /**
     * Number of language blocks in the text resource; it sizes the language list of screen 0.
     */
    private static byte textBlockCount;
    /**
     * Set when no saved record exists, so the splash leads to language screen 0 instead of screen
     * 1.
     */
    private static boolean firstRun = false;
    private static byte languageId = 0;
    /**
     * Item index for the sound screen, derived from the saved soundOn: 0 when on, 1 when off.
     */
    private static byte soundSetting = 0;
    /**
     * Three text ids per level, indexed by levelIndex 0..11, which are wrapped and shown on screen
     * 17.
     */
    public static final short[][] menuTextIds = {
        {79, 80, 81},
        {82, 83, 84},
        {85, 86, 87},
        {88, 89, 90},
        {91, 92, 93},
        {94, 95, 96},
        {97, 98, 99},
        {100, 101, 102},
        {103, 104, 105},
        {106, 107, 108},
        {109, 110, 111},
        {112, 113, 114}
    };
    /**
     * frameCounter at the moment the last modal message was dismissed. Hints wait 80 frames after
     * it.
     */
    public static long lastMoveTime = 0L;
    /**
     * Hint bits already shown. showMessage ORs in each hint's bit so the hint appears once per
     * level, and load step 21 clears them all.
     */
    public static long objectiveFlags = 0L;
    /**
     * True while the modal message panel is up. The world is frozen until the panel is dismissed.
     */
    public static boolean messagePending = false;
    public static boolean hasOptionalLine = false;
    /**
     * Toggled by menu action 4 and saved with the settings. Hints are only shown while it is true.
     */
    public static boolean sfxEnabled = true;
    /**
     * How many entries of level list screen 3 are selectable. drawIntro raises it when a new level
     * is reached.
     */
    public static byte unlockedLevels = 1;
    /**
     * Menu tables from the menu resource, indexed by screen. menuType chooses the renderer,
     * menuTitleIds the title text, menuActions the two soft key labels (-1 means none),
     * menuNextScreen the back target, and menuSelection the highlighted item.
     */
    public static byte[] menuSelection;
    public static short[] menuTitleIds;
    public static short[][] menuActions;
    public static byte[] menuNextScreen;
    public static byte[] menuType;
    /**
     * Per-item data: text id, flags (16 hidden, 4 with an on/off suffix, 17 preceded by a blank
     * line on text screens), action A run by handleMenuAction, and screen B opened afterwards (-1
     * keeps the current screen).
     */
    public static byte[][] menuItemFlags;
    public static short[][] menuItemText;
    public static byte[][] menuItemActionA;
    public static byte[][] menuItemActionB;
    public static byte previousScreen;
    public static byte currentScreen;
    /**
     * menuNeedsRedraw asks for a full redraw after a screen change or when the canvas is shown
     * again; menuDirty marks changes caused by input.
     */
    public static boolean menuDirty = false;
    public static boolean menuNeedsRedraw = true;
    /**
     * When true, menu navigation wraps around instead of stopping at the first and last items.
     */
    public static boolean reverseNav = false;
    public static boolean showMenuHint = false;
    /**
     * First and last non-hidden item of the list being drawn. They pick which arrow images sit
     * beside the selection.
     */
    public static int minVisibleItem = -1;
    public static int maxVisibleItem = 50;
    /**
     * Phase 0..7 of the sliding arrows next to the selected menu item.
     */
    public static int cursorAnim = 0;
    /**
     * y of the selected row, kept so idle frames can redraw only that row.
     */
    public static int selectedRowY;
    /**
     * Wrapped lines shared by the message bar, the modal panel and the text screens. setScreen,
     * setMessage and showMessage reset menuLineCount.
     */
    private static String[] menuLines = new String[150];
    private static int menuLineCount = 0;
    /**
     * First visible line on scrolled text screens and in the modal panel.
     */
    private static int scrollOffset;
    /**
     * Number of characters in name entry.
     */
    private static byte inputLength = 4;
    private static byte inputCursor;
    private static String inputAlphabet;
    private static StringBuffer inputBuffer;
    /**
     * Name stored with the save and used for high scores; it is empty until entered.
     */
    private static String playerName;
    /**
     * First of the three high score rows shown.
     */
    private static byte highScoreScroll = 0;
    /**
     * High score table of up to 10 entries, best first. Scores are kept as decimal strings, and
     * highScoreLevels holds the bonusCount at entry time.
     */
    public static byte maxHighScores = 10;
    public static byte highScoreCount = 0;
    public static String[] highScoreNames = new String[maxHighScores];
    public static String[] highScoreScores = new String[maxHighScores];
    public static byte[] highScoreLevels = new byte[maxHighScores];
    /**
     * Last result of the path test, reused between frames while the cursor does not move.
     */
    public boolean pathClear = true;
    /**
     * Last result of playerSprite.isBlocked, refreshed only when the cursor moved.
     */
    public boolean cursorBlocked = false;
    /**
     * Level counters. countSpriteFlags fills them from every object at load time, and
     * handleSpriteDeath updates them as objects are removed.
     */
    public static byte enemyRemaining = 0;
    public static byte totalGoals = 0;
    public static byte goalsReached = 0;
    public static boolean goalChanged = false;
    public static short lastGoalType = 0;
    public static byte specialCount = 0;
    public static byte doorCount = 0;
    public static byte alarmCount = 0;
    /**
     * Level outcome state: 0 while playing, 1 when all goals are reached but special objects
     * remain, 9 when the specials are gone but goals remain. States 2 and 8 end the level and
     * advance to the next one; 4 ends it without advancing.
     */
    public static byte gameState = 0;

    /**
     * Makes this canvas current and starts the frame thread at once. The thread only paints, so
     * the remaining static setup happens inside paint through the splash init steps.
     */
    public Game() {
        Display.getDisplay(CMIDlet.midlet).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * Loads slot index from resource "/i" + (index + 1), so slot 4 reads "/i5"; an already loaded
     * slot returns at once. A failure, including a null result from readResource, is swallowed and
     * leaves the slot null, so a later call tries again.
     */
    public static void loadImage(int index) {
        if (images[index] != null) {
            return;
        }
        try {
            byte[] data = readResource("/i" + (index + 1));
            // Copies a block within the same array before decoding. For slot 11 with offset 113
            // and size 20, that is 64 bytes moved to offset 41. An offset of 0 skips the copy.
            if (imageDataOffsets[index] != 0) {
                System.arraycopy(data, imageDataOffsets[index], data, glyphBufferOffset, imageDataSizes[index] * 3 + 4);
            }
            images[index] = Image.createImage(data, 0, data.length);
            // Cached sizes spare the drawing code from asking the image; they stay valid until the
            // slot is reloaded.
            imageWidths[index] = images[index].getWidth();
            imageHeights[index] = images[index].getHeight();
        } catch (Exception e) {
        }
    }

    /**
     * Raises one of the four score-screen tallies and adds the points to the level score; index
     * must be 0..3.
     */
    public static void addScore(short index, short points) {
        scoreCounts[index]++;
        score += points;
    }

    /**
     * Clears every key bitmask. It is called after a consumed press so the press cannot act again
     * on the next screen or frame.
     */
    public static void resetInput() {
        prevKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Paints every object of one layer in slot order, with no depth sort. Layer 0 is drawn before
     * the sorted layer 1, and layer 2 after it.
     */
    private static void drawSpritesOfType(Graphics g, byte layer) {
        for (int i = 0; i < maxSprites; i++) {
            if (TileMap.objects[i] != null && TileMap.objects[i].anim.layer == layer) {
                TileMap.objects[i].paint(g);
            }
        }
    }

    /**
     * Hoare partition of sortKeys[low..high] around the middle key, swapping sortIndices in step
     * so each index follows its key. low + high >> 1 means (low + high) / 2, because + binds
     * tighter than >>. On return i > j, and partitionResult holds both.
     */
    private void partitionSort(int low, int high) {
        int pivot = sortKeys[low + high >> 1];
        int i = low;
        int j = high;

        while (true) {
            if (sortKeys[i] < pivot) {
                i++;
                continue;
            }

            while (sortKeys[j] > pivot) {
                j--;
            }

            // Swaps whenever the scans have not crossed. Keys equal to the pivot are swapped too,
            // which keeps both scans moving.
            if (i <= j) {
                int temp = sortKeys[i];
                sortKeys[i] = sortKeys[j];
                sortKeys[j] = temp;

                short stemp = sortIndices[i];
                sortIndices[i] = sortIndices[j];
                sortIndices[j] = stemp;

                i++;
                j--;
            }

            // Crossed scans end the pass: [low..j] holds keys not above the pivot, and [i..high]
            // holds keys not below it.
            if (i > j) {
                partitionResult[0] = i;
                partitionResult[1] = j;
                return;
            }
        }
    }

    /**
     * Recursive sort over the two parts left by partitionSort. An empty or single-element range
     * does nothing, so visibleCount 0 gives quickSort(0, -1), which returns at once.
     */
    private void quickSort(int low, int high) {
        if (low < high) {
            partitionSort(low, high);
            // partitionResult is shared, so i is saved before the first recursive call overwrites
            // it.
            int midpoint = partitionResult[0];
            quickSort(low, partitionResult[1]);
            quickSort(midpoint, high);
        }
    }

    /**
     * Draws the visible layer 1 objects sorted by posY ascending. Objects lower on screen are
     * painted last and overlap those above them.
     */
    private void drawSortedSprites(Graphics g) {
        int counter = 0;

        // the depth order is rebuilt only every fourth frame
        if (sortDelay == 0) {
            visibleCount = 0;

            // Only visible layer 1 objects enter the sort. sortKeys was sized for all layer 1
            // objects, so the count always fits.
            for (short i = 0; i < maxSprites; i++) {
                if (TileMap.objects[i] != null && TileMap.objects[i].anim.layer == 1 && TileMap.objects[i].visible) {
                    sortKeys[counter] = TileMap.objects[i].anim.posY;
                    sortIndices[counter++] = i;
                    visibleCount++;
                }
            }

            quickSort(0, visibleCount - 1);
            sortDelay = 3;
        } else {
            sortDelay--;
        }

        // Between rebuilds the cached order is reused. The removal loop in runGameFrame sets
        // sortDelay to 0 whenever it empties a slot, so the order is rebuilt before the cached
        // indices are read again.
        for (int i = 0; i < visibleCount; i++) {
            TileMap.objects[sortIndices[i]].paint(g);
        }
    }

    /**
     * Transition shown when a level ends. Bars close in from both sides over eight frames; three
     * frames later it holds for a second, settles the scores and moves on to the next screen.
     */
    private static void drawIntro(Graphics g) {
        showBonus = false;

        // introProgress rises 0, 10, ..., 80. Once it is above 70 the bars stay and introTicks
        // counts up.
        if (introProgress > 70) {
            introTicks++;

            if (introTicks > 2L) {
                // Blocks the frame thread for a second so the final picture stays up. Keys pressed
                // meanwhile are read afterwards.
                pauseThread(1000);

                // Only campaign play adds the level score to the total, and state 4 adds nothing.
                // A bonus is counted when state 2 leaves exactly 3 counted objects.
                if (gameStarted && gameState != 4) {
                    totalScore += score;

                    if (gameState == 2 && enemyCount == 3) {
                        bonusCount++;
                        showBonus = true;
                    }
                }

                enemyCount = 0;

                // States 2 and 8 advance the campaign and open screen 15, while state 4 opens
                // screen 14. The record is saved even outside a campaign.
                switch (gameState) {
                    case 2:
                    case 8:
                        if (gameStarted) {
                            levelIndex++;

                            // After the twelfth level the campaign is over. levelIndex becomes -1
                            // and is stored as savedLevel, so there is nothing to continue, and
                            // the name and total enter the high scores.
                            if (levelIndex == 12) {
                                levelIndex = -1;
                                addHighScore(playerName);
                            }

                            // Reaching a level beyond the unlocked ones unlocks one more.
                            // Finishing level 2 with unlockedLevels 3 gives levelIndex 3 and
                            // unlockedLevels 4.
                            if (levelIndex > unlockedLevels - 1) {
                                unlockedLevels++;
                            }

                            savedLevel = levelIndex;
                        }

                        saveOrLoadRecord(true);
                        setScreen((byte) 15);
                        screenState = 3;
                        return;

                    case 4:
                        setScreen((byte) 14);
                        screenState = 3;
                        return;
                }
            }
        } else {
            introProgress += 10;
        }

        // Each pass draws a 9-pixel bar at i and its mirror at 139 - i - 9, then a 1-pixel line. i
        // advances by 9 inside the body and by 1 in the loop header, a 10-pixel stride, so
        // introProgress 30 draws bars at 0, 10 and 20.
        for (int i = 0; i < introProgress; i++) {
            g.setColor(7559982);
            g.fillRect(i, 0, 9, 176);
            g.fillRect(139 - i - 9, 0, 9, 176);
            i += 9;
            g.setColor(4465668);
            g.fillRect(i, 0, 1, 176);
            g.fillRect(139 - i - 1, 0, 1, 176);
        }

        // Text 64 is shown for state 4 and text 121 otherwise, centred across the screen in the
        // large font.
        drawText(g, getText(gameState == 4 ? 64 : 121), 0, 88, (byte) 4, 1, 132);
    }

    /**
     * True when any bit of mask is set in objectiveFlags.
     */
    private static boolean hasFlag(int mask) {
        return (objectiveFlags & mask) != 0L;
    }

    /**
     * Tutorial hints for levels 0 and 1. It checks conditions in a fixed order and opens at most
     * one modal hint per call, each guarded by its own objectiveFlags bit so it shows only once.
     * Nothing is checked while sfxEnabled is false, while the message bar blinks, or within 80
     * frames of the last dismissed message.
     */
    private static void checkHints() {
        if (!sfxEnabled || scrollFrames > 0 || frameCounter <= lastMoveTime + 80L) {
            return;
        }

        Unit target;

        if (levelIndex == 0) {
            // Level 0 has a single hint, offered until bit 1 is set.
            if (objectiveFlags == 1L) {
                return;
            }

            if (!hasFlag(1)) {
                queueMessage(145, 1);
                return;
            }
        } else if (levelIndex == 1) {
            // The early return compares the exact value, so it triggers only when precisely those
            // bits are set.
            if (objectiveFlags == 12287L) {
                return;
            }

            // The target may be null, and every check below tests for that.
            target = TileMap.objects[selectedSprite];

            // A squared distance from the selected unit to the cursor above 256 means the cursor
            // is farther than 16 pixels away.
            if (!hasFlag(1) && playerSprite.anim.animFrame == 0 && target != null && !blockedMove
                    && (target.anim.posX - playerSprite.anim.posX)
                    * (target.anim.posX - playerSprite.anim.posX)
                    + (target.anim.posY - playerSprite.anim.posY)
                    * (target.anim.posY - playerSprite.anim.posY) > 256) {
                queueMessage(131, 1);
                return;
            }

            if (!hasFlag(2) && playerSprite.anim.animFrame == 1 && !blockedMove) {
                queueMessage(132, 2);
                return;
            }

            if (!hasFlag(4) && hasFlag(1) && target != null && !blockedMove) {
                queueMessage(133, 4);
                return;
            }

            int index;

            // findNearbySprite takes a squared radius: 17424 is 132 squared and 11881 is 109
            // squared.
            if (!hasFlag(8) && target != null && !blockedMove
                    && (index = findNearbySprite(target, 2, 3, 17424)) >= 0) {
                queueMessage(134, 8);
                return;
            }

            if (!hasFlag(16) && target != null && target.kind == 2
                    && (index = findNearbySprite(target, 2, 3, 11881)) >= 0) {
                queueMessage(135, 16);
                return;
            }

            if (!hasFlag(32) && target != null && target.kind == 2 && Unit.pushPending) {
                queueMessage(136, 32);
                return;
            }

            if (!hasFlag(64) && target != null && target.kind == 1 && !blockedMove) {
                if (!blockedMove) {
                    queueMessage(137, 64);
                    return;
                }

                objectiveFlags |= 64L;
            }

            if (!hasFlag(128) && target != null && target.kind == 1 & blockedMove) {
                queueMessage(138, 128);
                return;
            }

            if (!hasFlag(256) && target != null && !blockedMove && (playerSprite.anim.animFrame == 3
                    || playerSprite.anim.animFrame == 4)) {
                queueMessage(139, 256);
                return;
            }

            if (!hasFlag(512) && target != null && playerSprite.anim.animFrame == 8 && !blockedMove) {
                queueMessage(140, 512);
                return;
            }

            if (!hasFlag(1024) && !blockedMove) {
                for (int i = 0; i < TileMap.waypointCount; i++) {
                    if (TileMap.waypoints[i] != null && TileMap.waypoints[i].visible) {
                        queueMessage(141, 1024);
                        return;
                    }
                }
            }

            // The squared radius depends on the unit's kind: 93, 116 or 76 pixels for kind 2, kind
            // 1 and any other kind.
            if (!hasFlag(2048) && !blockedMove && target != null
                    && (index = findNearbySprite(target, 5, 2, target.kind == 2 ? 8649 : target.kind == 1 ? 13456 : 5776)) >= 0) {
                queueMessage(142, 2048);
                return;
            }

            if (!hasFlag(4096) && target != null && target.kind == 2) {
                // Shows the heal hint when any of the leading activeSpriteCount objects has lost
                // health.
                for (int i = 0; i < activeSpriteCount; i++) {
                    if (TileMap.objects[i] != null && TileMap.objects[i].health < TileMap.objects[i].maxHealth) {
                        queueMessage(143, 4096);
                        return;
                    }
                }
            }

            if (!hasFlag(8192) && target != null && target.kind == 2
                    && (index = findNearbySprite(target, 3, 7, 8649)) >= 0) {
                queueMessage(144, 8192);
                return;
            }
        }
    }

    /**
     * Returns the first slot whose object has the given category and kind, is visible and lies
     * strictly inside the squared distance from target; otherwise -1. Slots are tested in index
     * order, so the lowest index wins.
     */
    private static int findNearbySprite(Unit target, int category, int kind, int squaredRadius) {
        for (int i = 0; i < TileMap.objects.length; i++) {
            Unit unit = TileMap.objects[i];

            if (unit != null && unit.category == category && unit.kind == kind && unit.visible
                    && (unit.anim.posX - target.anim.posX)
                    * (unit.anim.posX - target.anim.posX)
                    + (unit.anim.posY - target.anim.posY)
                    * (unit.anim.posY - target.anim.posY) < squaredRadius) {
                return i;
            }
        }

        return -1;
    }

    /**
     * One gameplay frame. It handles pause and the modal panel, runs the ending timer, updates
     * objects and effects and applies cursor input, then draws the map, the layers, the cursor and
     * the bottom bar from back to front.
     */
    private void runGameFrame(Graphics g) {
        frameToggle = (byte) (1 - frameToggle);

        // Flags 64 and 32 (mask 96) open pause screen 8. pauseGame banks the play time and swaps
        // the images first.
        if ((pressedKeys & 96) != 0) {
            resetInput();
            pauseGame();
            setScreen((byte) 8);
            screenState = 3;
            return;
        }

        if (messagePending) {
            // While the modal panel is shown nothing else updates. Flags 4096 or 1 dismiss it and
            // start the 80-frame pause before the next hint.
            int key = heldKeys;

            if ((key & 4097) != 0) {
                messagePending = false;
                lastMoveTime = frameCounter;
                resetInput();
                return;
            }

            // Flag 128 on a panel with the optional line ends the level in state 8 after a 2-frame
            // timer.
            if (hasOptionalLine && (key & 128) != 0) {
                messagePending = false;
                gameState = 8;
                stateTimer = 2;
                resetInput();
                return;
            }

            // Centres the 88-pixel panel in the 158-pixel play area at (158 - 88) >> 1 = 35. The
            // text starts 5 pixels lower and shows up to 9 lines.
            int y = 158 - bigPanelHeight >> 1;
            drawPanel(g, 4, y, 124, bigPanelHeight, 16350468, 0, 5185065, true);
            y += 5;
            drawTextLines(g, y, 9);
            return;
        }

        checkHints();

        switch (gameState) {
            case 2:
            case 4:
            case 8:
                // Ending states count stateTimer down. Starting from 2, it reaches 0 on the second
                // frame.
                stateTimer--;

                if (stateTimer == 0) {
                    // Prepares drawIntro and reloads the background image, then settles the level
                    // score unless the state is 4.
                    introProgress = 0;
                    introTicks = 0L;
                    loadTitleImage();

                    if (gameState != 4) {
                        // Adds the time since the last resume, then gives one point per second
                        // left of a 300-second limit on even levels or a 900-second limit on odd
                        // ones. An odd level finished after 400 seconds adds 500, and past the
                        // limit nothing is added.
                        elapsedMillis += System.currentTimeMillis() - resumeTime;
                        int seconds = (int) (elapsedMillis / 1000L);
                        int timeBonus = (levelIndex % 2 == 0 ? 300 : 900) - seconds;

                        if (timeBonus > 0) {
                            score += timeBonus * 1;
                        }

                        enemyCount = 0;

                        // Each non-null leading object adds its health plus 100. enemyCount
                        // records how many there were for the bonus test in drawIntro.
                        for (int i = 0; i < activeSpriteCount; i++) {
                            if (TileMap.objects[i] != null) {
                                enemyCount++;
                                score += TileMap.objects[i].health * 1 + 100;
                            }
                        }

                        // State 2 adds a further 500; state 8 does not.
                        if (gameState == 2) {
                            score += 500;
                        }
                    }

                    screenState = 6;
                    return;
                }
                break;
        }

        boolean death = false;

        // Updates every object, then retires those flagged removed. The sound, waypoint link, goal
        // evaluation and release all happen before the slot is nulled, and the depth order is
        // forced to rebuild.
        for (int i = 0; i < maxSprites; i++) {
            if (TileMap.objects[i] != null) {
                TileMap.objects[i].update();

                if (TileMap.objects[i].removed) {
                    TileMap.objects[i].playSound();

                    if (TileMap.objects[i].waypointIndex >= 0) {
                        TileMap.waypoints[TileMap.objects[i].waypointIndex] = null;
                    }

                    // handleSpriteDeath returns true when the removal changed gameState. Several
                    // removals in one frame share one message.
                    if (handleSpriteDeath(TileMap.objects[i])) {
                        death = true;
                    }

                    TileMap.objects[i].release(false);
                    TileMap.objects[i] = null;
                    sortDelay = 0;
                }
            }
        }

        for (int i = 0; i < TileMap.waypointCount; i++) {
            if (TileMap.waypoints[i] != null) {
                TileMap.waypoints[i].update();
            }
        }

        // The message depends on the new state: 1 opens the modal panel with the optional line, 9
        // blinks text 149, and 4 opens hint 150 only while alarm objects remain and no strikes are
        // left.
        if (death) {
            if (gameState == 1) {
                showMessage(124, 0, true);
            } else if (gameState == 9) {
                setMessage(getText(149));
            } else if (gameState == 4 && alarmCount > 0 && Unit.strikeCount <= 0) {
                queueMessage(150, 0);
            }
        } else if (goalChanged && lastGoalType != 1) {
            String progress = replaceText(getText(126 + lastGoalType - 2),
                    "c0", String.valueOf(goalsReached));
            progress = replaceText(progress, "t0", String.valueOf(totalGoals));
            setMessage(progress);
        }

        goalChanged = false;

        // Clears pendingTarget once its index is a real slot. A target set by updateInteraction is
        // therefore seen by the next frame's object updates and then dropped.
        for (int i = 0; i < maxSprites; i++) {
            if (pendingTarget[0] == i) {
                pendingTarget[0] = -1;
            }
        }

        // One-frame event flags: updateInteraction may raise them below, the objects see them on
        // their next update, and they are cleared again here.
        Unit.healDone = false;
        Unit.frameEvent = false;
        Unit.attackStarted = false;
        Unit.primaryFired = false;
        Unit.secondaryFired = false;

        // Each of the nine slot timers counts down by one per frame until it reaches zero.
        for (int i = 0; i < 9; i++) {
            if (Unit.slotTimers[i] > 0) {
                Unit.slotTimers[i]--;
            }
        }

        if (Unit.hurtTimer > 0) {
            Unit.hurtTimer--;
        }

        updateInteraction();

        for (int i = 0; i < 22; i++) {
            if (enemySprites[i] != null) {
                if (enemySprites[i].anim.isAnimationDone()) {
                    // A finished effect owned by the selected unit in slots 18..20 sets
                    // Unit.spotted. ownerIndex -1 then frees the slot.
                    if (enemySprites[i].ownerIndex == selectedSprite && i >= 18 && i < 21) {
                        Unit.spotted = true;
                    }

                    enemySprites[i].anim.subFrame = 0;
                    enemySprites[i].ownerIndex = -1;
                }

                if (enemySprites[i].ownerIndex >= 0) {
                    Unit unit = enemySprites[i];

                    // Kind 7 effects jump by (-66, -88) on their first sub-frame and then move by
                    // (16, 22) per frame.
                    if (unit.kind == 7) {
                        if (unit.anim.subFrame == 0) {
                            unit.anim.posX -= 66;
                            unit.anim.posY -= 88;
                        } else {
                            unit.anim.posX += 16;
                            unit.anim.posY += 22;
                        }
                    }

                    unit.anim.advance();
                }
            }
        }

        // The camera position is passed to TileMap before the view is rebuilt, so the map and
        // objects are drawn with this frame's camera.
        updateCamera();
        TileMap.cursorX = cameraX;
        TileMap.cursorY = cameraY;
        TileMap.updateView();
        // The map is rendered twice, once with true before the object layers and once with false
        // after the sorted layer 1.
        TileMap.render(g, true);
        drawSpritesOfType(g, (byte) 0);
        drawSortedSprites(g);

        // With one leading active object, the hover target is the front-most object under the
        // cursor: sortIndices is scanned from the last painted entry backwards.
        if (activeSpriteCount == 1) {
            playerSprite.hoverTarget = -1;

            for (int i = visibleCount - 1; i >= 0; i--) {
                if (TileMap.objects[sortIndices[i]].isUnderCursor()) {
                    playerSprite.hoverTarget = sortIndices[i];
                    break;
                }
            }
        }

        TileMap.render(g, false);
        drawSpritesOfType(g, (byte) 2);

        for (int i = 0; i < TileMap.waypointCount; i++) {
            if (TileMap.waypoints[i] != null) {
                TileMap.waypoints[i].paint(g);
            }
        }

        for (int i = 0; i < 22; i++) {
            if (enemySprites[i] != null && enemySprites[i].ownerIndex >= 0) {
                enemySprites[i].paint(g);
            }
        }

        playerSprite.paint(g);

        // Brackets appear while updateCamera reports that the unit and the cursor cannot share one
        // screen.
        if (blockedMove) {
            drawTargetBrackets(g);
        }

        drawMessageBar(g);
    }

    /**
     * Draws four corner brackets, a centre cross and a short label in the system font inside the
     * 132 by 158 play area, leaving the bottom 18 rows for the message bar.
     */
    private static void drawTargetBrackets(Graphics g) {
        g.setClip(0, 0, 132, 158);
        g.setColor(8387687);
        g.fillRect(10, 10, 33, 2);
        g.fillRect(89, 10, 33, 2);
        g.fillRect(10, 146, 33, 2);
        g.fillRect(89, 146, 33, 2);
        g.fillRect(10, 12, 2, 33);
        g.fillRect(120, 12, 2, 33);
        g.fillRect(10, 113, 2, 33);
        g.fillRect(120, 113, 2, 33);
        g.fillRect(65, 63, 2, 33);
        g.fillRect(50, 78, 33, 2);
        g.setFont(Font.getFont(0, 1, 0));
        g.drawString("SAT", 14, 14, 20);
    }

    /**
     * Fills the whole 132 by 176 screen and leaves the colour set to black.
     */
    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0, 0, 0);
    }

    /**
     * Performs one initialisation step per splash frame, chosen by stateStep, and then advances
     * it; the splash leaves once stateStep passes 9. Steps depend on earlier ones: the saved
     * language must be read before the texts, font widths before their offsets, and the texts
     * before the menu table.
     */
    private static void runInitStep() {
        switch (stateStep) {
            case 0:
                playerName = "";
                // Loads the saved settings first, so languageId and the sound state are known to
                // the later steps.
                saveOrLoadRecord(false);
                break;

            case 1:
                loadImage(4);
                break;

            case 2:
                loadImage(4);
                break;

            case 3:
                // Builds menuSprite, which needs the sprite table only while it is being created.
                createMenuSprite();
                break;

            case 4:
                fontWidthsLarge = readResource("/fs");
                fontWidthsSmall = readResource("/fss");
                loadImage(25);
                break;

            case 5:
                // Offsets are running sums of the widths, i.e. the x of each glyph in its strip:
                // widths 5, 4, 6 give offsets 0, 5, 9.
                fontOffsetsLarge = new short[fontWidthsLarge.length];

                for (int i = 1; i < fontWidthsLarge.length; i++) {
                    fontOffsetsLarge[i] = (short) (fontOffsetsLarge[i - 1] + fontWidthsLarge[i - 1]);
                }

                fontOffsetsSmall = new short[fontWidthsSmall.length];

                for (int i = 1; i < fontWidthsSmall.length; i++) {
                    fontOffsetsSmall[i] = (short) (fontOffsetsSmall[i - 1] + fontWidthsSmall[i - 1]);
                }
                break;

            case 6:
                loadMusic();
                break;

            case 7:
                // Every code starts as -1. Digits map to 0..9, lowercase letters to 10..35, and
                // the listed punctuation and accented codes follow from 36. Uppercase letters are
                // folded to lowercase before lookup.
                charIndexMap = new byte[256];

                for (int i = 0; i < charIndexMap.length; i++) {
                    charIndexMap[i] = -1;
                }

                for (int i = 48; i < 58; i++) {
                    charIndexMap[i] = (byte) (i - 48);
                }

                for (int i = 97; i <= 122; i++) {
                    charIndexMap[i] = (byte) (10 + (i - 97));
                }

                charIndexMap[47] = 36;
                charIndexMap[33] = 37;
                charIndexMap[58] = 38;
                charIndexMap[63] = 39;
                charIndexMap[46] = 40;
                charIndexMap[45] = 41;
                charIndexMap[39] = 42;
                charIndexMap[234] = 43;
                charIndexMap[233] = 44;
                charIndexMap[232] = 45;
                charIndexMap[231] = 46;
                charIndexMap[246] = 47;
                charIndexMap[34] = 48;
                charIndexMap[224] = 49;
                charIndexMap[44] = 50;
                charIndexMap[250] = 51;
                charIndexMap[241] = 52;
                charIndexMap[226] = 53;
                charIndexMap[243] = 54;
                charIndexMap[170] = 55;
                charIndexMap[161] = 56;
                charIndexMap[237] = 57;
                charIndexMap[242] = 58;
                charIndexMap[228] = 59;
                charIndexMap[252] = 60;
                charIndexMap[236] = 61;
                charIndexMap[249] = 62;
                charIndexMap[191] = 63;
                charIndexMap[244] = 64;
                charIndexMap[223] = 65;
                charIndexMap[156] = 66;
                charIndexMap[225] = 67;
                break;

            case 8: {
                // Loads the texts for languageId and the per-language strings for screen 0.
                // textBlockCount, set here, sizes the list on screen 0 in step 9.
                loadTexts(true);
                StringBuffer sb = new StringBuffer(30);

                for (int i = 65; i <= 90; i++) {
                    sb.append((char) i);
                }

                sb.append(' ');
                break;
            }

            case 9:
                // Reads the menu screens. A save with no high scores gets the default table.
                loadMenuTable();

                if (highScoreCount == 0) {
                    loadDefaultHighScores();
                }

                // Track 0 is the one restarted when the canvas becomes visible again.
                currentTrack = 0;
                break;
        }

        stateStep++;
    }

    /**
     * Runs the collector and sleeps the calling frame thread, so no frame is painted meanwhile. An
     * interrupt just ends the sleep early.
     */
    private static void pauseThread(int millis) {
        System.gc();

        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the progress bar and advances stateStep, which is what moves the level loader from one
     * step to the next. After a pause, the screen is cleared and the background redrawn first.
     */
    private static void drawLoadingBar(Graphics g) {
        if (showProgress) {
            fillScreen(g, 3147520);
            drawBackground(g);
        }

        g.setColor(65280);
        // The bar sits at y = 176 - 8 - 3 - 10 = 155 and is one font height tall.
        int y = 176 - fontHeight - 3 - 10;
        g.setClip(4, y, 125, fontHeight + 1);
        g.drawRect(4, y, 124, fontHeight);
        // The filled width is stateStep * 124 / progressMax, rounded down by integer division:
        // step 7 of 21 gives 41 pixels.
        g.fillRect(4, y, stateStep * 124 / progressMax, fontHeight);
        stateStep++;
    }

    /**
     * Creates one group of units per call, for load steps 2 to 7 (types 0 to 5). Odd levels also
     * get a helper unit and effect slots 18..20.
     */
    private static void createSprites(int type) {
        switch (type) {
            case 0:
                playerSprite = new Unit(7, 127, 2, 3, (byte) 7, 100, 285);

                if ((levelIndex & 1) == 1) {
                    helperSprite = new Unit(10, 200, 20, 0, (byte) 24, 0, 0);
                }
                break;

            case 1:
                for (int i = 8; i < 13; i++) {
                    enemySprites[i] = new Unit(6, 1, 12, 0, (byte) 23, 0, 0);
                }

                enemySprites[4] = new Unit(6, 3, 12, 2, (byte) 23, 0, 0);
                break;

            case 2:
                for (int i = 5; i < 8; i++) {
                    enemySprites[i] = new Unit(6, 3, 12, 3, (byte) 23, 0, 0);
                }
                break;

            case 3:
                for (int i = 1; i < 4; i++) {
                    enemySprites[i] = new Unit(6, 2, 12, 1, (byte) 23, 0, 0);
                }

                enemySprites[0] = new Unit(6, 0, 12, 4, (byte) 23, 0, 0);
                break;

            case 4:
                for (int i = 13; i < 18; i++) {
                    enemySprites[i] = new Unit(6, 5, 16, 56, (byte) 31, 0, 0);
                }
                break;

            case 5:
                if ((levelIndex & 1) == 1) {
                    for (int i = 18; i < 21; i++) {
                        enemySprites[i] = new Unit(6, 6, 18, 0, (byte) 36, 0, 0);
                        enemySprites[i].anim.helpable = false;
                    }
                }

                enemySprites[21] = new Unit(6, 7, 13, 0, (byte) 26, 0, 0);
                break;
        }
    }

    /**
     * Releases every effect, the cursor and the helper and nulls them, so the next load builds
     * them fresh.
     */
    private static void releaseSprites() {
        for (int i = 0; i < 22; i++) {
            if (enemySprites[i] != null) {
                enemySprites[i].release(true);
                enemySprites[i] = null;
            }
        }

        if (playerSprite != null) {
            playerSprite.release(true);
            playerSprite = null;
        }

        if (helperSprite != null) {
            helperSprite.release(true);
            helperSprite = null;
        }
    }

    /**
     * Even levels use images 9, 7 and 8, odd levels image 24. unloadGameImages frees only 9 or 24
     * and keeps 7 and 8.
     */
    private static void loadGameImages() {
        if ((levelIndex & 1) == 0) {
            loadImage(9);
            loadImage(7);
            loadImage(8);
        } else {
            loadImage(24);
        }
    }

    private static void unloadGameImages() {
        if ((levelIndex & 1) == 0) {
            images[9] = null;
        } else {
            images[24] = null;
        }
    }

    /**
     * Tears a level down in order: map data, HUD arrays, every sprite set except 19, image 12,
     * objects, units, the sprite table and the sort buffers. Sprite set 19 stays loaded because
     * menuSprite, drawn on the score and high-score screens, reads its frame tables.
     */
    private static void leaveLevel(boolean returnToMenu) {
        if (level != null) {
            TileMap.clearLevelData();
        }

        clearSpriteData();

        for (int i = 0; i < spriteCount; i++) {
            if (i != 19) {
                Sprite.unload(i);
            }
        }

        images[12] = null;

        if (level != null) {
            TileMap.unloadObjects();
            level = null;
        }

        releaseSprites();
        unloadSpriteTable();
        sortKeys = null;
        sortIndices = null;

        // With returnToMenu, a finished campaign (savedLevel -1) goes to screen 18 and clears the
        // totals, a single level goes back to list screen 3, and a campaign still in progress
        // changes no screen here. The record is saved in every case.
        if (returnToMenu) {
            if (gameStarted) {
                if (savedLevel == -1) {
                    setScreen((byte) 18);
                    screenState = 3;
                    totalScore = 0;
                    bonusCount = 0;
                }
            } else {
                setScreen((byte) 3);
                screenState = 3;
            }

            saveOrLoadRecord(true);
        }
    }

    private static void unloadTitleImage() {
        images[2] = null;
    }

    /**
     * Loads image 2, the background drawn by drawBackground and freed by unloadTitleImage.
     */
    private static void loadTitleImage() {
        loadImage(2);
    }

    /**
     * Centres image 2 at the top, at x = (132 - width) >> 1, and fills the remaining height with
     * the background colour.
     */
    private static void drawBackground(Graphics g) {
        g.drawImage(images[2], 132 - imageWidths[2] >> 1, 0, 20);
        g.setColor(3147520);
        g.fillRect(0, imageHeights[2], 132, 176 - imageHeights[2]);
    }

    /**
     * Per-frame dispatch on screenState. soundTicks counts every frame for the track switching
     * guard in startTrack.
     */
    private void renderState(Graphics g) {
        soundTicks++;

        switch (screenState) {
            case 0:
            case 1: {
                // Screen state 0 shows image 0 and state 1 shows image 1, both centred, while one
                // init step runs per frame.
                int imageIndex = 0 + screenState;

                // First splash frame: loads image 0 and starts the 2-second timer.
                if (imageIndex == 0 && images[0] == null) {
                    splashStart = System.currentTimeMillis();
                    loadImage(imageIndex);
                    fadeColor = 16777215;
                    pauseTime = 0L;
                }

                fillScreen(g, fadeColor);
                drawSprite(g, (byte) imageIndex, 0, 0, imageWidths[imageIndex], imageHeights[imageIndex],
                        132 - imageWidths[imageIndex] >> 1, 176 - imageHeights[imageIndex] >> 1, 0, false);
                runInitStep();

                // pauseTime is subtracted so time spent hidden does not count; 2000 ms of visible
                // time must pass.
                if (System.currentTimeMillis() - splashStart - pauseTime >= 2000L) {
                    if (screenState == 0) {
                        try {
                            images[1] = Image.createImage("/logo.png");
                            imageWidths[1] = images[1].getWidth();
                            imageHeights[1] = images[1].getHeight();
                        } catch (Exception e) {
                        }

                        screenState++;
                    } else if (screenState == 1 && stateStep > 9) {
                        loadImage(imageIndex + 1);

                        if (imageIndex + 1 == 2) {
                            loadTitleImage();
                        }

                        screenState++;
                        fadeColor = 3147520;
                        images[0] = images[1] = null;
                        screenState = 3;

                        // Without a saved record, language screen 0 comes first. Otherwise screen
                        // 1 opens with the saved sound choice highlighted.
                        if (firstRun) {
                            setScreen((byte) 0);
                        } else {
                            setScreen((byte) 1);
                            menuSelection[1] = soundSetting;
                        }
                    }

                    // Restarts the 2-second timer for the second splash.
                    splashStart = System.currentTimeMillis();
                    pauseTime = 0L;
                    return;
                }

                return;
            }

            case 2:
                runGameFrame(g);
                return;

            case 3:
                drawMenuType(g, currentScreen);
                return;

            case 4:
                // Level loader: one step per frame, each followed by drawLoadingBar, which
                // advances stateStep. Step 21 finishes and switches to gameplay without drawing
                // the bar again.
                switch (stateStep) {
                    case 0:
                        pauseThread(300);
                        progressMax = 21;
                        fillScreen(g, 3147520);
                        drawBackground(g);
                        break;

                    case 1:
                        // The background image is freed unless a pause needs it redrawn during the
                        // load.
                        if (!showProgress) {
                            unloadTitleImage();
                        }

                        if (!skipIntro) {
                            if (spriteTable == null) {
                                loadSpriteTable();
                            }

                            // Frees image 3 or image 29, depending on whether the level is 6 or
                            // above.
                            if (levelIndex >= 6) {
                                images[3] = null;
                            } else {
                                images[29] = null;
                            }
                        }

                        pauseThread(300);
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Steps 2..7 create sprite groups 0..5.
                        createSprites(stateStep - 2);
                        break;

                    case 8:
                        if (!skipIntro) {
                            level = null;
                            level = new TileMap();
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
                        if (!skipIntro) {
                            // Steps 9..17 pass path stages 0..8 to level.startPath.
                            level.startPath(level.tileIndices, stateStep - 9);
                        }

                        if (stateStep == 17) {
                            TileMap.scrollInitialized = false;
                        }
                        break;

                    case 18:
                        TileMap.loadMask();
                        break;

                    case 19:
                        TileMap.loadObjects();

                        if (!skipIntro) {
                            pieceCount = 0;
                            visibleCount = 0;
                            sortKeys = null;
                            sortIndices = null;

                            // Sort buffers are sized to the number of layer 1 objects;
                            // drawSortedSprites fills only the visible ones.
                            for (int i = 0; i < maxSprites; i++) {
                                if (TileMap.objects[i] != null && TileMap.objects[i].anim.layer == 1) {
                                    pieceCount++;
                                }
                            }

                            sortKeys = new int[pieceCount];
                            sortIndices = new short[pieceCount];
                        }

                        // Reloads image 11 only when the level group changes. From level 6 on, its
                        // data takes a 64-byte block (20 * 3 + 4) from offset 113; below 6, no
                        // block is copied.
                        if (levelIndex >= 6 && levelGroup != 1 || levelIndex < 6 && levelGroup != 0) {
                            images[11] = null;

                            if (levelIndex >= 6) {
                                imageDataOffsets[11] = 113;
                            } else {
                                imageDataOffsets[11] = 0;
                            }

                            imageDataSizes[11] = 20;
                            levelGroup = (byte) (levelIndex < 6 ? 0 : 1);
                            loadImage(11);
                        }

                        resetLevel();

                        // For a selected unit of kind 0, the camera jumps straight to the path
                        // target instead of panning there.
                        if (TileMap.objects[selectedSprite].kind == 0) {
                            cameraX = targetX;
                            cameraY = targetY;
                        }
                        break;

                    case 20:
                        if (!skipIntro) {
                            TileMap.loadPathGraph();
                        }
                        break;

                    case 21:
                        drawLoadingBar(g);
                        // skipIntro is cleared here, so the sprite table is released below in
                        // every case.
                        skipIntro = false;
                        stateStep = 0;
                        score = 0;

                        for (int i = 0; i < scoreCounts.length; i++) {
                            scoreCounts[i] = 0;
                        }

                        gameState = 0;
                        doorCount = 0;
                        goalsReached = 0;
                        totalGoals = 0;
                        goalChanged = false;
                        enemyRemaining = 0;
                        specialCount = 0;
                        alarmCount = 0;

                        // The goal, door, special, alarm and category 0 counters are rebuilt from
                        // every object slot.
                        for (int i = 0; i < TileMap.objects.length; i++) {
                            countSpriteFlags(TileMap.objects[i]);
                        }

                        setMessage(null);
                        messagePending = false;
                        objectiveFlags = 0L;
                        resetInput();

                        if (!skipIntro) {
                            unloadSpriteTable();
                        }

                        loadGameImages();
                        // Prepares track 5 without starting it, so a later playTrack(5) only has
                        // to start the prepared Player.
                        startTrack(5);
                        screenState = 2;
                        // Play time runs from here; pauses add their share to elapsedMillis.
                        resumeTime = System.currentTimeMillis();
                        return;
                }

                drawLoadingBar(g);
                return;

            case 5:
                // Tears the level down. A running campaign then shows screen 17, unless screen 18
                // has already been chosen.
                leaveLevel(true);
                stateStep = 0;

                if (gameStarted && currentScreen != 18) {
                    setScreen((byte) 17);
                    screenState = 3;
                }
                return;

            case 6:
                drawIntro(g);
                return;
        }
    }

    /**
     * Draws one glyph by clipping to its cell and drawing the whole font strip shifted left by the
     * glyph's offset, so only that glyph shows. Font 4 is the large font (image 4, height 8),
     * anything else the small font (image 25, height 6). Returns the glyph width and restores the
     * play-area clip.
     */
    private static int drawCharacter(Graphics g, int ch, int x, int y, byte font) {
        if (ch >= 65 && ch <= 90) {
            ch += 32;
        }

        int offset = 0;
        byte index = charIndexMap[ch];
        byte width;

        if (font == 4) {
            width = fontWidthsLarge[index];
            g.setClip(x, y, width, fontHeight);
            g.drawImage(images[4], x - fontOffsetsLarge[index], y, 20);
        } else {
            width = fontWidthsSmall[index];
            g.setClip(x, y, width, fontBaseline);
            g.drawImage(images[25], x - fontOffsetsSmall[index], y, 20);
        }

        g.setClip(0, 0, 132, 158);
        return width;
    }

    /**
     * Width of text as drawText advances it in the large font. A space counts 2 pixels, and each
     * large glyph overlaps the next by one, so a 5-pixel glyph counts 4. Codes below 32 count
     * nothing.
     */
    private static int measureText(String text, byte font) {
        int total = 0;

        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);

            if (ch >= 65 && ch <= 90) {
                ch += 32;
            }

            if (ch >= 32) {
                if (ch == 32) {
                    total += 2;
                } else if (font == 4) {
                    total += fontWidthsLarge[charIndexMap[ch]] - 1;
                } else {
                    total += fontWidthsSmall[charIndexMap[ch]];
                }
            }
        }

        return total;
    }

    /**
     * Draws one or more lines of bitmap text and returns the start x. Bit 1 of align centres
     * within width, bit 8 aligns right, otherwise the text is left-aligned; bit 32 lifts small
     * text by its height. Centring text 40 pixels wide in 132 starts at x + 46. A newline moves
     * down fontHeight - 1 and returns to x, not to the aligned start. Nothing is drawn when the
     * font image is missing.
     */
    public static int drawText(Graphics g, String text, int x, int y, byte font, int align, int width) {
        int offset = 0;

        if (images[font] == null) {
            return 0;
        }

        int startX;

        if ((align & 1) != 0) {
            offset = width - measureText(text, font) >> 1;
            startX = x + offset;
        } else if ((align & 8) != 0) {
            offset = width - measureText(text, font);
            startX = x + offset;
        } else {
            startX = x;
        }

        if ((align & 32) != 0 && font == 25) {
            y -= fontBaseline;
        }

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch < 32) {
                if (ch == 10) {
                    y += fontHeight - 1;
                    offset = 0;
                }
            } else if (ch == 32) {
                offset += 2;
            } else {
                offset += drawCharacter(g, ch, x + offset, y, font) - 1;
            }
        }

        return startX;
    }

    /**
     * Replaces heldKeys with the new key's flag, so only the latest key counts as held; an
     * unmapped key clears it.
     */
    public final void keyPressed(int key) {
        heldKeys = keyCodeToFlag(key);
    }

    public final void keyRepeated(int keyCode) {
        heldKeys = keyCodeToFlag(keyCode);
    }

    /**
     * Clears the key's bit when it was the held one, and otherwise notes it in releasedKeys. Any
     * release drops the cursor speed back to 1.
     */
    public final void keyReleased(int key) {
        if ((heldKeys & keyCodeToFlag(key)) != 0) {
            heldKeys &= ~keyCodeToFlag(key);
        } else {
            releasedKeys |= keyCodeToFlag(key);
        }

        moveSpeed = 1;
    }

    /**
     * Maps device key codes to input flags, with 0 for unknown keys; codes -26 and 53 share flag
     * 4096. Elsewhere the flags are tested in pairs, for example 8192 | 16 = 8208 moves the cursor
     * right and 2048 | 8 = 2056 moves it left.
     */
    private static int keyCodeToFlag(int keyCode) {
        switch (keyCode) {
            case -62:
                return 16;

            case -61:
                return 8;

            case -60:
                return 4;

            case -59:
                return 2;

            case -26:
                return 4096;

            case -4:
                return 64;

            case -1:
                return 32;

            case 35:
                return 262144;

            case 42:
                return 131072;

            case 48:
                return 128;

            case 50:
                return 512;

            case 52:
                return 2048;

            case 53:
                return 4096;

            case 54:
                return 8192;

            case 56:
                return 32768;
        }

        return 0;
    }

    /**
     * Renders one frame, then derives pressedKeys from the held bits that were not held at the
     * previous paint. A press made during a frame is therefore seen on the next frame and lasts
     * exactly one frame. frameCounter counts these paints.
     */
    public final void paint(Graphics g) {
        if (painting) {
            return;
        }

        painting = true;
        renderState(g);
        painting = false;
        pressedKeys = ~prevKeys & heldKeys;
        prevKeys = heldKeys;
        frameCounter++;
    }

    /**
     * Makes this canvas current again, unless painting is suspended.
     */
    public final void refreshDisplay() {
        if (!paused) {
            Display.getDisplay(CMIDlet.midlet).setCurrent(this);
        }
    }

    public static void suspend() {
        paused = true;
    }

    /**
     * Called when the canvas is shown: forces full redraws of the menus and the HUD and lets the
     * frame thread restart the music. pauseTime becomes the length of the hide, so a canvas hidden
     * at 5000 and shown at 8000 gives 3000.
     */
    public final void showNotify() {
        visibleFlag = true;
        menuNeedsRedraw = true;
        redrawStatus = true;
        redrawHud = true;

        if (dirtyFlags != null) {
            dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
        }

        paused = false;
        pauseTime = System.currentTimeMillis() - pauseTime;
        menuDirty = true;
    }

    /**
     * Called when the canvas is hidden: stops frames, clears input and banks play time, and
     * gameplay switches to pause screen 8. The frame thread stops the music through
     * pauseRequested. pauseTime stores the moment of hiding.
     */
    public final void hideNotify() {
        pauseRequested = true;
        visibleFlag = false;
        long now = System.currentTimeMillis();
        paused = true;
        resetInput();

        if (screenState >= 2) {
            pauseGame();
        }

        if (screenState == 2) {
            setScreen((byte) 8);
            screenState = 3;
        }

        pauseTime = System.currentTimeMillis();
        menuDirty = true;
    }

    /**
     * Drops the HUD dirty flags and Unit's slot arrays. resetLevel creates them again for the next
     * level.
     */
    private static void clearSpriteData() {
        dirtyFlags = null;
        Unit.slotTimers = null;
        Unit.slotX = null;
        Unit.slotY = null;
    }

    /**
     * Restores per-level unit stats and event flags before play. Levels 5 and 11 get 50 more
     * primary ammo, 5 more secondary ammo and one more strike, i.e. 150, 30 and 5.
     */
    private static void resetLevel() {
        hintTimer = -1;
        Unit.statusOffset = 0;
        Unit.statusTimer = 0;
        Unit.strikeTimer = -10;
        Unit.boundLeft = -28;
        Unit.boundTop = -21;
        Unit.boundRight = 110;
        Unit.boundBottom = 83;
        Unit.primaryAmmoMax = 100;
        Unit.primaryAmmo = 100;
        Unit.secondaryAmmoMax = 25;
        Unit.secondaryAmmo = 25;
        Unit.strikeCountMax = 4;
        Unit.strikeCount = 4;
        Unit.medkitCount = 4;

        for (int i = 0; i < 3; i++) {
            Unit.slotFlags[i] = false;
        }

        if (levelIndex == 5 || levelIndex == 11) {
            Unit.primaryAmmoMax += 50;
            Unit.primaryAmmo += 50;
            Unit.secondaryAmmoMax += 5;
            Unit.secondaryAmmo += 5;
            Unit.strikeCountMax++;
            Unit.strikeCount++;
        }

        prevFacing = 0;
        // The HUD arrays are created fresh, with all three bars marked for the first paint.
        dirtyFlags = new boolean[3];
        dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
        Unit.resetPending = true;
        Unit.alarmActive = false;
        Unit.pushPending = false;
        Unit.carryPending = false;
        Unit.healPending = false;
        Unit.attackPending = false;
        Unit.frameEvent = false;
        Unit.attackStarted = false;
        Unit.primaryFired = false;
        Unit.secondaryFired = false;

        // Unit.evenLevel follows the parity of levelIndex.
        if ((levelIndex & 1) == 1) {
            Unit.evenLevel = false;
        } else {
            Unit.evenLevel = true;
        }

        Unit.slotTimers = new byte[9];
        Unit.slotX = new short[9];
        Unit.slotY = new short[9];

        for (int i = 0; i < 9; i++) {
            Unit.slotTimers[i] = 0;
            Unit.slotY[i] = 0;
            Unit.slotX[i] = 0;
        }

        blockedMove = false;
        redrawStatus = true;
        redrawHud = true;
    }

    /**
     * Frame loop of the thread started by the constructor. Each pass handles a pending pause,
     * restarts the music after the canvas reappears, waits 40 ms and then paints synchronously, so
     * one pass takes 40 ms plus the paint time. It ends when menu action 1 sets stopRequested, and
     * then destroys the MIDlet.
     */
    public final void run() {
        stopRequested = false;

        while (!stopRequested) {
            if (pauseRequested) {
                pauseRequested = false;
                stopTrack();
                resetInput();

                if (screenState == 2) {
                    pauseGame();
                    setScreen((byte) 8);
                    screenState = 3;
                }
            }

            if (visibleFlag) {
                visibleFlag = false;

                // Music resumes only outside the loader and menu screens 0, 1, 8 and 9, and not
                // when the paused track was 2 or 3 or the current track is 5.
                if (soundOn && screenState != 4 && currentScreen > 1 && currentScreen != 8
                        && pausedTrack != 2 && pausedTrack != 3 && currentScreen != 9 && currentTrack != 5) {
                    playTrack(currentTrack);
                }

                if (screenState == 0) {
                    resetInput();
                }
            }

            frameStart = System.currentTimeMillis();

            // wait for the 40 ms frame period
            while (System.currentTimeMillis() - frameStart < 40L) {
                Thread.yield();
            }

            if (!paused) {
                repaint();
                // serviceRepaints blocks until paint has run, which keeps one paint per pass.
                serviceRepaints();
            }
        }

        CMIDlet.midlet.destroyApp(true);
    }

    /**
     * Loops because a single read may return fewer bytes than asked. The buffer is full when this
     * returns.
     */
    private static void readFully(InputStream is, byte[] buffer) throws IOException {
        int offset = 0;

        while (offset < buffer.length) {
            offset += is.read(buffer, offset, buffer.length - offset);
        }
    }

    /**
     * Reads a resource whose first four bytes give the payload length and returns the payload, or
     * null when anything fails. Names start with '/', so they resolve from the root of the archive
     * whatever class is used for the lookup.
     */
    public static byte[] readResource(String name) {
        byte[] data = null;

        try {
            resourceStream = name.getClass().getResourceAsStream(name);
            // resources start with a little-endian 32-bit length
            int size = (resourceStream.read() & 255)
                    + ((resourceStream.read() & 255) << 8)
                    + ((resourceStream.read() & 255)
                    + ((resourceStream.read() & 255) << 8) << 16);
            // For header bytes 16, 39, 0, 0 the size is 16 + 39 * 256 = 10000.
            data = new byte[size];
            readFully(resourceStream, data);
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Draws a width by height region of image index at (x, y) by clipping and offsetting the whole
     * image. Regions wholly off screen are skipped, and the bottom 18 rows count as off screen
     * unless ignoreUiMargin is set.
     */
    public static void drawSprite(Graphics g, byte index, int srcX, int srcY, int width, int height, int x, int y, int flip, boolean ignoreUiMargin) {
        if (x + width >= 0 && y + height >= 0 && x < 132 && (y < 158 || ignoreUiMargin)) {
            // With flip, the region is taken from the mirrored x, imageWidth - srcX - width: image
            // width 100, srcX 10 and width 20 give 70.
            int sx = flip != 0 ? imageWidths[index] - srcX : srcX;

            if (flip != 0) {
                sx -= width;
            }

            // clipRect intersects with the current clip, so a caller's clip still applies.
            // Afterwards the clip is reset to the play area during gameplay and to the full screen
            // otherwise.
            g.clipRect(x, y, width, height);
            g.drawImage(images[index], x - sx, y - srcY, 20);

            if (screenState == 2 && !ignoreUiMargin) {
                g.setClip(0, 0, 132, 158);
            } else {
                g.setClip(0, 0, 132, 176);
            }
        }
    }

    /**
     * Starts the blinking bottom-bar message, or stops it when message is null. The text is
     * wrapped at 122 pixels and the lines are spread over the 18-pixel bar; one line gives a gap
     * of (18 - 8) / 2 = 5. The phase count is (3 + lines - 1) * 2, so a one-line message blinks
     * through 6 phases.
     */
    private static void setMessage(String message) {
        menuLineCount = 0;

        if (message != null) {
            wrapText(message, 122);
            lineSpacing = (18 - menuLineCount * fontHeight) / (menuLineCount + 1);
            scrollDelay = 10;
            scrollFrames = 3 + (menuLineCount > 1 ? menuLineCount - 1 : 0) << 1;
        } else {
            scrollDelay = 0;
            scrollFrames = 0;
        }
    }

    private static void showMessage(int textId, int flag, boolean details) {
        objectiveFlags |= (long) flag;
        menuLineCount = 0;
        hasOptionalLine = details;
        wrapText(getText(textId), 116);
        addMenuLine("");
        wrapText(getText(146), 116);

        if (hasOptionalLine) {
            wrapText(getText(147), 116);
        }

        messagePending = true;
        scrollOffset = 0;
    }

    /**
     * Opens the modal panel without the optional line.
     */
    private static void queueMessage(int textId, int flag) {
        showMessage(textId, flag, false);
    }

    /**
     * Paints the 18-pixel bar below the play area: either the blinking message, or the HUD for the
     * selected unit, repainting only the parts marked dirty.
     */
    private static void drawMessageBar(Graphics g) {
        if (scrollFrames > 0) {
            g.setClip(0, 158, 132, 18);
            g.setColor(2101248);
            g.fillRect(0, 158, 132, 18);

            // the message blinks: text only on even phases
            if ((scrollFrames & 1) == 0) {
                int y = 158 + lineSpacing;

                for (int i = 0; i < menuLineCount; i++) {
                    drawText(g, menuLines[i], 0, y, (byte) 4, 1, 132);
                    y += fontHeight + lineSpacing;
                }
            }

            // Even phases show the text for 11 frames and odd phases are blank for 6, because
            // scrollDelay counts from 10 or 5 down to below 0.
            scrollDelay--;

            if (scrollDelay < 0) {
                scrollFrames--;
                scrollDelay = (scrollFrames & 1) == 0 ? 10 : 5;
            }

            // When the message ends, the whole HUD is redrawn over it.
            if (scrollFrames <= 0) {
                Unit.statusOffset = 0;
                redrawStatus = true;
                redrawHud = true;
                dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
            }
        } else {
            // redrawHud repaints the HUD. Kind 3 units use paintHud; other kinds repaint all three
            // slots after redrawStatus, or only the previous and current slot after a change of
            // selection.
            if (redrawHud) {
                g.setClip(0, 158, 132, 18);
                g.setColor(2101248);

                if (TileMap.objects[selectedSprite] != null) {
                    switch (TileMap.objects[selectedSprite].kind) {
                        case 3:
                            Unit.paintHud(g);
                            TileMap.objects[selectedSprite].paintAll();
                            break;

                        default:
                            if (redrawStatus) {
                                for (byte i = 2; i >= 0; i--) {
                                    Unit.paintSlot(g, i);
                                }
                            } else {
                                if (prevSelected != selectedSprite) {
                                    Unit.paintSlot(g, prevSelected);
                                    prevSelected = selectedSprite;
                                }

                                Unit.paintSlot(g, selectedSprite);
                            }
                            break;
                    }
                }

                redrawStatus = false;
                redrawHud = false;
            }

            // Per-frame parts: kind 3 draws the border while flashTimer runs, and other kinds
            // repaint their dirty bars and, after redrawSprites, the slot frames.
            if (TileMap.objects[selectedSprite] != null) {
                switch (TileMap.objects[selectedSprite].kind) {
                    case 3:
                        if (TileMap.objects[selectedSprite].flashTimer > 0) {
                            drawFrame(g);
                        }
                        break;

                    default:
                        for (byte i = 0; i < 3; i++) {
                            if (dirtyFlags[i]) {
                                Unit.paintSlotBar(g, i);
                                dirtyFlags[i] = false;
                            }
                        }

                        if (redrawSprites) {
                            redrawSprites = false;
                            Unit.paintSlotFrames(g);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Draws a 4-pixel border around the 132 by 158 play area.
     */
    public static void drawFrame(Graphics g) {
        g.setColor(10489866);
        g.setClip(0, 0, 132, 176);
        g.fillRect(0, 0, 132, 4);
        g.fillRect(0, 0, 4, 158);
        g.fillRect(0, 154, 132, 4);
        g.fillRect(128, 0, 4, 158);
    }

    /**
     * Pulls the cursor back so that it and the selected unit's frame fit within one 132 by 158
     * screen. cursorOffsetX and cursorOffsetY are the cursor frame's offsets, cursorWidth and
     * cursorHeight its size, and unitLeft..unitBottom the selected unit's frame edges.
     */
    private static void constrainPlayer() {
        short cursorOffsetX = (short) (Sprite.frameOffsetX[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]] & 255);
        short cursorOffsetY = (short) (Sprite.frameOffsetY[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]] & 255);
        short cursorWidth = Sprite.frameWidth[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]];
        short cursorHeight = Sprite.frameHeight[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]];
        short unitLeft = (short) (TileMap.objects[selectedSprite].anim.posX - (Sprite.frameOffsetX[TileMap.objects[selectedSprite].charType][Sprite.frameIndices[TileMap.objects[selectedSprite].charType][TileMap.objects[selectedSprite].anim.animFrame][0]] & 255));
        short unitTop = (short) (TileMap.objects[selectedSprite].anim.posY - (Sprite.frameOffsetY[TileMap.objects[selectedSprite].charType][Sprite.frameIndices[TileMap.objects[selectedSprite].charType][TileMap.objects[selectedSprite].anim.animFrame][0]] & 255));
        short unitRight = (short) (unitLeft + Sprite.frameWidth[TileMap.objects[selectedSprite].charType][Sprite.frameIndices[TileMap.objects[selectedSprite].charType][TileMap.objects[selectedSprite].anim.animFrame][0]]);
        short unitBottom = (short) (unitTop + Sprite.frameHeight[TileMap.objects[selectedSprite].charType][Sprite.frameIndices[TileMap.objects[selectedSprite].charType][TileMap.objects[selectedSprite].anim.animFrame][0]]);

        // Horizontal example: unit right edge 300, cursor posX 150, frame width 20 and offset 10
        // give 300 - 150 + 20 - 10 = 160 > 132, so posX becomes 300 + 20 - 10 - 132 = 178.
        if (unitRight - playerSprite.anim.posX + cursorWidth - cursorOffsetX > 132) {
            playerSprite.anim.posX = unitRight + cursorWidth - cursorOffsetX - 132;
        } else if (playerSprite.anim.posX - unitLeft + cursorWidth - cursorOffsetX > 132) {
            playerSprite.anim.posX = unitLeft - cursorWidth + cursorOffsetX + 132;
        }

        // Vertically the limit is 158, and the position formula uses 176 - 18, the same value.
        if (unitBottom - playerSprite.anim.posY + cursorHeight - cursorOffsetY > 158) {
            playerSprite.anim.posY = unitBottom + cursorHeight - cursorOffsetY - 176 + 18;
        } else if (playerSprite.anim.posY - unitTop + cursorHeight - cursorOffsetY > 158) {
            playerSprite.anim.posY = unitTop - cursorHeight + cursorOffsetY + 176 - 18;
        }
    }

    /**
     * Chooses the camera for this frame. Kind 3 units look ahead; otherwise the view centres
     * between the unit and the cursor, and while pathing the camera pans step by step toward its
     * target.
     */
    private static void updateCamera() {
        if (TileMap.objects[selectedSprite] == null) {
            return;
        }

        int unitX = TileMap.objects[selectedSprite].anim.posX;
        int unitY = TileMap.objects[selectedSprite].anim.posY;
        int screenX;
        int screenY;

        if (TileMap.objects[selectedSprite].kind == 3) {
            // Kind 3 looks 32 pixels ahead in its facing direction. Subtracting 66 and 79, half of
            // 132 and of 158, centres that point, so facing 2 at x 400 gives 432 - 66 = 366.
            screenX = unitX + (directionVectors[TileMap.objects[selectedSprite].direction][0] << 5);
            screenY = unitY + (directionVectors[TileMap.objects[selectedSprite].direction][1] << 5);
            screenX -= 66;

            if (screenX < 0) {
                screenX = 0;
            }

            if (screenX > TileMap.maxScrollX) {
                screenX = TileMap.maxScrollX;
            }

            screenY -= 79;

            if (screenY <= 0) {
                screenY = 0;
            } else if (screenY >= TileMap.maxScrollY) {
                screenY = TileMap.maxScrollY;
            }
        } else if (!pathing) {
            short cursorLeft = (short) (playerSprite.anim.posX - (Sprite.frameOffsetX[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]] & 255));
            short cursorTop = (short) (playerSprite.anim.posY - (Sprite.frameOffsetY[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]] & 255));
            short cursorRight = (short) (cursorLeft + Sprite.frameWidth[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]]);
            short cursorBottom = (short) (cursorTop + Sprite.frameHeight[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]]);
            short unitLeft = (short) (TileMap.objects[selectedSprite].anim.posX - (Sprite.frameOffsetX[TileMap.objects[selectedSprite].charType][Sprite.frameIndices[TileMap.objects[selectedSprite].charType][TileMap.objects[selectedSprite].anim.animFrame][0]] & 255));
            short unitTop = (short) (TileMap.objects[selectedSprite].anim.posY - (Sprite.frameOffsetY[TileMap.objects[selectedSprite].charType][Sprite.frameIndices[TileMap.objects[selectedSprite].charType][TileMap.objects[selectedSprite].anim.animFrame][0]] & 255));
            short unitRight = (short) (unitLeft + Sprite.frameWidth[TileMap.objects[selectedSprite].charType][Sprite.frameIndices[TileMap.objects[selectedSprite].charType][TileMap.objects[selectedSprite].anim.animFrame][0]]);
            short unitBottom = (short) (unitTop + Sprite.frameHeight[TileMap.objects[selectedSprite].charType][Sprite.frameIndices[TileMap.objects[selectedSprite].charType][TileMap.objects[selectedSprite].anim.animFrame][0]]);
            int playerX = playerSprite.anim.posX;
            int playerY = playerSprite.anim.posY;

            // center the view between the unit and the cursor
            if (playerX > unitX) {
                // Halving the difference gives the midpoint: cursor 200 and unit 100 give 200 - 50
                // = 150, which becomes 84 after subtracting 66.
                screenX = playerX - (playerX - unitX >> 1);
            } else {
                screenX = unitX - (unitX - playerX >> 1);
            }

            if (playerY > unitY) {
                screenY = playerY - (playerY - unitY >> 1);
            } else {
                screenY = unitY - (unitY - playerY >> 1);
            }

            screenX -= 66;
            screenY -= 79;

            if (selectedSprite != 1) {
                constrainPlayer();
            }

            // If a kind 1 unit and the cursor still do not fit, the camera aligns to one of their
            // edges and blockedMove is set. It is recomputed on every frame with a kind 1 unit
            // selected.
            if (TileMap.objects[selectedSprite] != null && TileMap.objects[selectedSprite].kind == 1) {
                blockedMove = false;

                if (unitRight - cursorLeft > 132) {
                    screenX = cursorLeft;
                    blockedMove = true;
                } else if (cursorRight - unitLeft > 132) {
                    screenX = cursorRight - 132;
                    blockedMove = true;
                }

                if (unitBottom - cursorTop > 158) {
                    screenY = cursorTop;
                    blockedMove = true;
                } else if (cursorBottom - unitTop > 158) {
                    screenY = cursorBottom - 176 + 18;
                    blockedMove = true;
                }
            }

            if (screenX < 0) {
                screenX = 0;
            }

            if (screenX > TileMap.maxScrollX) {
                screenX = TileMap.maxScrollX;
            }

            if (screenY <= 0) {
                screenY = 0;
            } else if (screenY >= TileMap.maxScrollY) {
                screenY = TileMap.maxScrollY;
            }
        } else {
            int distanceY = Math.abs(cameraY - targetY);
            int distanceX = Math.abs(cameraX - targetX);

            // Panning ends once both axes are within 20 pixels of the target; the next frame
            // centres as usual.
            if (distanceY < 20 && distanceX < 20) {
                pathing = false;
                return;
            }

            // Bresenham steps toward the target, at most 20 per frame
            int steps = 20;
            screenX = cameraX;
            screenY = cameraY;

            // The major axis advances one pixel per step, and lineError decides when the minor
            // axis steps, using the doubled deltas from setPathTarget.
            if (deltaX > deltaY) {
                for (; screenX != targetX && steps > 0; steps--) {
                    if (lineError >= 0) {
                        screenY += stepY;
                        lineError -= deltaX;
                    }

                    screenX += stepX;
                    lineError += deltaY;
                }
            } else {
                for (; screenY != targetY && steps > 0; steps--) {
                    if (lineError >= 0) {
                        screenX += stepX;
                        lineError -= deltaY;
                    }

                    screenY += stepY;
                    lineError += deltaX;
                }
            }
        }

        cameraX = screenX;
        cameraY = screenY;
    }

    /**
     * Raises moveSpeed by 2 while it is below 44. From 1 it passes 3, 5, ..., 43 and stops at 45,
     * where movePlayer moves (45 >> 2) + 1 = 12 pixels per frame.
     */
    private static void accelerate() {
        if (moveSpeed < maxMoveSpeed) {
            moveSpeed += accelStep;
        }
    }

    /**
     * For a kind 3 unit, checks the cursor, kept in screen coordinates, against a region on the
     * unit's facing side: per direction, one or two edges move to 23 pixels past the unit's screen
     * position. With enforceBounds, a cursor outside the region returns false; otherwise, and
     * after a pass, the cursor is clamped to minX..maxX - 1 and minY..maxY - 1.
     */
    public static boolean canMoveTo(boolean enforceBounds, int deltaX, int deltaY) {
        int screenX = TileMap.objects[selectedSprite].anim.posX - cameraX;
        int screenY = TileMap.objects[selectedSprite].anim.posY - cameraY;
        int minX = 0;
        int maxX = 132;
        int minY = 0;
        int maxY = 158;

        switch (TileMap.objects[selectedSprite].direction) {
            case 0:
                minX = screenX + 23;

                // Near a map edge the cardinal directions also shift the cursor by the delta
                // again, set the unit's animation to its direction, and put the cursor back to
                // playerSprite's position minus the camera when it passes the edge limit.
                if (playerSprite.anim.posY < 66) {
                    TileMap.objects[selectedSprite].anim.animFrame = TileMap.objects[selectedSprite].direction;
                    playerSprite.cursorY += deltaY;

                    if (playerSprite.cursorY < 66 - cameraY) {
                        playerSprite.cursorY = playerSprite.anim.posY - cameraY;
                    }
                }
                break;

            case 1:
                minX = screenX + 23;
                minY = screenY + 23;
                TileMap.objects[selectedSprite].anim.animFrame = TileMap.objects[selectedSprite].direction;
                break;

            case 2:
                minY = screenY + 23;

                if (playerSprite.anim.posX > TileMap.maxScrollX + 132 - 66) {
                    TileMap.objects[selectedSprite].anim.animFrame = TileMap.objects[selectedSprite].direction;
                    playerSprite.cursorX += deltaX;

                    if (playerSprite.cursorX > 66 + TileMap.maxScrollX - cameraX) {
                        playerSprite.cursorX = playerSprite.anim.posX - cameraX;
                    }
                }
                break;

            case 3:
                maxX = screenX - 23;
                minY = screenY + 23;
                TileMap.objects[selectedSprite].anim.animFrame = TileMap.objects[selectedSprite].direction;
                break;

            case 4:
                maxX = screenX - 23;

                if (playerSprite.anim.posY > TileMap.maxScrollY + 176 - 66) {
                    TileMap.objects[selectedSprite].anim.animFrame = TileMap.objects[selectedSprite].direction;
                    playerSprite.cursorY += deltaY;

                    if (playerSprite.cursorY > 110 + TileMap.maxScrollY - cameraY) {
                        playerSprite.cursorY = playerSprite.anim.posY - cameraY;
                    }
                }
                break;

            case 5:
                maxX = screenX - 23;
                maxY = screenY - 23;
                TileMap.objects[selectedSprite].anim.animFrame = TileMap.objects[selectedSprite].direction;
                break;

            case 6:
                maxY = screenY - 23;

                if (playerSprite.anim.posX < 66) {
                    TileMap.objects[selectedSprite].anim.animFrame = TileMap.objects[selectedSprite].direction;
                    playerSprite.cursorX += deltaX;

                    if (playerSprite.cursorX < 66 - cameraX) {
                        playerSprite.cursorX = playerSprite.anim.posX - cameraX;
                    }
                }
                break;

            case 7:
                minX = screenX + 23;
                maxY = screenY - 23;
                TileMap.objects[selectedSprite].anim.animFrame = TileMap.objects[selectedSprite].direction;
                break;
        }

        if (enforceBounds) {
            if (playerSprite.cursorX < minX || playerSprite.cursorY < minY || playerSprite.cursorX > maxX || playerSprite.cursorY > maxY) {
                return false;
            }
        }

        if (playerSprite.cursorX < minX) {
            playerSprite.cursorX = minX;
        }

        if (playerSprite.cursorY < minY) {
            playerSprite.cursorY = minY;
        }

        if (playerSprite.cursorX >= maxX) {
            playerSprite.cursorX = maxX - 1;
        }

        if (playerSprite.cursorY >= maxY) {
            playerSprite.cursorY = maxY - 1;
        }

        return true;
    }

    /**
     * Moves the cursor one step. For a kind 3 unit it moves in screen coordinates and the move is
     * undone when canMoveTo rejects it. Otherwise it moves (moveSpeed >> 2) + 1 pixels in world
     * coordinates, is clamped to the map, kept on one screen with the unit, and an idle unit turns
     * to face it.
     */
    public static void movePlayer(int dx, int dy) {
        if (TileMap.objects[selectedSprite].kind == 3) {
            playerSprite.cursorX += dx;
            playerSprite.cursorY += dy;

            if (!canMoveTo(true, dx, dy)) {
                playerSprite.cursorX -= dx;
                playerSprite.cursorY -= dy;
            }

            TileMap.objects[selectedSprite].anim.animFrame = TileMap.objects[selectedSprite].direction;
        } else {
            playerMoved = true;
            dx = dx > 0 ? (moveSpeed >> 2) + 1 : (dx == 0 ? 0 : -(moveSpeed >> 2) - 1);
            dy = dy > 0 ? (moveSpeed >> 2) + 1 : (dy == 0 ? 0 : -(moveSpeed >> 2) - 1);
            playerSprite.anim.posX += dx;
            playerSprite.anim.posY += dy;
            short cursorOffsetX = (short) (Sprite.frameOffsetX[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]] & 255);
            short cursorOffsetY = (short) (Sprite.frameOffsetY[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]] & 255);
            short cursorWidth = Sprite.frameWidth[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]];
            short cursorHeight = Sprite.frameHeight[playerSprite.charType][Sprite.frameIndices[playerSprite.charType][playerSprite.anim.animFrame][0]];

            if (playerSprite.anim.posX < cursorOffsetX) {
                playerSprite.anim.posX = cursorOffsetX;
            }

            if (playerSprite.anim.posY < cursorOffsetY) {
                playerSprite.anim.posY = cursorOffsetY;
            }

            // The right limit keeps the frame within maxScrollX + 132, and the bottom limit leaves
            // out the 18-pixel bar.
            if (playerSprite.anim.posX >= TileMap.maxScrollX + 132 - cursorWidth + cursorOffsetX) {
                playerSprite.anim.posX = TileMap.maxScrollX + 132 - cursorWidth + cursorOffsetX - 1;
            }

            if (playerSprite.anim.posY >= TileMap.maxScrollY - 18 + 176 - cursorHeight + cursorOffsetY) {
                playerSprite.anim.posY = TileMap.maxScrollY - 18 + 176 - cursorHeight + cursorOffsetY - 1;
            }

            if (selectedSprite != 1) {
                constrainPlayer();
            }

            // When the unit's actionState is not 1, the cursor's actionState is set to 1 and the
            // unit turns toward the cursor through Unit.directionOf.
            if (TileMap.objects[selectedSprite].actionState != 1) {
                playerSprite.actionState = 1;
                TileMap.objects[selectedSprite].direction = Unit.directionOf(playerSprite.anim.posX - TileMap.objects[selectedSprite].anim.posX, playerSprite.anim.posY - TileMap.objects[selectedSprite].anim.posY);
            }
        }
    }

    /**
     * Moves selectedSprite to the next non-null slot among 0, 1 and 2, wrapping after 2, and marks
     * the HUD for repaint. prevSelected keeps the old index for drawMessageBar.
     */
    public static void cycleSelection() {
        prevSelected = selectedSprite;

        do {
            if (selectedSprite == 2) {
                selectedSprite = 0;
            } else {
                selectedSprite++;
            }
        } while (TileMap.objects[selectedSprite] == null);

        redrawHud = true;
        redrawSprites = true;
        Unit.carryPending = false;
    }

    /**
     * Places the cursor 16 pixels in front of the selected unit, except for kind 3. It unfreezes
     * every category 2 kind 3 object when the unit is kind 2 and freezes them otherwise, sets
     * cursor animation 0 or 4, and pans the camera to the cursor.
     */
    public static void interactWithSprite() {
        if (TileMap.objects[selectedSprite].kind != 3) {
            playerSprite.setPosition(TileMap.objects[selectedSprite].anim.posX + (directionVectors[TileMap.objects[selectedSprite].direction][0] << 4), TileMap.objects[selectedSprite].anim.posY + (directionVectors[TileMap.objects[selectedSprite].direction][1] << 4));
        }

        if (TileMap.objects[selectedSprite].kind == 2) {
            for (int i = 0; i < maxSprites; i++) {
                if (TileMap.objects[i] != null && TileMap.objects[i].category == 2 && TileMap.objects[i].kind == 3) {
                    TileMap.objects[i].anim.frozen = false;
                }
            }
        } else {
            for (int i = 0; i < maxSprites; i++) {
                if (TileMap.objects[i] != null && TileMap.objects[i].category == 2 && TileMap.objects[i].kind == 3) {
                    TileMap.objects[i].anim.frozen = true;
                }
            }
        }

        if (TileMap.objects[selectedSprite].kind != 3) {
            playerSprite.anim.setAnimation(0, 0);
        } else {
            playerSprite.anim.setAnimation(4, 0);
        }

        setPathTarget(playerSprite.anim.posX, playerSprite.anim.posY);
    }

    /**
     * Cursor logic for one frame. It picks heal targets, completes pending carry, heal, attack and
     * push orders once the unit is idle, then updates the cursor mode and turns held keys into
     * movement, orders or a change of selection.
     */
    private void updateInteraction() {
        if (playerSprite.anim.animFrame == 7) {
            boolean found = false;

            // Heal mode (animation 7) picks the damaged unit under the cursor among slots 0..2,
            // preferring the one with the largest posY.
            for (int i = 0; i < 3; i++) {
                if (TileMap.objects[i] != null && TileMap.objects[i].health < TileMap.objects[i].maxHealth && TileMap.objects[i].isUnderCursor()) {
                    if (!found) {
                        found = true;
                        TileMap.objects[selectedSprite].healTarget = i;
                    } else if (TileMap.objects[i].anim.posY > TileMap.objects[TileMap.objects[selectedSprite].healTarget].anim.posY) {
                        TileMap.objects[selectedSprite].healTarget = i;
                    }
                }
            }

            redrawSprites = true;
        } else if (activeSpriteCount == 3 && !Unit.healPending && TileMap.objects[2] != null && TileMap.objects[2].healTarget >= 0) {
            TileMap.objects[2].healTarget = -1;
            redrawSprites = true;
        }

        // While blocked, a held action key suppresses everything else this frame.
        if (blockedMove && (heldKeys & 4097) != 0) {
            return;
        }

        // A push timer is cancelled as soon as the cursor leaves push mode 6.
        if (playerSprite.anim.animFrame != 6 && Unit.pushTimer > 0) {
            Unit.pushTimer = -1;
            Unit.pushPending = false;
        }

        // An action press in a different cursor mode drops a pending carry, heal or attack.
        if ((heldKeys & 4097) != 0) {
            if (Unit.carryPending && playerSprite.anim.animFrame != 8) {
                Unit.carryPending = false;
            }

            if (Unit.healPending && playerSprite.anim.animFrame != 7) {
                Unit.healPending = false;
            }

            if (Unit.attackPending && playerSprite.anim.animFrame != 2) {
                Unit.attackPending = false;
            }
        }

        // A carry finishes when the unit is idle: the carried object's animation steps back by one
        // and the object is marked not helpable.
        if (Unit.carryPending && TileMap.objects[selectedSprite].actionState == 0) {
            Unit.carryPending = false;

            if (TileMap.objects[selectedSprite].health > 0 && TileMap.objects[Unit.carryTarget] != null && TileMap.objects[Unit.carryTarget].anim.helpable) {
                TileMap.objects[Unit.carryTarget].anim.setAnimation(TileMap.objects[Unit.carryTarget].anim.animFrame - 1, 0);
                TileMap.objects[Unit.carryTarget].anim.helpable = false;
            }
        }

        // A heal finishes when slot 2 is idle, and healDone is raised for the following frame; it
        // waits while slot 2 is empty.
        if (Unit.healPending && TileMap.objects[2] != null && TileMap.objects[2].actionState == 0) {
            Unit.healDone = true;
            Unit.healPending = false;
        }

        if (Unit.attackPending && TileMap.objects[selectedSprite].actionState == 0) {
            if (TileMap.objects[Unit.attackTarget] != null) {
                Unit.attackStarted = true;
                // The attack animation is 68 + direction, shifted by 8 for kind 1 and 16 for kind
                // 2, so kind 1 facing 3 gives 79. The cooldown of 10 blocks the next melee order.
                TileMap.objects[selectedSprite].anim.setAnimation(68 + Unit.directionOf(TileMap.objects[Unit.attackTarget].anim.posX - TileMap.objects[selectedSprite].anim.posX, TileMap.objects[Unit.attackTarget].anim.posY - TileMap.objects[selectedSprite].anim.posY), 0);

                if (TileMap.objects[selectedSprite].kind == 1) {
                    TileMap.objects[selectedSprite].anim.animFrame += 8;
                } else if (TileMap.objects[selectedSprite].kind == 2) {
                    TileMap.objects[selectedSprite].anim.animFrame += 16;
                }

                TileMap.objects[selectedSprite].anim.helpable = false;
                Unit.attackCooldown = 10;
            }

            Unit.attackPending = false;
        }

        // A push starts a 16-frame timer and animation 64 + n, where n is 1 for positive stickX, 2
        // for positive stickY, 3 for negative stickX and 0 otherwise.
        if (Unit.pushPending && Unit.pushTimer < 0 && TileMap.objects[selectedSprite].actionState == 0) {
            Unit.pushTimer = 16;
            int anim = 0;

            if (stickX > 0) {
                anim = 1;
            } else if (stickY > 0) {
                anim = 2;
            } else if (stickX < 0) {
                anim = 3;
            }

            if (TileMap.objects[selectedSprite].anim.animFrame != 64 + anim) {
                TileMap.objects[selectedSprite].anim.setAnimation(64 + anim, 0);
            }
        }

        // Kind 3 units skip the cursor modes and orders below.
        if (TileMap.objects[selectedSprite] == null || TileMap.objects[selectedSprite].kind == 3) {
            return;
        }

        playerSprite.actionState = 0;

        // During a camera pan the cursor does not respond.
        if (pathing) {
            return;
        }

        prevFacing = playerSprite.anim.animFrame;

        // The path test in updateSelectedSprite is repeated only on the first frame after a key
        // release that followed cursor movement, when moveSpeed is back to 1; otherwise the last
        // result is kept.
        if (moveSpeed == 1 && playerMoved) {
            updateSelectedSprite(false);
        } else {
            updateSelectedSprite(true);
        }

        // While hintTimer runs, held action keys are discarded and any other key ends it.
        if (hintTimer >= 0) {
            hintTimer--;

            if ((heldKeys & 4097) != 0) {
                resetInput();
            } else if (heldKeys != 0) {
                hintTimer = -1;
            }
        }

        // Leaving firing modes 3 or 4 for walk mode starts a 10-frame window in which action keys
        // are discarded, so a firing press does not turn into a move order.
        if ((prevFacing == 3 || prevFacing == 4) && playerSprite.anim.animFrame == 0) {
            hintTimer = 10;
        }

        if (prevFacing != playerSprite.anim.animFrame) {
            redrawHud = true;

            // At rest speed, switching into walk mode from modes 2 to 6 clears input.
            if (moveSpeed <= 1 && (prevFacing == 4 || prevFacing == 3 || prevFacing == 5 || prevFacing == 2 || prevFacing == 6) && playerSprite.anim.animFrame == 0) {
                resetInput();
            }
        }

        playerMoved = false;

        handled: {
            // Directions are tested in a fixed priority, right, left, up, down, then action, then
            // selection, and only one applies per frame.
            if ((heldKeys & 8208) != 0) {
                accelerate();
                movePlayer(1, 0);
            } else if ((heldKeys & 2056) != 0) {
                accelerate();
                movePlayer(-1, 0);
            } else if ((heldKeys & 514) != 0) {
                accelerate();
                movePlayer(0, -1);
            } else if ((heldKeys & 32772) != 0) {
                accelerate();
                movePlayer(0, 1);
            } else if ((heldKeys & 4097) != 0) {
                redrawHud = true;

                switch (playerSprite.anim.animFrame) {
                    case 0:
                        // Walk order to 2 pixels behind the cursor along the facing. It is skipped
                        // when the cursor has not moved since the last accepted order or when the
                        // order fails.
                        if (lastMoveX == playerSprite.anim.posX && lastMoveY == playerSprite.anim.posY
                                || !TileMap.objects[selectedSprite].orderMoveTo(playerSprite.anim.posX - (directionVectors[TileMap.objects[selectedSprite].direction][0] << 1), playerSprite.anim.posY - (directionVectors[TileMap.objects[selectedSprite].direction][1] << 1))) {
                            break handled;
                        }

                        lastMoveX = playerSprite.anim.posX;
                        lastMoveY = playerSprite.anim.posY;
                        break handled;

                    case 2:
                        // Melee order: the unit is sent to the cursor centre, and the attack waits
                        // in attackPending until the unit is idle.
                        if (Unit.attackCooldown < 1 && TileMap.objects[Unit.attackTarget] != null && TileMap.objects[selectedSprite] != null && TileMap.objects[selectedSprite].orderMoveTo(playerSprite.getCenter(true), playerSprite.getCenter(false))) {
                            Unit.attackPending = true;
                        }
                        break handled;

                    case 3:
                        // Primary fire costs one ammo, faces the cursor, sets a 3-frame cooldown
                        // and starts track 5. This case ends with a plain break, so the heal check
                        // below also runs.
                        if (TileMap.objects[selectedSprite].cooldown == 0 && Unit.primaryAmmo > 0) {
                            TileMap.objects[selectedSprite].direction = Unit.directionOf(playerSprite.anim.posX - TileMap.objects[selectedSprite].anim.posX, playerSprite.anim.posY - TileMap.objects[selectedSprite].anim.posY);

                            if (TileMap.objects[selectedSprite].actionState == 1) {
                                lastMoveX = 0;
                                lastMoveY = 0;
                            }

                            TileMap.objects[selectedSprite].setState((byte) 2);
                            Unit.primaryAmmo--;
                            Unit.primaryFired = true;
                            playTrack(5);
                            TileMap.objects[selectedSprite].cooldown = 3;
                            setPendingTarget(selectedSprite, 0, 0, 0);
                        }
                        break;

                    case 4:
                        // Secondary fire costs one secondary ammo and sets a 16-frame cooldown.
                        if (TileMap.objects[selectedSprite].cooldown == 0 && Unit.secondaryAmmo > 0) {
                            TileMap.objects[selectedSprite].direction = Unit.directionOf(playerSprite.anim.posX - TileMap.objects[selectedSprite].anim.posX, playerSprite.anim.posY - TileMap.objects[selectedSprite].anim.posY);

                            if (TileMap.objects[selectedSprite].actionState == 1) {
                                lastMoveX = 0;
                                lastMoveY = 0;
                            }

                            TileMap.objects[selectedSprite].setState((byte) 2);
                            Unit.secondaryAmmo--;
                            Unit.secondaryFired = true;
                            playTrack(5);
                            TileMap.objects[selectedSprite].cooldown = 16;
                            setPendingTarget(selectedSprite, 0, 0, 0);
                        }
                        break handled;

                    case 5:
                        // A strike is allowed only while strikeTimer is at its idle value -10 and
                        // strikes remain. It records the cursor position and runs for 60 frames.
                        if (Unit.strikeTimer == -10 && Unit.strikeCount > 0) {
                            Unit.strikeCount--;
                            TileMap.objects[selectedSprite].direction = Unit.directionOf(playerSprite.anim.posX - TileMap.objects[selectedSprite].anim.posX, playerSprite.anim.posY - TileMap.objects[selectedSprite].anim.posY);
                            Unit.strikeTimer = 60;
                            TileMap.objects[selectedSprite].setState((byte) 0);
                            Unit.strikeX = playerSprite.anim.posX;
                            Unit.strikeY = playerSprite.anim.posY;
                            setPendingTarget(selectedSprite, 0, 0, 0);
                        }
                        break handled;

                    case 6:
                        // Push order: the larger axis of the cursor offset picks the direction,
                        // and the unit is sent to the cursor centre minus that vector.
                        if (Unit.pushTimer < 0) {
                            stickX = playerSprite.anim.posX - TileMap.objects[selectedSprite].anim.posX;
                            stickY = playerSprite.anim.posY - TileMap.objects[selectedSprite].anim.posY;

                            if (Math.abs(stickX) > Math.abs(stickY)) {
                                stickY = 0;
                                stickX = (stickX > 0 ? 4 : -4);
                            } else {
                                stickX = 0;
                                stickY = (stickY > 0 ? 2 : -2);
                            }

                            if (TileMap.objects[selectedSprite].orderMoveTo(playerSprite.getCenter(true) - stickX, playerSprite.getCenter(false) - stickY)) {
                                Unit.pushPending = true;
                            }
                        }
                        break handled;

                    case 7:
                        break;

                    case 8:
                        // Carry order: like the walk order but aimed at the cursor centre, and
                        // carryTarget is reset to -1.
                        if (lastMoveX == playerSprite.anim.posX && lastMoveY == playerSprite.anim.posY
                                || !TileMap.objects[selectedSprite].orderMoveTo(playerSprite.getCenter(true) - (directionVectors[TileMap.objects[selectedSprite].direction][0] << 1), playerSprite.getCenter(false) - (directionVectors[TileMap.objects[selectedSprite].direction][1] << 1))) {
                            break handled;
                        }

                        Unit.carryPending = true;
                        Unit.carryTarget = -1;
                        break handled;

                    default:
                        break handled;
                }

                // reached after the primary fire and the heal cursor
                if (TileMap.objects[selectedSprite] != null && TileMap.objects[selectedSprite].cooldown == 0
                        && Unit.medkitCount > 0 && (TileMap.objects[selectedSprite].isUnderCursor()
                        || TileMap.objects[selectedSprite].orderMoveTo(playerSprite.getCenter(true), playerSprite.getCenter(false)))) {
                    Unit.healPending = true;
                }

                // Each action press acts once, because input is cleared after it.
                resetInput();
            } else if ((heldKeys & 128) != 0) {
                heldKeys = 0;

                if (TileMap.objects[selectedSprite].kind != 1 || !blockedMove) {
                    cycleSelection();
                }

                interactWithSprite();
            }
        }

        // The cursor animation advances every frame, also when no key was handled.
        playerSprite.anim.advance();
    }

    /**
     * Records an object and a position for the next frame's updates. With y of 0 or less the
     * object's own position is used, which is what every call here does.
     */
    private static void setPendingTarget(int index, int x, int y, int z) {
        pendingTarget[0] = index;
        pendingTarget[1] = x;

        if (y > 0) {
            pendingTarget[2] = y;
            pendingTarget[3] = z;
        } else {
            pendingTarget[2] = TileMap.objects[index].anim.posX;
            pendingTarget[3] = TileMap.objects[index].anim.posY;
        }
    }

    /**
     * Starts a camera pan so that the world point (x, y) ends up centred: subtracting 66 and 79
     * turns it into a top-left corner, which is then clamped to the map. Deltas are doubled so the
     * Bresenham error stays integral; from camera (0, 0) to corner (100, 40) this gives deltaX
     * 200, deltaY 80 and lineError 80 - 100 = -20. A zero move ends pathing at once.
     */
    private static void setPathTarget(int x, int y) {
        x -= 66;

        if (x < 0) {
            x = 0;
        }

        if (x > TileMap.maxScrollX) {
            x = TileMap.maxScrollX;
        }

        y -= 79;

        if (y <= 0) {
            y = 0;
        } else if (y >= TileMap.maxScrollY) {
            y = TileMap.maxScrollY;
        }

        targetX = x;
        targetY = y;
        deltaY = targetY - cameraY;
        deltaX = targetX - cameraX;

        if (deltaY < 0) {
            deltaY = -deltaY;
            stepY = -1;
        } else {
            stepY = 1;
        }

        if (deltaX < 0) {
            deltaX = -deltaX;
            stepX = -1;
        } else {
            stepX = 1;
        }

        if (deltaX == 0 && deltaY == 0) {
            pathing = false;
            return;
        }

        deltaY <<= 1;
        deltaX <<= 1;

        if (deltaX > deltaY) {
            lineError = deltaY - (deltaX >> 1);
        } else {
            lineError = deltaX - (deltaY >> 1);
        }

        pathing = true;
    }

    /**
     * Returns the byte as a value 0..255.
     */
    public static short readUnsignedByte(byte[] buffer, int offset) {
        return (short) (buffer[offset] & 255);
    }

    /**
     * Little-endian 16-bit value. Values from 32768 up become negative once stored in a short.
     */
    public static short readUnsignedShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset] & 255) + ((buffer[offset + 1] & 255) << 8));
    }

    /**
     * Little-endian 32-bit value.
     */
    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8)
                | ((buffer[offset + 2] & 255) << 16) | ((buffer[offset + 3] & 255) << 24);
    }

    /**
     * Slices the music resource into clips: a 16-bit count, then count little-endian 32-bit
     * offsets measured from the end of that table, then the data. Clip i runs from offsets[i] to
     * offsets[i + 1], so count offsets give count - 1 clips; with count 3 and offsets 0, 100 and
     * 250, two clips of 100 and 150 bytes start at byte 14.
     */
    private static void loadMusic() {
        byte[] data = readResource("/m");
        int offset = 0;
        short count = readUnsignedShort(data, 0);
        offset += 2;
        soundOffsets = new int[count];

        for (int i = 0; i < count; i++) {
            soundOffsets[i] = readInt(data, offset);
            offset += 4;
        }

        soundCount = count - 1;
        soundData = new ByteArrayInputStream[soundCount];

        for (int i = 0; i < soundCount; i++) {
            // A clip that cannot be cut leaves its slot null.
            try {
                byte[] clip = new byte[soundOffsets[i + 1] - soundOffsets[i]];
                System.arraycopy(data, soundOffsets[i] + offset, clip, 0, clip.length);
                soundData[i] = new ByteArrayInputStream(clip);
            } catch (Exception e) {
            }
        }

        soundOffsets = null;
    }

    /**
     * Plays a clip when sound is on and the index is valid. startTrack creates or keeps the
     * Player, and errors from start are ignored.
     */
    public static void playTrack(int trackIndex) {
        if (!soundOn || trackIndex < 0 || trackIndex >= soundCount) {
            return;
        }

        startTrack(trackIndex);

        try {
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Makes index the current track. An existing Player is kept for the same track and replaced
     * for another one, except within two frames of the last switch, when the request is ignored.
     * New Players play the clip as MIDI at volume 60 for track 5 and 30 otherwise, and are
     * prefetched so starting them is quick.
     */
    private static void startTrack(int index) {
        try {
            if (player != null) {
                if (soundTicks <= 2) {
                    return;
                }

                if (currentTrack != index) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
            }

            if (player == null) {
                soundData[index].reset();
                player = Manager.createPlayer(soundData[index], mimeTypes[2]);
                player.realize();

                if (index == 5) {
                    ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(60);
                } else {
                    ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(30);
                }

                player.prefetch();
            }

            // Resets the switch guard; this is only reached once the track is ready.
            currentTrack = index;
            soundTicks = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Stops and closes the Player. When called while paused, it remembers the track so the frame
     * thread can decide whether to resume it.
     */
    private static void stopTrack() {
        if (player != null) {
            if (paused) {
                pausedTrack = currentTrack;
            }

            try {
                // 400 is Player.STARTED
                if (player.getState() == 400) {
                    try {
                        player.stop();
                    } catch (Exception e) {
                    }
                }

                player.deallocate();
                player.close();
                player = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes or reads the single settings record, creating the store if needed. Layout: sound,
     * effects, language, saved level, unlocked levels and bonus bytes, then the length-prefixed
     * name and total score text, a high score count, and per entry a length-prefixed name, a
     * length-prefixed score and a level byte. Errors are ignored, and the store is closed in any
     * case.
     */
    private static void saveOrLoadRecord(boolean save) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("BHD", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            if (save) {
                // Each entry needs its two length bytes, its text and one level byte: name + score
                // + 3.
                int length = 0;

                for (byte i = 0; i < highScoreCount; i++) {
                    length = length + highScoreNames[i].length() + highScoreScores[i].length() + 1;
                    length += 2;
                }

                String score = "" + totalScore;
                // A 4-character name, a total of 120 and no entries give 7 + 4 + 1 + 3 + 1 = 16
                // bytes.
                byte[] data = new byte[7 + playerName.length() + 1 + score.length() + 1 + length];
                data[0] = (byte) (soundOn ? 1 : 0);
                data[1] = (byte) (sfxEnabled ? 1 : 0);
                data[2] = languageId;
                data[3] = savedLevel;
                data[4] = unlockedLevels;
                data[5] = bonusCount;
                data[6] = (byte) playerName.length();
                System.arraycopy(playerName.getBytes(), 0, data, 7, data[6]);
                int start = 7 + data[6];
                data[start] = (byte) score.length();
                start++;
                System.arraycopy(score.getBytes(), 0, data, start, data[start - 1]);
                start += data[start - 1];
                data[start++] = highScoreCount;

                for (byte i = 0; i < highScoreCount; i++) {
                    data[start] = (byte) highScoreNames[i].length();
                    start++;
                    System.arraycopy(highScoreNames[i].getBytes(), 0, data, start, data[start - 1]);
                    start += data[start - 1];
                    data[start] = (byte) highScoreScores[i].length();
                    start++;
                    System.arraycopy(highScoreScores[i].getBytes(), 0, data, start, data[start - 1]);
                    start += data[start - 1];
                    data[start++] = highScoreLevels[i];
                }

                // Overwrites the first existing record, so repeated saves reuse the same record.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
                if (records.hasNextElement()) {
                    byte[] data = store.getRecord(records.nextRecordId());
                    soundOn = data[0] != 0;
                    soundSetting = (byte) (soundOn ? 0 : 1);
                    sfxEnabled = data[1] != 0;
                    languageId = data[2];
                    savedLevel = levelIndex = data[3];
                    unlockedLevels = data[4];
                    bonusCount = data[5];
                    playerName = new String(data, 7, data[6]);
                    // Offset of the score length byte, 7 + name length.
                    int offset = 6 + (data[6] + 1);
                    totalScore = Short.parseShort(new String(data, offset + 1, data[offset]));
                    offset += data[offset] + 1;
                    highScoreCount = data[offset++];
                    int end = data.length;
                    byte recordIndex = 0;

                    // Entries are read until the record ends; the stored count is kept separately.
                    while (offset < end) {
                        highScoreNames[recordIndex] = new String(data, offset + 1, data[offset]);
                        offset += data[offset] + 1;
                        highScoreScores[recordIndex] = new String(data, offset + 1, data[offset]);
                        offset += data[offset] + 1;
                        highScoreLevels[recordIndex] = data[offset++];
                        recordIndex++;
                    }
                } else {
                    // No record means a first start, and the splash then shows the language
                    // screen.
                    firstRun = true;
                }
            }

            records.destroy();
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the text resource: a 16-bit string count, then each string as a 16-bit length and its
     * bytes, grouped in blocks of 152 per language; a count of 456 means three blocks. Only the
     * block of languageId is kept in textStrings. With all, four strings of every block also go to
     * textTable for the language screen.
     */
    private static void loadTexts(boolean all) {
        byte[] data = null;
        int offset = 0;

        try {
            data = readResource("/texts.bin");
            int total = readUnsignedShort(data, 0);
            offset += 2;
            // 152 strings per language block
            textBlockCount = (byte) (total / 152);
            textStrings = new byte[152][];
            int start = 0;
            int end = 152;

            if (all) {
                textTable = new byte[textBlockCount][4][];
            }

            for (int block = 0; block < textBlockCount; block++) {
                int index = 0;

                for (int i = start; i < end; i++) {
                    short length = readUnsignedShort(data, offset);
                    offset += 2;

                    // Every block is walked to advance offset, but only the current language is
                    // copied.
                    if (block == languageId) {
                        textStrings[index] = new byte[length];
                        System.arraycopy(data, offset, textStrings[index], 0, length);
                    }

                    if (all) {
                        switch (index) {
                            case 0:
                                textTable[block][2] = new byte[length];
                                System.arraycopy(data, offset, textTable[block][2], 0, length);
                                break;

                            case 2:
                                textTable[block][0] = new byte[length];
                                System.arraycopy(data, offset, textTable[block][0], 0, length);
                                break;

                            case 3:
                                textTable[block][1] = new byte[length];
                                System.arraycopy(data, offset, textTable[block][1], 0, length);
                                break;

                            case 63:
                                textTable[block][3] = new byte[length];
                                System.arraycopy(data, offset, textTable[block][3], 0, length);
                                break;
                        }
                    }

                    index++;
                    offset += length;
                }

                start += 152;
                end += 152;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns string number textId of the current language.
     */
    private static String getText(int textId) {
        return bytesToString(textStrings[textId]);
    }

    /**
     * Turns each byte into the character with the same 0..255 code, matching the 256-entry
     * charIndexMap.
     */
    private static String bytesToString(byte[] buffer) {
        char[] out = new char[buffer.length];

        for (int i = 0; i < buffer.length; i++) {
            out[i] = (char) readUnsignedByte(buffer, i);
        }

        return String.valueOf(out);
    }

    /**
     * Banks the play time so far while in play, swaps the game images for the background, and sets
     * showProgress so a later load redraws the background.
     */
    private void pauseGame() {
        if (screenState == 2) {
            elapsedMillis += System.currentTimeMillis() - resumeTime;
        }
        unloadGameImages();
        loadTitleImage();
        showProgress = true;
    }

    /**
     * Reads the sprite archive and its table of 32-bit offsets after a 16-bit count. The whole
     * archive stays in memory until unloadSpriteTable.
     */
    private static void loadSpriteTable() {
        spriteTable = readResource("/a.bin");
        int offset = 0;
        spriteCount = readUnsignedShort(spriteTable, 0);
        offset += 2;
        spriteOffsets = new int[spriteCount];

        for (int i = 0; i < spriteCount; i++) {
            spriteOffsets[i] = readInt(spriteTable, offset);
            offset += 4;
        }
    }

    private static void unloadSpriteTable() {
        spriteTable = null;
        spriteOffsets = null;
    }

    /**
     * Builds menuSprite while the sprite table is loaded and drops the table again.
     */
    private static void createMenuSprite() {
        loadSpriteTable();
        menuSprite = new Unit(9, 0, 19, 7, (byte) 37, 30, 30);
        unloadSpriteTable();
    }

    /**
     * Reads the menu definitions: a count byte, then per screen its type, title id, two soft key
     * text ids, back screen, default selection and item count, and per item a text id, flags,
     * screen B and action A. Screen 0 is then rebuilt with one entry per language; every entry
     * runs action 2 and opens screen 1.
     */
    private static void loadMenuTable() {
        byte[] data = readResource("/menu.bin");
        int offset = 0;
        offset++;
        byte count = data[0];
        menuType = new byte[count];
        menuTitleIds = new short[count];
        menuNextScreen = new byte[count];
        menuActions = new short[count][2];
        menuSelection = new byte[count];
        menuItemFlags = new byte[count][];
        menuItemText = new short[count][];
        menuItemActionA = new byte[count][];
        menuItemActionB = new byte[count][];

        for (byte i = 0; i < count; i++) {
            menuType[i] = data[offset++];
            menuTitleIds[i] = readUnsignedShort(data, offset);
            offset += 2;
            menuActions[i][0] = readUnsignedShort(data, offset);
            offset += 2;
            menuActions[i][1] = readUnsignedShort(data, offset);
            offset += 2;
            menuNextScreen[i] = data[offset++];
            menuSelection[i] = data[offset++];
            byte items = data[offset++];
            menuItemFlags[i] = new byte[items];
            menuItemText[i] = new short[items];
            menuItemActionA[i] = new byte[items];
            menuItemActionB[i] = new byte[items];

            for (byte item = 0; item < items; item++) {
                menuItemText[i][item] = readUnsignedShort(data, offset);
                offset += 2;
                menuItemFlags[i][item] = data[offset++];
                menuItemActionB[i][item] = data[offset++];
                menuItemActionA[i][item] = data[offset++];
            }
        }

        // the first screen lists one entry per language
        menuItemText[0] = new short[textBlockCount];
        menuItemFlags[0] = new byte[textBlockCount];
        menuItemActionB[0] = new byte[textBlockCount];
        menuItemActionA[0] = new byte[textBlockCount];

        // Text id 3 is only a placeholder: drawMenuEntry shows string 3 of each language's own
        // block instead.
        for (byte i = 0; i < textBlockCount; i++) {
            menuItemText[0][i] = 3;
            menuItemFlags[0][i] = 1;
            menuItemActionB[0][i] = 1;
            menuItemActionA[0][i] = 2;
        }
    }

    /**
     * Draws a screen by its menuType: 0 list, 1 and 4 scrolling text, 2 info, 3 name entry, 5 high
     * scores, 6 score tally. The soft key labels are drawn last so they sit on top.
     */
    private static void drawMenuType(Graphics g, byte type) {
        if (menuType[type] == 0) {
            drawMenuList(g, type);
        } else if (menuType[type] == 1) {
            drawTextScreen(g, type);
        } else if (menuType[type] == 2) {
            drawInfoScreen(g, type);
        } else if (menuType[type] == 3) {
            drawNameInput(g, type);
        } else if (menuType[type] == 5) {
            drawHighScores(g, type);
        } else if (menuType[type] == 4) {
            drawTextScreen(g, type);
        } else if (menuType[type] == 6) {
            drawScoreScreen(g, type);
        }

        drawSoftKeys(g, type);
    }

    /**
     * Runs a menu item's action A. Input is always cleared afterwards, so the pressing key does
     * not act again on the next screen.
     */
    private static void handleMenuAction(int action) {
        switch (action) {
            case 1:
                // Action 1 saves and ends the frame loop, which then destroys the MIDlet.
                saveOrLoadRecord(true);
                stopRequested = true;
                break;

            case 2:
                // Action 2 applies the language highlighted on screen 0, reloading only that
                // language's strings.
                if (languageId != menuSelection[0]) {
                    languageId = menuSelection[0];
                    loadTexts(false);
                    saveOrLoadRecord(true);
                }
                break;

            case 3:
                toggleSound();

                if (soundOn && !soundMuted) {
                    playTrack(0);
                } else {
                    stopTrack();
                }
                break;

            case 4:
                sfxEnabled = !sfxEnabled;
                saveOrLoadRecord(true);
                break;

            case 5:
                // Action 5 starts a new campaign. An unfinished one with points is entered into
                // the high scores first.
                if (totalScore != 0 && savedLevel != -1) {
                    addHighScore(playerName);
                    saveOrLoadRecord(true);
                }

                copyInputToName();
                gameStarted = true;
                totalScore = 0;
                bonusCount = 0;
                levelIndex = 0;
                savedLevel = 0;
                break;

            case 6:
                levelIndex = savedLevel;
                gameStarted = true;
                break;

            case 7:
                stateStep = 0;
                screenState = 5;
                break;

            case 8:
            case 11:
                stateStep = 0;
                // Actions 8 and 11 start the level loader; action 8 also sets skipIntro.
                skipIntro = action == 8;
                screenState = 4;
                showProgress = false;
                elapsedMillis = 0L;
                break;

            case 9:
                gameStarted = false;
                // Action 9 plays the level picked on list screen 3, outside the campaign.
                levelIndex = menuSelection[3];
                break;

            case 10:
                // Action 10 resumes play: the HUD is redrawn, the clock restarted and the
                // background swapped for the game images.
                redrawStatus = true;
                redrawHud = true;
                Unit.statusOffset = 0;

                if (dirtyFlags != null) {
                    dirtyFlags[0] = dirtyFlags[1] = dirtyFlags[2] = true;
                }

                screenState = 2;
                resumeTime = System.currentTimeMillis();
                messagePending = false;
                unloadTitleImage();
                loadGameImages();
                break;

            case 12:
                initNameInput();
                break;

            case 13:
                soundMuted = false;
                playTrack(0);
                // Action 13 leaves the level without switching to another screen.
                leaveLevel(false);
                break;

            case 14:
                // Action 14 ends the level in state 8 as key 0 does: play resumes and the level end
                // books the score and starts the transition screen.
                gameState = 8;
                stateTimer = 2;
                handleMenuAction(10);
                break;
        }

        resetInput();
    }

    /**
     * Switches to a menu screen and patches the menu tables for it: items are shown or hidden with
     * flag 16, back targets point at the calling screen, and some screens start a music track. The
     * wrapped text is cleared so text screens rebuild it.
     */
    private static void setScreen(byte screen) {
        previousScreen = currentScreen;
        currentScreen = screen;
        menuDirty = true;
        menuLineCount = 0;
        menuNeedsRedraw = true;

        if (screen == 5) {
            // Screen 5: coming from pause screen 8 beyond level 1, item 1 is hidden and the
            // selection reset; coming from screen 2, or from screen 8 on an early level, item 1
            // gets the on/off style.
            if (previousScreen == 8 && levelIndex > 1) {
                menuItemFlags[screen][1] = 16;
                menuSelection[screen] = 0;
            } else if (previousScreen == 2 || previousScreen == 8 && levelIndex <= 1) {
                menuItemFlags[screen][1] = 4;
            }
        }

        if (screen == 3) {
            // Level list: the first unlockedLevels items become selectable.
            for (byte i = 0; i < unlockedLevels; i++) {
                menuItemFlags[screen][i] = 1;
            }

            playTrack(0);
        }

        // Screen 0 reached from screen 5 gets right soft key label 1, and its items return to
        // screen 5.
        if (screen == 0 && previousScreen == 5) {
            menuActions[screen][1] = 1;
        }

        if ((screen == 5 || screen == 6) && (previousScreen == 2 || previousScreen == 8)) {
            menuNextScreen[screen] = previousScreen;
        }

        if (screen == 10 && (previousScreen == 14 || previousScreen == 8 || previousScreen == 17)) {
            menuNextScreen[screen] = previousScreen;
        }

        if (screen == 11 && (previousScreen == 2 || previousScreen == 8)) {
            menuNextScreen[screen] = previousScreen;
        }

        // Screen 2: item 1 is hidden when there is no saved game, otherwise it is enabled and
        // preselected. Item 0 opens screen 19 when a level beyond the first was saved, else screen
        // 16.
        if (screen == 2) {
            if (savedLevel == -1) {
                menuItemFlags[screen][1] = 16;
                menuSelection[screen] = 0;
            } else {
                menuItemFlags[screen][1] = 1;
                menuSelection[screen] = 1;
            }

            if (savedLevel >= 1) {
                menuItemActionA[screen][0] = 12;
                menuItemActionB[screen][0] = 19;
            } else {
                menuItemActionA[screen][0] = 12;
                menuItemActionB[screen][0] = 16;
            }

            playTrack(0);
        }

        // Pause screen: item 1 is enabled only in state 1, and music stays muted until action 13.
        if (screen == 8) {
            menuSelection[screen] = 0;

            if (gameStarted && gameState == 1) {
                menuItemFlags[screen][1] = 1;
            } else {
                menuItemFlags[screen][1] = 16;
            }

            soundMuted = true;
        }

        if (screen == 0) {
            menuSelection[currentScreen] = languageId;

            if (previousScreen == 5) {
                for (int i = 0; i < menuItemActionB[0].length; i++) {
                    menuItemActionB[0][i] = 5;
                }
            }
        }

        // Screen 17 has no back key when reached from screen 16, and from screen 15 its back
        // target is screen 10.
        if (screen == 17) {
            if (previousScreen == 16) {
                menuActions[screen][1] = -1;
            } else {
                menuActions[screen][1] = 63;
            }

            if (previousScreen == 15) {
                menuNextScreen[screen] = 10;
            } else {
                menuNextScreen[screen] = previousScreen;
            }

            playTrack(1);
        }

        if (screen == 15) {
            playTrack(2);
        }

        if (screen == 14) {
            playTrack(3);
        }
    }

    /**
     * Draws the two soft key labels at the bottom, aligned left and right; -1 hides a label.
     * Screen 0 shows them in the highlighted language.
     */
    private static void drawSoftKeys(Graphics g, byte screen) {
        short actionLeft = menuActions[screen][0];
        short actionRight = menuActions[screen][1];

        if (screen == 0) {
            drawText(g, bytesToString(textTable[menuSelection[screen]][2]), 0, 176 - fontHeight, (byte) 4, 4, 132);

            if (actionRight != -1) {
                drawText(g, bytesToString(textTable[menuSelection[screen]][3]), 0, 176 - fontHeight, (byte) 4, 8, 132);
            }
        } else {
            if (actionLeft != -1) {
                drawText(g, getText(actionLeft), 0, 176 - fontHeight, (byte) 4, 4, 132);
            }

            if (actionRight != -1) {
                drawText(g, getText(actionRight), 0, 176 - fontHeight, (byte) 4, 8, 132);
            }
        }
    }

    /**
     * Handles select and back. Select runs the item's action A and opens screen B unless it is -1;
     * back opens menuNextScreen when the screen has a right key and a target. Returns true when
     * the caller must stop drawing this frame, which also happens for item 0 of pause screen 8.
     */
    private static boolean handleItemInput(byte screen) {
        if (hasSelectPressed() && menuActions[screen][0] != -1) {
            handleMenuAction(menuItemActionA[screen][menuSelection[screen]]);
            menuDirty = true;

            if (menuItemActionB[screen][menuSelection[screen]] != -1) {
                setScreen(menuItemActionB[screen][menuSelection[screen]]);
                return true;
            }

            if (screen == 8 && menuSelection[screen] == 0) {
                return true;
            }
        } else if (hasBackPressed() && menuActions[screen][1] != -1 && menuNextScreen[screen] != -1) {
            setScreen(menuNextScreen[screen]);
            return true;
        }

        return false;
    }

    /**
     * Flags 4096, 32 or 1 (mask 4129) count as select.
     */
    private static boolean hasSelectPressed() {
        return (pressedKeys & 4129) != 0;
    }

    /**
     * Flag 64 counts as back.
     */
    private static boolean hasBackPressed() {
        return (pressedKeys & 64) != 0;
    }

    /**
     * Flags 2048, 512, 8 or 2 (mask 2570) move the selection back and 32768, 8192, 16 or 4 (mask
     * 40980) move it forward, skipping hidden items. With reverseNav it wraps around; otherwise it
     * stops at the first or last visible item.
     */
    private static void moveSelection(byte screen) {
        byte itemCount = (byte) menuItemText[screen].length;

        if ((pressedKeys & 2570) != 0) {
            menuDirty = true;

            if (reverseNav) {
                do {
                    menuSelection[screen]--;

                    if (menuSelection[screen] == -1) {
                        menuSelection[screen] = (byte) (itemCount - 1);
                    }
                } while (menuItemFlags[screen][menuSelection[screen]] == 16);
            } else {
                byte previous = menuSelection[screen];

                while (--previous > 0 && menuItemFlags[screen][previous] == 16) {
                }

                if (previous > -1 && menuItemFlags[screen][previous] != 16) {
                    menuSelection[screen] = previous;
                }
            }
        } else if ((pressedKeys & 40980) != 0) {
            menuDirty = true;

            if (reverseNav) {
                do {
                    menuSelection[screen]++;

                    if (menuSelection[screen] == itemCount) {
                        menuSelection[screen] = 0;
                    }
                } while (menuItemFlags[screen][menuSelection[screen]] == 16);
            } else {
                byte next = menuSelection[screen];

                while (++next < itemCount - 1 && menuItemFlags[screen][next] == 16) {
                }

                if (next < itemCount && menuItemFlags[screen][next] != 16) {
                    menuSelection[screen] = next;
                }
            }
        }
    }

    /**
     * Draws images 21 and 22 above and below the list area, loading them on first use.
     */
    private static void drawMenuCursor(Graphics g) {
        loadImage(22);
        loadImage(21);
        g.drawImage(images[21], 66, 70, 17);
        g.drawImage(images[22], 66, 140, 33);
    }

    /**
     * Draws a list screen. Input is handled first; when nothing changed, only the selected row is
     * repainted to animate its arrows, otherwise the whole list is redrawn.
     */
    private static void drawMenuList(Graphics g, byte screen) {
        if (handleItemInput(screen)) {
            return;
        }

        moveSelection(screen);

        if (!menuDirty && !menuNeedsRedraw) {
            // only the selected row is redrawn to animate its arrows
            g.setClip(2, selectedRowY, 128, fontHeight);
            drawBackground(g);
            drawMenuEntry(g, screen, menuSelection[screen], selectedRowY);
        } else {
            g.setClip(0, 0, 132, 176);
            drawBackground(g);
            int flagCount = 0;
            minVisibleItem = 50;
            maxVisibleItem = -1;
            boolean wrapBackward = true;

            // Counts hidden items and finds the first and last visible ones. wrapBackward stays
            // true only when no visible item follows the selection.
            for (int i = 0; i < menuItemText[screen].length; i++) {
                if ((menuItemFlags[screen][i] & 16) == 16) {
                    flagCount++;
                } else {
                    if (i > menuSelection[screen]) {
                        wrapBackward = false;
                    }

                    if (i < minVisibleItem) {
                        minVisibleItem = i;
                    }

                    if (i > maxVisibleItem) {
                        maxVisibleItem = i;
                    }
                }
            }

            // More than three visible items scroll. The window of three starts one visible item
            // before the selection, or two before it when it is the last, so the selection stays
            // inside; with visible items 0..5 and selection 5 the window is 3, 4, 5.
            boolean scrollable = menuItemText[screen].length - flagCount > 3;
            int y = 70;
            byte index;

            if (scrollable) {
                byte steps;
                index = menuSelection[screen];

                if (!reverseNav) {
                    steps = (byte) (wrapBackward ? 2 : 1);

                    do {
                        index--;

                        if (index >= 0 && menuItemFlags[screen][index] != 16) {
                            steps--;
                        }
                    } while (index > 0 && steps > 0);

                    // If the walk back found no visible item, the window starts at the selection.
                    if (index <= -1 || menuItemFlags[screen][index] == 16) {
                        index = menuSelection[screen];
                    }
                } else {
                    steps = 1;

                    do {
                        index--;

                        if (index == -1) {
                            index = (byte) (menuItemText[screen].length - 1);
                        }

                        if (menuItemFlags[screen][index] != 16) {
                            steps--;
                        }
                    } while (steps > 0);
                }

                if (showMenuHint) {
                    drawMenuCursor(g);
                }
            } else {
                index = 0;
            }

            if (menuTitleIds[screen] >= 0) {
                String title = getText(menuTitleIds[screen]);

                if (screen == 0) {
                    title = bytesToString(textTable[menuSelection[screen]][0]);
                }

                drawText(g, title, 2, 70 + lineGap, (byte) 4, 1, 128);
                // Items start below the title, at 70 + 2 * lineGap + the font height.
                y = 70 + (lineGap << 1) + imageHeights[4];
            }

            byte count = 0;

            // Draws up to three visible items, wrapping the index to 0 past the last item.
            for (byte i = index; count < 3 && count < menuItemText[screen].length - flagCount; i = (byte) (i < menuItemText[screen].length - 1 ? i + 1 : 0)) {
                if ((menuItemFlags[screen][i] & 16) == 0) {
                    drawMenuEntry(g, screen, i, y);
                    y += (itemGap << 1) + imageHeights[4];
                    count++;
                }
            }
        }

        menuDirty = false;
        menuNeedsRedraw = false;
    }

    /**
     * Draws one item centred. Items with text 4 and 17 get the state of soundOn and sfxEnabled as
     * text 5 or 6, and screen 0 items show string 3 of their language block. The selected item
     * records its row and gets two arrows that slide 0 to 3 pixels as cursorAnim cycles through
     * 0..7; the first and last visible items use the other arrow image on one side.
     */
    private static void drawMenuEntry(Graphics g, byte screen, byte index, int rowY) {
        String text = getText(menuItemText[screen][index]);

        if (menuItemFlags[screen][index] == 4) {
            if (menuItemText[screen][index] == 4) {
                text = text + " " + getText(soundOn ? 5 : 6);
            } else if (menuItemText[screen][index] == 17) {
                text = text + " " + getText(sfxEnabled ? 5 : 6);
            }
        }

        if (screen == 0) {
            text = bytesToString(textTable[index][1]);
        }

        drawText(g, text, 2, rowY, (byte) 4, 1, 128);

        if (index == menuSelection[screen]) {
            selectedRowY = rowY;
            loadImage(22);
            loadImage(21);
            g.setClip(0, 0, 132, 176);
            g.drawImage(images[index == maxVisibleItem ? 22 : 21], 2 + (cursorAnim >> 1), rowY, 20);
            g.drawImage(images[index == minVisibleItem ? 21 : 22], 130 - (cursorAnim >> 1), rowY, 24);
            cursorAnim = (cursorAnim + 1) % 8;
        }
    }

    /**
     * Draws the title at y 82 and returns the first free y below it.
     */
    private static int drawMenuHeader(Graphics g, byte screen) {
        int startY = 82;

        if (menuTitleIds[screen] >= 0) {
            drawText(g, getText(menuTitleIds[screen]), 0, startY, (byte) 4, 1, 132);
            startY += 3 + imageHeights[4];
        }

        return startY;
    }

    /**
     * Prepares one rolling number: the digits of value go least significant first into
     * scoreTarget, and random digits 0..8 become the starting display. 305 gives targets 5, 0, 3
     * and a count of 3, while 0 gives a count of 0 and an empty row.
     */
    private static void setScoreDigits(byte index, int value) {
        short count = 0;
        scoreDigitPos[index] = 0;

        while (value > 0) {
            scoreTarget[index][count] = (byte) (value % 10);
            scoreDigits[index][count] = (byte) (Math.abs(random.nextInt()) % 9);
            value /= 10;
            count++;
        }

        scoreDigitCounts[index] = count;
    }

    /**
     * One frame of the roll: the digit at scoreDigitPos and all higher ones step by one. From the
     * fifth frame on, the current digit locks once it shows its target, and locking moves on to
     * the next digit. Returns true while digits still roll, which makes the caller redraw.
     */
    private static boolean advanceScoreDigit(byte index) {
        byte position = scoreDigitPos[index];
        short count;

        if ((count = scoreDigitCounts[index]) > 0 && position < count) {
            if (scoreIndex >= 5 && scoreDigits[index][position] == scoreTarget[index][position]) {
                scoreDigitPos[index]++;
            } else {
                scoreDigits[index][position] = (byte) ((scoreDigits[index][position] + 1) % 10);
            }

            for (int i = position + 1; i < count; i++) {
                scoreDigits[index][i] = (byte) ((scoreDigits[index][i] + 1) % 10);
            }

            return true;
        }

        return false;
    }

    /**
     * Builds the text most significant digit first by inserting each digit at the front.
     */
    private static String scoreDigitsToString(byte index) {
        StringBuffer text = new StringBuffer();

        for (int i = 0; i < scoreDigitCounts[index]; i++) {
            text.insert(0, scoreDigits[index][i]);
        }

        return text.toString();
    }

    /**
     * Draws the label left-aligned and the value right-aligned between x 8 and 124, and returns
     * the next row's y.
     */
    private static int drawScoreRow(Graphics g, int y, String label, String value) {
        drawText(g, label, 8, y, (byte) 4, 4, 116);
        drawText(g, value, 8, y, (byte) 4, 8, 116);
        y += fontHeight + 1;
        return y;
    }

    /**
     * Draws a rounded panel, optionally filled, with lines in the inner colour on every second
     * row. An odd height is rounded up so the lines end evenly.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height, int outer, int inner, int fill, boolean draw) {
        g.setClip(0, 0, 132, 176);

        if (height % 2 != 0) {
            height++;
        }

        if (draw) {
            g.setColor(fill);
            g.fillRoundRect(x, y, width, height, 8, 8);
        }

        g.setColor(outer);
        g.drawRoundRect(x, y, width, height, 8, 8);
        g.setColor(inner);
        g.drawLine(x + 1 + 2, y + 2, x + width - 1 - 2, y + 2);

        for (int i = y + 4; i < y + height - 2; i += 2) {
            g.drawLine(x + 1, i, x + width - 1, i);
        }

        g.drawLine(x + 1 + 2, y + height - 2, x + width - 1 - 2, y + height - 2);
    }

    /**
     * Score tally. On a fresh screen the six rolls are prepared from the tallies, the level score
     * and the total; each frame advances them and redraws while any still rolls. A campaign also
     * shows a bonus line, the menuSprite frame for bonusCount and the total row.
     */
    private static void drawScoreScreen(Graphics g, byte screen) {
        if (handleItemInput(screen)) {
            return;
        }

        if (menuNeedsRedraw) {
            scoreIndex = 0;
            setScoreDigits((byte) 0, scoreCounts[0]);
            setScoreDigits((byte) 1, scoreCounts[1]);
            setScoreDigits((byte) 2, scoreCounts[2]);
            setScoreDigits((byte) 3, scoreCounts[3]);
            setScoreDigits((byte) 4, score);
            setScoreDigits((byte) 5, totalScore);
        }

        scoreIndex++;

        for (byte i = 0; i < 6; i++) {
            if (advanceScoreDigit(i)) {
                menuDirty = true;
            }
        }

        if (menuNeedsRedraw || menuDirty) {
            g.setClip(0, 0, 132, 176);
            g.setColor(3147520);
            g.fillRect(0, 0, 132, 176);
            int y;

            if (gameStarted) {
                y = 40;
            } else {
                y = 45;
            }

            drawText(g, getText(menuTitleIds[screen]), 0, y, (byte) 4, 1, 132);

            if (gameStarted) {
                y += 10 + imageHeights[4];
            } else {
                y += 65 + imageHeights[4];
            }

            if (gameStarted) {
                if (showBonus) {
                    drawText(g, getText(148), 8, y, (byte) 4, 1, 116);
                }

                int rowY = y + (fontHeight + 1);
                menuSprite.anim.setAnimation(7 + bonusCount, 0);
                int spriteTop = rowY + 4;
                // Centres the frame at x = (132 - frame width) >> 1 minus the frame's x offset,
                // with its top 4 pixels below the bonus row.
                int spriteX = 132 - (Sprite.frameWidth[19][Sprite.frameIndices[19][menuSprite.anim.animFrame][menuSprite.anim.subFrame]] & 255) >> 1;
                int spriteY = spriteTop - (Sprite.frameOffsetY[19][Sprite.frameIndices[19][menuSprite.anim.animFrame][menuSprite.anim.subFrame]] & 255);
                spriteX -= Sprite.frameOffsetX[19][Sprite.frameIndices[19][menuSprite.anim.animFrame][menuSprite.anim.subFrame]] & 255;
                // setPosition receives these screen coordinates plus the camera offset.
                menuSprite.setPosition(spriteX + cameraX, spriteY + cameraY);
                menuSprite.paint(g);
                y = spriteTop + 4 + (Sprite.frameHeight[19][Sprite.frameIndices[19][menuSprite.anim.animFrame][menuSprite.anim.subFrame]] & 255);
            }

            drawPanel(g, 4, y, 124, textPanelHeight, 13462801, 5580324, 0, false);
            y += 2;

            if (scoreDigitCounts[0] > 0) {
                y = drawScoreRow(g, y, getText(117), scoreDigitsToString((byte) 0));
            }

            if (scoreDigitCounts[1] > 0) {
                y = drawScoreRow(g, y, getText(118), scoreDigitsToString((byte) 1));
            }

            if (scoreDigitCounts[2] > 0) {
                y = drawScoreRow(g, y, getText(119), scoreDigitsToString((byte) 2));
            }

            if (scoreDigitCounts[3] > 0) {
                y = drawScoreRow(g, y, getText(120), scoreDigitsToString((byte) 3));
            }

            y++;
            y = drawScoreRow(g, y, getText(122), scoreDigitsToString((byte) 4));

            if (gameStarted) {
                drawScoreRow(g, y, getText(123), scoreDigitsToString((byte) 5));
            }
        }

        menuNeedsRedraw = false;
        menuDirty = false;
    }

    /**
     * Text screens fill menuLines once after a screen change, then scroll seven lines at a time
     * with the back and forward keys.
     */
    private static void drawTextScreen(Graphics g, byte screen) {
        if (handleItemInput(screen)) {
            return;
        }

        // Scrolling is possible only with more than 7 lines, and scrollOffset stays within
        // 0..lines - 7.
        if (!menuNeedsRedraw && menuLineCount > 7) {
            if (scrollOffset < menuLineCount - 7 && (pressedKeys & 40980) != 0) {
                scrollOffset++;
                menuDirty = true;
            }

            if (scrollOffset > 0 && (pressedKeys & 2570) != 0) {
                scrollOffset--;
                menuDirty = true;
            }
        }

        if (menuDirty || menuNeedsRedraw) {
            g.setClip(0, 0, 132, 176);
            drawBackground(g);

            if (menuLineCount == 0) {
                scrollOffset = 0;

                // Screen 17 shows the three texts of the current level.
                if (screen == 17) {
                    for (int i = 0; i < menuTextIds[levelIndex].length; i++) {
                        wrapText(getText(menuTextIds[levelIndex][i]), 116);
                    }
                } else {
                    for (int i = 0; i < menuItemText[screen].length; i++) {
                        if (menuItemFlags[screen][i] == 17) {
                            addMenuLine("");
                        }

                        if (screen == 7 && menuItemText[screen][i] == 70) {
                            // Text 70 on screen 7 is followed by the application's version
                            // property.
                            wrapText(getText(menuItemText[screen][i]) + " " + ((MIDlet) CMIDlet.midlet).getAppProperty("MIDlet-Version"), 116);
                        } else {
                            wrapText(getText(menuItemText[screen][i]), 116);
                        }
                    }
                }
            }

            drawTextLines(g, drawMenuHeader(g, screen), 7);
            drawScrollArrows(g, scrollOffset > 0, scrollOffset + 7 < menuLineCount);
        }

        menuNeedsRedraw = false;
        menuDirty = false;
    }

    /**
     * Draws up to count lines starting at scrollOffset, centred in 116 pixels from x 8, and
     * returns the next y.
     */
    private static int drawTextLines(Graphics g, int y, int count) {
        for (int i = 0; i < count && scrollOffset + i < menuLineCount; i++) {
            drawText(g, menuLines[scrollOffset + i], 8, y, (byte) 4, 1, 116);
            y += fontHeight + 1;
        }

        return y;
    }

    /**
     * Draws image 21 at the very bottom when bottom is true and image 22 just above it when top is
     * true.
     */
    private static void drawScrollArrows(Graphics g, boolean top, boolean bottom) {
        g.setClip(0, 176 - (imageHeights[21] << 1) - 1, 132, 176);

        if (bottom) {
            loadImage(21);
            g.drawImage(images[21], 66, 176, 33);
        }

        if (top) {
            loadImage(22);
            g.drawImage(images[22], 66, 175 - imageHeights[21], 33);
        }
    }

    /**
     * Replaces only the first occurrence. When search is missing, text is returned unchanged.
     */
    private static String replaceText(String text, String search, String replacement) {
        int index = text.indexOf(search);

        if (index == -1) {
            return text;
        } else {
            return text.substring(0, index) + replacement + text.substring(index + search.length());
        }
    }

    /**
     * On screen 1 the chosen item sets sound (item 0 means on) and is saved; elsewhere sound is
     * flipped without saving.
     */
    private static void toggleSound() {
        if (currentScreen == 1) {
            soundOn = menuSelection[currentScreen] == 0;
            saveOrLoadRecord(true);
            return;
        }

        soundOn = !soundOn;
    }

    /**
     * Appends one line at menuLineCount.
     */
    private static void addMenuLine(String line) {
        menuLines[menuLineCount++] = line;
    }

    /**
     * Greedy word wrap at single spaces: a word that would push the line past maxWidth starts a
     * new line. Fit is tested on the word alone, but the width carried forward includes its
     * trailing space. The last line is taken up to position - 1, which after the loop is the text
     * length.
     */
    private static void wrapText(String text, int maxWidth) {
        int position = 0;
        int end;
        int current = 0;
        int width = 0;

        for (; position <= text.length() - 1; position = end + 1) {
            if ((end = text.indexOf(32, position)) == -1) {
                end = text.length();
            }

            if (width + measureText(text.substring(position, end), (byte) 4) > maxWidth) {
                addMenuLine(text.substring(current, position));
                width = 0;
                current = position;
            }

            width += measureText(text.substring(position, end == text.length() ? end : end + 1), (byte) 4);
        }

        addMenuLine(text.substring(current, position - 1));
    }

    /**
     * Wraps the screen's first item text at 122 pixels and draws it from y 120. It redraws only
     * after a screen change.
     */
    private static void drawInfoScreen(Graphics g, byte screen) {
        if (handleItemInput(screen)) {
            return;
        }

        if (menuNeedsRedraw) {
            g.setClip(0, 0, 132, 176);
            drawBackground(g);

            if (menuLineCount == 0) {
                wrapText(getText(menuItemText[screen][0]), 122);
            }

            int y = 120;

            for (int i = 0; i < menuLineCount; i++) {
                drawText(g, menuLines[i], 5, y, (byte) 4, 1, 122);
                y += fontHeight + 1;
            }
        }

        menuNeedsRedraw = false;
    }

    private static void copyInputToName() {
        playerName = inputBuffer.toString();
    }

    /**
     * Name entry. Flags 32768 or 4 step the letter back and 512 or 2 forward through A..Z and
     * space with wraparound; 8192 or 16 and 2048 or 8 move the cursor, which wraps over the four
     * places when the screen is redrawn. initNameInput (action 12) must have run first.
     */
    private static void drawNameInput(Graphics g, byte screen) {
        if (handleItemInput(screen)) {
            return;
        }

        int index = inputAlphabet.indexOf(inputBuffer.charAt(inputCursor));

        if ((pressedKeys & 32772) != 0) {
            index--;
            menuDirty = true;
        } else if ((pressedKeys & 514) != 0) {
            index++;
            menuDirty = true;
        }

        // Wrap example: 'A' is index 0, and one step back gives (-1 + 27) % 27 = 26, the space.
        inputBuffer.setCharAt(inputCursor, inputAlphabet.charAt((index + inputAlphabet.length()) % inputAlphabet.length()));

        if ((pressedKeys & 8208) != 0) {
            inputCursor++;
            menuDirty = true;
        } else if ((pressedKeys & 2056) != 0) {
            inputCursor--;
            menuDirty = true;
        }

        if (menuNeedsRedraw || menuDirty) {
            g.setClip(0, 0, 132, 176);
            drawBackground(g);
            inputCursor = (byte) ((inputCursor + inputLength) % inputLength);
            drawText(g, getText(menuItemText[screen][0]), 0, 80, (byte) 4, 1, 132);
            // Centres the name plus its three 2-pixel gaps: x = (132 - width - 6) >> 1.
            int x = 132 - measureText(inputBuffer.toString(), (byte) 4) - ((inputLength - 1) << 1) >> 1;

            for (int i = 0; i < inputLength; i++) {
                String character = String.valueOf(inputBuffer.charAt(i));
                drawText(g, character, x, 95, (byte) 4, 0, 132);
                int charWidth = measureText(character, (byte) 4);

                if (inputCursor == i) {
                    g.setColor(8387687);
                    g.drawRect(x - 1, 94, charWidth + 2, fontHeight + 2);
                }

                x += charWidth + 2;
            }
        }

        menuNeedsRedraw = false;
        menuDirty = false;
    }

    /**
     * Builds the 27-character alphabet A..Z plus space, and resets the buffer to AAAA with the
     * cursor on the first place.
     */
    private static void initNameInput() {
        StringBuffer alphabet = new StringBuffer(30);

        for (int i = 65; i <= 90; i++) {
            alphabet.append((char) i);
        }

        alphabet.append(' ');
        inputAlphabet = alphabet.toString();

        if (inputBuffer == null) {
            inputBuffer = new StringBuffer();
            inputBuffer.setLength(inputLength);
        }

        inputCursor = 0;

        for (int i = 0; i < inputLength; i++) {
            inputBuffer.setCharAt(i, 'A');
        }
    }

    /**
     * Fills all ten entries in descending order, 1000 down to 100, each with level byte 0.
     */
    private static void loadDefaultHighScores() {
        highScoreCount = 10;
        highScoreNames[9] = "Ace";
        highScoreNames[8] = "Ace";
        highScoreNames[7] = "Ace";
        highScoreNames[6] = "Ace";
        highScoreNames[5] = "Ace";
        highScoreNames[4] = "Ace";
        highScoreNames[3] = "Max";
        highScoreNames[2] = "Zed";
        highScoreNames[1] = "Kit";
        highScoreNames[0] = "Jay";
        highScoreScores[9] = "100";
        highScoreScores[8] = "200";
        highScoreScores[7] = "350";
        highScoreScores[6] = "400";
        highScoreScores[5] = "600";
        highScoreScores[4] = "660";
        highScoreScores[3] = "710";
        highScoreScores[2] = "801";
        highScoreScores[1] = "950";
        highScoreScores[0] = "1000";

        for (int i = 0; i < 10; i++) {
            highScoreLevels[i] = 0;
        }
    }

    /**
     * High score list: three rows from highScoreScroll, each with the menuSprite frame for the
     * stored level byte, the rank right-aligned in 30 pixels, the name at x 40 and the score
     * right-aligned at 122. Rows are 15 pixels apart.
     */
    private static void drawHighScores(Graphics g, byte screen) {
        if (menuNeedsRedraw) {
            highScoreScroll = 0;
        }

        if (handleItemInput(screen)) {
            return;
        }

        if ((byte) 3 < highScoreCount) {
            if (highScoreScroll < highScoreCount - (byte) 3 && (pressedKeys & 40980) != 0) {
                highScoreScroll++;
                menuDirty = true;
            }

            if (highScoreScroll > 0 && (pressedKeys & 2570) != 0) {
                highScoreScroll--;
                menuDirty = true;
            }
        }

        if (menuNeedsRedraw || menuDirty) {
            g.setClip(0, 0, 132, 176);
            drawBackground(g);
            String title = getText(menuTitleIds[screen]);
            drawText(g, title, 0, 43, (byte) 4, 1, 132);
            int y = 48 + imageHeights[4] - 2;
            drawPanel(g, 6, y, 120, 48, 13462801, 5580324, 0, false);
            y += 4;
            int x = 10 - (Sprite.frameOffsetX[19][Sprite.frameIndices[19][menuSprite.anim.animFrame][menuSprite.anim.subFrame]] & 255);

            for (int i = highScoreScroll; i < Math.min(highScoreScroll + 3, highScoreCount); i++) {
                menuSprite.anim.setAnimation(highScoreLevels[i], 0);
                int spriteY = y - (Sprite.frameOffsetY[19][Sprite.frameIndices[19][menuSprite.anim.animFrame][menuSprite.anim.subFrame]] & 255);
                menuSprite.setPosition(x + cameraX, spriteY + cameraY);
                g.setClip(0, 0, 132, 176);
                menuSprite.paint(g);
                int textY = spriteY + ((Sprite.frameHeight[19][Sprite.frameIndices[19][menuSprite.anim.animFrame][menuSprite.anim.subFrame]] & 255) - fontHeight >> 1);
                drawText(g, String.valueOf(i + 1), 0, textY, (byte) 4, 8, 30);
                drawText(g, highScoreNames[i], 40, textY, (byte) 4, 4, 132);
                drawText(g, highScoreScores[i], 0, textY, (byte) 4, 8, 122);
                y += 15;
            }

            drawScrollArrows(g, highScoreScroll > 0, highScoreScroll + (byte) 3 < highScoreCount);
        }

        menuDirty = false;
        menuNeedsRedraw = false;
    }

    /**
     * Chooses the cursor mode from what is under the cursor. The first object there that is not
     * the selected unit wins, and the selected unit counts only when nothing else is there. Losing
     * a hover target forces a fresh path test.
     */
    private void updateSelectedSprite(boolean keepPath) {
        Unit selected = TileMap.objects[selectedSprite];
        int hovered = -1;

        for (int i = 0; i < TileMap.objects.length; i++) {
            if (TileMap.objects[i] != null && TileMap.objects[i].visible && TileMap.objects[i].isUnderCursor()) {
                hovered = i;

                if (TileMap.objects[i] != selected) {
                    break;
                }
            }
        }

        if (playerSprite.hoverTarget != -1 && hovered == -1 && !playerMoved) {
            keepPath = false;
            playerMoved = true;
        }

        playerSprite.hoverTarget = hovered;

        if (hovered != -1) {
            Unit target = TileMap.objects[hovered];

            // Targets that cannot be acted on from this unit get the blocked mode 1.
            if (target.category == 5 && target.kind != 2 || selected.kind != 2 && (target.category == 3 || target.category == 1)
                    || selected.kind == 2 && target.category == 3 && target.anim.animFrame == 3) {
                setCursorMode(false);
                return;
            }

            // Category 4 kind 1 objects switch the cursor to carry mode 8.
            if (target.category == 4 && target.kind == 1) {
                if (playerSprite.anim.animFrame != 8) {
                    playerSprite.anim.setAnimation(8, 0);
                }
                return;
            }

            // Kind 2 units try support actions. Kinds 0 and 1 walk to category 0 targets and try
            // attacks on others, except category 2 kind 3.
            if (selected.kind == 2) {
                if (pickSupportAction(target.slot)) {
                    return;
                }

                if (target.category == 3 || target.category == 1) {
                    setCursorMode(false);
                    return;
                }
            } else if (selected.kind == 0 || selected.kind == 1) {
                if (target.category == 0) {
                    pathClear = true;
                    setCursorMode(pathClear);
                    return;
                }

                if ((target.category != 2 || target.kind != 3) && pickAttackAction(target.slot)) {
                    return;
                }
            }
        }

        // isBlocked is asked only when the cursor moved. A blocked cursor makes the path unclear;
        // otherwise the path test runs unless keepPath keeps the previous result.
        if (cursorBlocked = playerMoved ? playerSprite.isBlocked() : cursorBlocked) {
            pathClear = false;
        } else if (!keepPath) {
            pathClear = TileMap.isPathClear((short) selected.anim.posX, (short) selected.anim.posY, (short) playerSprite.anim.posX, (short) playerSprite.anim.posY);
        }

        setCursorMode(pathClear);
    }

    /**
     * Support options in order: heal (mode 7, range 6561) for a damaged category 0 target while
     * medkits remain; push (mode 6, range 11881) for category 2 kind 3; otherwise melee (mode 2,
     * range 529) for other category 2 objects, then strike (mode 5, range 8649) while strikes
     * remain.
     */
    private boolean pickSupportAction(int index) {
        if (TileMap.objects[index].category == 0) {
            if (TileMap.objects[index].health != TileMap.objects[index].maxHealth) {
                if (trySetCursor(6561, (short) 7, index, Unit.medkitCount)) {
                    return true;
                }

                return false;
            }
        } else if (TileMap.objects[index].category == 2 && TileMap.objects[index].kind == 3) {
            if (trySetCursor(11881, (short) 6, index, (short) 1)) {
                return true;
            }
        } else {
            if (TileMap.objects[index].category == 2 && TileMap.objects[index].kind != 3 && trySetCursor(529, (short) 2, index, (short) 1)) {
                return true;
            }

            if (trySetCursor(8649, (short) 5, index, Unit.strikeCount)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries melee first, then primary fire for kind 0 or secondary fire for kind 1, each only
     * while its ammo lasts.
     */
    private boolean pickAttackAction(int index) {
        if (trySetCursor(529, (short) 2, index, (short) 1)) {
            return true;
        }

        if (TileMap.objects[selectedSprite].kind == 0 && trySetCursor(5776, (short) 3, index, Unit.primaryAmmo)) {
            return true;
        }

        if (TileMap.objects[selectedSprite].kind == 1 && trySetCursor(13456, (short) 4, index, Unit.secondaryAmmo)) {
            return true;
        }

        return false;
    }

    /**
     * Traces from the selected unit to the cursor, with mode 5 against a target in actionState 6
     * and mode 1 otherwise. The line counts as clear only when the trace reaches the cursor
     * exactly and findObstacle reports no obstacle of type 2.
     */
    private static boolean hasLineOfFire(int index) {
        int unitX = TileMap.objects[selectedSprite].anim.posX;
        int unitY = TileMap.objects[selectedSprite].anim.posY;
        int cursorX = playerSprite.anim.posX;
        int cursorY = playerSprite.anim.posY;
        int[] end;

        if (TileMap.objects[index].actionState == 6) {
            end = TileMap.traceLine(unitX, unitY, cursorX, cursorY, (byte) 5);
        } else {
            end = TileMap.traceLine(unitX, unitY, cursorX, cursorY, (byte) 1);
        }

        if (end[0] == cursorX && end[1] == cursorY) {
            if (TileMap.findObstacle(unitX, unitY, cursorX, cursorY, (byte) 2, (short) -1) != -1) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Switches the cursor to mode cursor when available is above 0, the target is within range
     * and, except for modes 5 and 6, the line of fire is clear. Category 5 kind 2 targets never
     * allow melee. The animation restarts only on a real change.
     */
    private boolean trySetCursor(int range, short cursor, int index, short available) {
        if (TileMap.objects[index].category == 5 && TileMap.objects[index].kind == 2 && cursor == 2) {
            return false;
        }

        if (available > 0 && TileMap.objects[index].isWithinRange(range, cursor) && (cursor == 5 || cursor == 6 || hasLineOfFire(index))) {
            if (playerSprite.anim.animFrame != cursor) {
                playerSprite.anim.setAnimation(cursor, 0);
            }

            return true;
        }

        return false;
    }

    /**
     * Walk mode 0 restarts its animation only on a change, while mode 1 restarts it on every call.
     */
    private static void setCursorMode(boolean canWalk) {
        if (canWalk) {
            if (playerSprite.anim.animFrame != 0) {
                playerSprite.anim.setAnimation(0, 0);
            }
        } else {
            playerSprite.anim.setAnimation(1, 0);
        }
    }

    /**
     * Updates the goal counters for a removed object and picks the new gameState; returns true
     * when the state changed. Objects that have no goal flags and are not category 0 are ignored,
     * as is every removal once the level is ending (state 2 or 8).
     */
    private static boolean handleSpriteDeath(Unit unit) {
        if (unit.goalFlags == 0 && unit.category != 0 || gameState == 2 || gameState == 8) {
            return false;
        }

        byte previousState = gameState;

        if (unit.category == 0) {
            enemyRemaining--;
        }

        // The low three bits hold a goal type, and types 1..6 count as reached goals; otherwise
        // bit 16 marks a special object.
        byte goal = (byte) (unit.goalFlags & 7);

        if (goal >= 1 && goal <= 6) {
            goalsReached++;
            goalChanged = true;
        } else if ((unit.goalFlags & 16) == 16) {
            specialCount--;
        }

        if ((unit.goalFlags & 64) == 64) {
            alarmCount--;
        }

        // The level goes on unless bit 32 is set, no category 0 objects remain, or alarm objects
        // remain with no strikes left.
        if ((unit.goalFlags & 32) != 32 && enemyRemaining != 0 && (alarmCount <= 0 || Unit.strikeCount > 0)) {
            if (totalGoals == goalsReached) {
                if (specialCount == 0) {
                    stateTimer = 2;
                    gameState = 2;
                } else {
                    gameState = 1;
                }
            } else if (specialCount == 0 && gameState != 4) {
                gameState = 9;
            }

            return gameState != previousState;
        }

        // Ending: state 2 when every goal and special is done, otherwise 4, with the 2-frame
        // timer.
        stateTimer = 2;
        gameState = totalGoals == goalsReached && specialCount == 0 ? (byte) 2 : (byte) 4;
        return gameState != previousState;
    }

    /**
     * Level-start counterpart of handleSpriteDeath. It counts goals, keeping the last goal type
     * for progress messages, as well as bit 32 doors, bit 16 specials, bit 64 alarms and category
     * 0 objects.
     */
    private static void countSpriteFlags(Unit unit) {
        byte goal = (byte) (unit.goalFlags & 7);

        if (goal >= 1 && goal <= 6) {
            totalGoals++;
            lastGoalType = (short) goal;
        } else if ((unit.goalFlags & 32) == 32) {
            doorCount++;
        } else if ((unit.goalFlags & 16) == 16) {
            specialCount++;
        }

        if ((unit.goalFlags & 64) == 64) {
            alarmCount++;
        }

        if (unit.category == 0) {
            enemyRemaining++;
        }
    }

    /**
     * Inserts the campaign total at its rank. It is appended when it ranks last and there is room;
     * otherwise later entries shift down one place and, in a full table, the last entry is
     * dropped, so rank 3 moves entries 3..8 to 4..9. The table is saved afterwards.
     */
    private static void addHighScore(String name) {
        int rank = findHighScoreRank();

        if (rank == highScoreCount) {
            if (highScoreCount < maxHighScores) {
                highScoreNames[highScoreCount] = new String(name);
                highScoreScores[highScoreCount] = new String();
                highScoreScores[highScoreCount] = String.valueOf(totalScore);
                highScoreLevels[highScoreCount] = bonusCount;
                highScoreCount++;
            }
        } else {
            if (highScoreCount < maxHighScores) {
                highScoreCount++;
            }

            for (int i = highScoreCount - 1; i > rank; i--) {
                highScoreNames[i] = highScoreNames[i - 1];
                highScoreScores[i] = highScoreScores[i - 1];
                highScoreLevels[i] = highScoreLevels[i - 1];
            }

            highScoreNames[rank] = name;
            highScoreScores[rank] = "" + totalScore;
            highScoreLevels[rank] = bonusCount;
        }

        saveOrLoadRecord(true);
    }

    /**
     * Returns the first entry whose score is strictly lower than totalScore, or highScoreCount
     * when there is none, so equal scores stay ahead. Each stored score is parsed digit by digit:
     * "950" gives 9 * 100 + 5 * 10 + 0.
     */
    private static int findHighScoreRank() {
        int rank;

        for (rank = 0; rank < highScoreCount; rank++) {
            int value = 0;
            int factor = 1;

            for (int i = highScoreScores[rank].length() - 1; i >= 0; i--) {
                value += (highScoreScores[rank].charAt(i) - 48) * factor;
                factor *= 10;
            }

            if (totalScore > value) {
                break;
            }
        }

        return rank;
    }
}
