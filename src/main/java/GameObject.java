import javax.microedition.lcdui.Graphics;

/**
 * A unit on the map: party members, enemies, effects and map objects.
 * Holds its sprite, path-following state, combat state and the shared HUD drawing helpers.
 */
public final class GameObject
{
    // --- Pathfinding state ---

    /** Number of waypoints in the assigned path. */
    public short pathLength = 0;

    /** Current waypoint index along the path. */
    public short pathIndex = 0;

    /** Waypoint X coordinates. */
    public short[] pathX;

    /** Waypoint Y coordinates. */
    public short[] pathY;

    // --- Identity ---

    /** Unit type. */
    public int type = 0;

    /** Sub-type within the unit type. */
    public int kind = 0;

    // --- Rendering ---

    /** Character set index in the sprite system. */
    public int charType = 0;

    /** Base animation index, taken from the sprite when loaded from map data. */
    public int baseFrame = 0;

    /** Sprite animation controller. */
    public SpriteAnimation anim = null;

    /** Row of angleOffsets and turnSpeeds that aimActive uses for this unit. */
    public int animIndex = 0;

    /** True if the unit is within the viewport. */
    public boolean inRange = false;

    // --- State ---

    /** Current behaviour state. */
    public byte state = 0;

    /** General-purpose countdown timer. */
    public short timer = 0;

    /** Facing direction: 0..7, clockwise starting at up. */
    public byte direction = 0;

    public int hotspot = -1;

    /** Index of this unit in LevelMap.objects. */
    public short mapIndex = -1;

    /** Index of the unit this one is attached to or currently interacting with. */
    public int partnerIndex = -1;

    /** When true, the health bar is drawn over the unit. */
    public boolean alerted = false;

    /** Set while walking; other units re-evaluate targets only while it is set. */
    public boolean flagged = false;

    /** Targeting table: [unitIndex][slot]. */
    public int[][] targetTable = (int[][]) null;

    public static int SLOT_COUNT = 4;  // dx, dy, dist, dir
    public static int DX_SLOT    = 0;  // x offset to target unit
    public static int DY_SLOT    = 1;  // y offset to target unit
    public static int DIST_SLOT  = 2;  // squared distance to target unit
    public static int DIR_SLOT   = 3;  // direction toward target unit

    /** Index of the currently chosen target unit. */
    public int bestIndex = 0;

    // --- Combat stats ---

    /** Effect slot index in GameState.slots[] (-1 = none). */
    public byte effectSlot = -1;

    public byte flags = 0;

    /** Maximum health. */
    public int maxHealth = 256;

    /** Current health. */
    public int health;

    /** True when the unit can be removed. */
    public boolean finished = false;

    // --- Path movement ---

    /** Target X for path movement. */
    public int probeX = -1;

    /** Target Y for path movement. */
    public int probeY = -1;

    /** X step per pixel (+1 or -1). */
    public int stepX = 0;

    /** Y step per pixel (+1 or -1). */
    public int stepY = 0;

    /** Doubled X travel distance to target. */
    public int deltaX = 0;

    /** Doubled Y travel distance to target. */
    public int deltaY = 0;

    /** Bresenham error accumulator. */
    public int error = 0;

    /** Direction toward the current waypoint. */
    public byte lastDir = -1;

    // --- Effect state ---

    /** Wait time for enemies; owner index for effect slots (-1 = free). */
    public short range = 0;

    /** Hit flash timer. */
    public short stunTimer = 0;

    // --- Shared state ---

    public static final boolean[] slotHit = {false, false, false};
    public static byte focusIndex     = -1;
    public static byte followTarget   = -1;
    public static boolean firstFrame  = true;

    public static short baseLimitA    = 100;
    public static short baseCountA    = 25;
    public static short baseCountC    = 4;

    public static short baseLimitB;
    public static short baseCountB;
    public static short charges;
    public static short baseCountD;

    // Slope thresholds (scaled by 256) separating straight from diagonal directions
    public static short slopeLow  = 104;
    public static short slopeHigh = 603;
    public static boolean burning   = false;
    public static boolean armed     = false;
    public static boolean scanning  = false;
    public static boolean attackOrder = false;
    public static boolean escaped   = false;
    public static boolean reinforcing = false;

    // Blast state: 1 = blast active at (focusX, focusY), 2 = blast finished
    public static byte pulseState   = 0;
    public static boolean pendingAttack = false;
    public static boolean pendingBuild = false;
    public static boolean pendingBomb = false;
    public static boolean pendingDrop = false;
    public static boolean lockedFlag  = false;
    public static boolean allowFire   = false;
    public static byte stepCooldown   = 0;

    public static boolean ending = false;
    public static boolean dying  = false;
    public static byte[] slotActive;
    public static short[] slotX;             // slot X center coordinates
    public static short[] slotY;             // slot Y center coordinates

    // Blast countdown; -10 = idle
    public static byte alarmLevel  = -10;
    public static int  focusX, focusY;     // blast center

    public static byte chargeTime  = -1;

    public static byte deathDelay = -1;

    // Squared distance from the player to the last unit checked by canOrder
    public static int playerDistSq = 0;

    // Damage dealt by an enemy attack, per kind
    public static final short[] attackCost = {8, 30, 12};

    // HUD state
    public static int lastColor;
    public static final short[] iconX  = {36, 81, 124};
    public static final short[] slotLeft = {0, 44, 89};
    public static final short[] barX   = {28, 72, 115};

    // Halo spin state
    public static boolean spinning = true;
    public static int spinAngle  = 0;

    // Player ring size and its per-frame change
    public static int pulseDX = -28;
    public static int pulseDY = -21;
    public static int pulseW  = 146;
    public static int pulseH  = 110;
    public static byte stunDuration = 2;

    // aimActive: offset added to the direction toward the pointer, and the first sequence of the
    // turn; with both 0 the sequence is that direction, as the kind 3 walk sets it
    public static final byte[] angleOffsets = {0};
    public static final byte[] turnSpeeds   = {0};

    /** Touch range in pixels per enemy kind. */
    public short[] touchRanges = {10, 10, 10, 4, 0};

    /** Touch range in pixels for other units. */
    public short defaultRange = 10;

    static
    {
        byte[] spawnDurations   = {0, 5, 8, 13, 16, 21, 24, 29};
        byte[] spawnHeightShift = {0, -2, -2, -4, -4, -6, -6, 0};
    }

    /**
     * Initialize a unit of any type.
     *
     * @param type      unit type
     * @param kind      sub-type
     * @param charType  character set index in the sprite system
     * @param animId    animation to set (-1 = no sprite)
     * @param spriteId  sprite set ID to load (-1 = none)
     * @param x         spawn X position
     * @param y         spawn Y position
     */
    public GameObject(int type, int kind, int charType, int animId, byte spriteId, int x, int y)
    {
        this.type = type;
        this.kind = kind;
        this.charType = charType;

        // The switch below reads this.anim in every branch, so animId -1 leaves sprite null
        // here.
        if (animId != -1)
        {
            this.anim = new SpriteAnimation(animId);
            this.anim.loadBank(this.charType);
            this.anim.sequence        = animId;
            this.anim.hidden          = false;
            this.anim.imageIndex       = spriteId;
            setPosition(x, y);
        }

        if (spriteId != -1)
        {
            GameState.loadImage(spriteId);
        }

        switch (this.type)
        {
            case 7:
                this.anim.looping = true;
                this.anim.mode    = 2;
                // Type 7 gets index 127 rather than a map index.
                this.mapIndex    = 127;
                return;

            default:
                // Kinds 0, 1, 5 and 7 start not looping. Every kind ends on mode 2 with range -1.
                if (this.kind != 1 && this.kind != 0 && this.kind != 5 && this.kind != 7)
                {
                    this.anim.looping         = true;
                    this.anim.mode            = 2;
                }
                else
                {
                    this.anim.looping = false;
                    if (this.kind == 7) { }
                }
                this.anim.mode = 2;
                // A range of -1 is the free marker that spawnSprite searches for when this unit is
                // used as an effect slot.
                this.range = -1;
                return;
        }
    }

    /**
     * Load a unit from map data.
     *
     * Layout: x (short), y (short), sprite ID, type, kind, charType, sprite set ID,
     * [wait time for type 2 kind 2], flags, path length, path waypoints (short x, short y).
     *
     * @param data        map byte array
     * @param pos         pos[0] = current read position (updated on return)
     * @param mapIndex    index of this unit in LevelMap.objects
     */
    public GameObject(byte[] data, int[] pos, short mapIndex)
    {
        // Fields are read in a fixed order that must match the map layout in the doc comment. Each
        // readShort takes 2 bytes and each readByte takes 1.
        int cur = pos[0];

        short x = GameState.readShort(data, cur); cur += 2;
        short y = GameState.readShort(data, cur); cur += 2;
        this.anim = new SpriteAnimation(GameState.readUnsignedByte(data, cur++));

        this.type = GameState.readUnsignedByte(data, cur++);
        this.kind = GameState.readUnsignedByte(data, cur++);
        this.charType = GameState.readUnsignedByte(data, cur++);

        this.anim.loadBank(this.charType);

        setPosition(x, y);

        short spriteId;
        spriteId = GameState.readUnsignedByte(data, cur++);
        this.anim.imageIndex = spriteId;
        GameState.loadImage(spriteId);
        this.anim.looping = true;
        this.anim.mode = 1;

        // Enemy kind 2: read its wait time and add a random 0..19
        if (this.type == 2 && this.kind == 2)
        {
            this.range = GameState.readUnsignedByte(data, cur++);
            // Adds a random 0..19 to the map wait time, spreading out enemies with the same value.
            this.range += (Math.abs(GameState.rng.nextInt()) % 20);
            // State 6 is set directly, without setState, so the wait animation and timer are only
            // set once setState(6) runs.
            this.state = 6;
        }

        this.flags = (byte) GameState.readUnsignedByte(data, cur++);

        // The count is read as a signed byte, so values of 128 and above come out negative and
        // load no waypoints.
        this.pathLength = (short)(byte) GameState.readUnsignedByte(data, cur++);
        if (this.pathLength > 0)
        {
            this.pathX = new short[this.pathLength];
            this.pathY = new short[this.pathLength];
            for (int i = 0; i < this.pathLength; i++)
            {
                this.pathX[i] = GameState.readShort(data, cur); cur += 2;
                this.pathY[i] = GameState.readShort(data, cur); cur += 2;
            }
        }

        // baseFrame takes the animation the Sprite was created with. Enemy setState adds state and
        // direction offsets to it.
        this.baseFrame = this.anim.sequence;

        switch (this.type)
        {
            case 0:
                if (this.kind == 3)
                {
                    this.anim.mode = 2;
                }
                break;

            case 2: // Enemy — initialize target table
                switch (this.kind)
                {
                    // Kind 3 enemies return early, so no targetTable is built. Any code that reads
                    // their targetTable must not run for kind 3; updateBehavior returns for kind 3
                    // before reaching it.
                    case 3:
                        this.anim.mode = 0;
                        this.anim.hidden  = true;
                        // Both return paths must write pos[0] back, or the next unit would be read
                        // from the wrong offset.
                        pos[0]            = cur;
                        this.mapIndex  = mapIndex;
                        return;

                    default:
                        // Enemies with waypoints start patrolling
                        if (this.pathLength > 0)
                        {
                            this.state = 4;
                        }

                        // The table has one row per counted unit. Every row starts at the 95 * 95
                        // sentinel distance with direction -1, so any real candidate compares as
                        // nearer.
                        this.targetTable = new int[GameState.playerCount][SLOT_COUNT];
                        this.bestIndex   = 0;
                        for (int loop1 = 0; loop1 < GameState.playerCount; loop1++)
                        {
                            this.targetTable[loop1][DIR_SLOT]  = -1;
                            this.targetTable[loop1][DIST_SLOT] = 95 * 95;
                            // Evaluation reads LevelMap.objects[GameState.activeIndex].anim, so that
                            // entry must already exist when enemies are loaded.
                            evaluateTarget(GameState.activeIndex);
                        }

                        pos[0]           = cur;
                        this.mapIndex = mapIndex;
                        return;
                }

            default:
                break;
        }

        pos[0]           = cur;
        this.mapIndex = mapIndex;
    }

    /**
     * Release resources held by this unit.
     *
     * @param clearImage true = also release the sprite set image
     */
    public final void dispose(boolean clearImage)
    {
        if (clearImage)
        {
            // Clears the shared image entry for this unit's sprite set, so other units using that
            // set lose it too.
            GameState.images[this.anim.imageIndex] = null;
        }

        this.pathX  = null;
        this.pathY  = null;
        // After release, sprite is null and any later paint or update call on this unit would
        // fail.
        this.anim = null;
        return;
    }


    // ================ Target Evaluation ================

    /**
     * Traces a line from this unit toward (targetX, targetY).
     * Returns true if the trace reaches that point unblocked.
     */
    private boolean canSeeTarget(int targetX, int targetY, byte maxStep)
    {
        // The trace counts as clear only when it ends exactly on the requested point.
        int[] end = LevelMap.traceLine(this.anim.x, this.anim.y, targetX, targetY, maxStep);
        if (end[0] == targetX && end[1] == targetY)
        {
            return true;
        }
        return false;
    }

    /**
     * Evaluate a unit as a target candidate.
     *
     * The unit must be within 95 pixels on both axes and either lie ahead in the
     * facing direction or be on layer 2. It becomes the best target if it is within
     * range, not farther than the current best, and on layer 2 or in line of sight.
     *
     * @param unitIndex index of the unit to evaluate
     */
    private void evaluateTarget(int unitIndex)
    {
        this.targetTable[unitIndex][DX_SLOT] =
            LevelMap.objects[unitIndex].anim.x - this.anim.x;
        this.targetTable[unitIndex][DY_SLOT] =
            LevelMap.objects[unitIndex].anim.y - this.anim.y;

        // The 95-pixel box on each axis filters candidates before any multiplication. Rejected
        // entries are reset to the 95 * 95 = 9025 sentinel distance and direction -1.
        if (Math.abs(this.targetTable[unitIndex][DX_SLOT]) < 95
            && Math.abs(this.targetTable[unitIndex][DY_SLOT]) < 95)
        {
            // The facing test is skipped for layer 2 units, so they can be picked up from behind.
            if (this.isMovingToward(this.direction,
                this.targetTable[unitIndex][DX_SLOT], this.targetTable[unitIndex][DY_SLOT])
                || LevelMap.objects[unitIndex].anim.mode == 2)
            {
                // Squared distances stay small: at most 94 * 94 * 2 = 17672, so int cannot
                // overflow.
                this.targetTable[unitIndex][DIST_SLOT] =
                    this.targetTable[unitIndex][DX_SLOT]
                    * this.targetTable[unitIndex][DX_SLOT]
                    + this.targetTable[unitIndex][DY_SLOT]
                    * this.targetTable[unitIndex][DY_SLOT];

                // Larger range while already engaged
                int sqRange = (this.state == 3
                    || this.state == 9
                    || this.state == 2) ? (116 * 116) : (73 * 73);

                // Line of sight is not checked for units on layer 2
                if (this.targetTable[unitIndex][DIST_SLOT] <= sqRange
                    && this.targetTable[unitIndex][DIST_SLOT]
                        <= this.targetTable[this.bestIndex][DIST_SLOT]
                    && (LevelMap.objects[unitIndex].anim.mode == 2
                        || this.canSeeTarget(
                            LevelMap.objects[unitIndex].anim.x,
                            LevelMap.objects[unitIndex].anim.y,
                            (byte) 1)))
                {
                    // Only one entry keeps a direction >= 0 at a time. The old best is cleared
                    // before the new one is set, and if unitIndex is the current best it is set
                    // again at once.
                    this.targetTable[this.bestIndex][DIR_SLOT] = -1;
                    this.targetTable[unitIndex][DIR_SLOT] =
                        directionTo(
                            this.targetTable[unitIndex][DX_SLOT],
                            this.targetTable[unitIndex][DY_SLOT]);

                    this.bestIndex = unitIndex;

                    return;
                }
                else
                {
                    this.targetTable[unitIndex][DIST_SLOT] = 95 * 95;
                    this.targetTable[unitIndex][DIR_SLOT] = -1;
                }
            }
            else
            {
                this.targetTable[unitIndex][DIST_SLOT] = 95 * 95;
                this.targetTable[unitIndex][DIR_SLOT] = -1;
            }
        }
        else
        {
            this.targetTable[unitIndex][DIST_SLOT] = 95 * 95;
            this.targetTable[unitIndex][DIR_SLOT] = -1;
        }
    }

    /**
     * Set unit position.
     *
     * @param x map X position
     * @param y map Y position
     */
    public final void setPosition(int x, int y)
    {
        this.anim.x = x;
        this.anim.y = y;
        return;
    }

    // ================ Paint Phase ================

    /**
     * Render the unit: shadow, body, beams or halo, then health bar or pulse ring.
     *
     * @param g graphics context
     */
    public final void draw(Graphics g)
    {
        // Shadow under the active party member
        if (this.type == 0 && this.kind != 3
            && this.mapIndex == GameState.activeIndex
            && chargeTime < 0)
        {
            g.setColor(0x40A010);
            g.fillArc(this.anim.x - GameState.cameraX - 8,
                     this.anim.y - GameState.cameraY - 5, 17, 10, 0, 360);
        }

        // Type 7 units are drawn only for animations 9 and 10, or when no countdown runs and GameState.edgeScroll is false
        if (this.type != 7 || this.anim.sequence == 10 || this.anim.sequence == 9
            || (chargeTime <= 0 && !GameState.edgeScroll))
        {
            this.anim.draw(g, 0);
        }

        if (this.type == 0)
        {
            if (this.kind == 3)
            {
                if (!LevelMap.objects[GameState.activeIndex].anim.frozen)
                {
                    paintBeam(g, GameState.activeIndex, -1);
                }
                paintHalo(g);
            }
            else if ((this.kind == 1 && scanning) || (this.kind == 0 && armed))
            {
                paintBeam(g, this.mapIndex, -1);
            }
            else if (this.kind == 2
                && chargeTime > 0 && chargeTime < 16)
            {
                paintCharge(g);
            }
        }
        // Enemy attacking its target
        else if (this.type == 2 && this.state == 2 && this.kind != 1)
        {
            paintBeam(g, this.mapIndex, LevelMap.objects[this.mapIndex].bestIndex);
        }

        if (this.alerted && this.inRange)
        {
            paintHealthBar(g);
        }
        else if (this.type == 7 && this.anim.sequence == 5)
        {
            paintPulse(g);
        }

        return;
    }

    /**
     * Draw the ring around the player that grows and shrinks between 73 and 146 pixels wide.
     *
     * @param g graphics context
     */
    private static void paintPulse(Graphics g)
    {
        // Red while a blast countdown runs, otherwise green.
        if (alarmLevel > 0) { g.setColor(0xA0100A); }
        else                { g.setColor(0x7FFC67); }
        pulseW += pulseDX;
        pulseH += pulseDY;
        // W steps 146, 118, 90, 62 and H 110, 89, 68, 47. The step reverses once W goes
        // below 73 or reaches 146, so the ring swings back and forth.
        if (pulseW < 73 || pulseW >= 146) { pulseDX = -pulseDX; pulseDY = -pulseDY; }
        // The ring is centered on the player by subtracting half its size. The state is static, so
        // every unit that draws it moves the same ring.
        g.drawArc(GameState.pointerUnit.anim.x - GameState.cameraX - (pulseW >> 1),
                 GameState.pointerUnit.anim.y - GameState.cameraY - (pulseH >> 1),
                 pulseW, pulseH, 0, 360);
    }


    /**
     * Determines if the offset (dx, dy) lies ahead in the given direction.
     *
     * Each axis of the direction vector adds or subtracts the matching offset;
     * a positive sum means the target is ahead.
     *
     * @param dir direction index
     * @param dx  target x offset from unit
     * @param dy  target y offset from unit
     * @return true if the target lies ahead
     */
    private static boolean isMovingToward(byte dir, int dx, int dy)
    {
        int sum = 0;

        // Only the sign of each direction component counts. With a vector of (1, -1) and an offset
        // of (5, -3) the sum is 5 + 3 = 8, so the point is ahead. An offset square to the facing
        // gives 0 and counts as not ahead.
        if (GameState.directions[dir][0] < 0)
        {
            sum = sum - dx;
        }
        else if (GameState.directions[dir][0] > 0)
        {
            sum = sum + dx;
        }

        if (GameState.directions[dir][1] < 0)
        {
            sum = sum - dy;
        }
        else if (GameState.directions[dir][1] > 0)
        {
            sum = sum + dy;
        }

        return (sum > 0) ? true : false;
    }

    /**
     * Direction from this unit's center toward the player.
     *
     * @param range squared distance limit
     * @param adjacency when >= 0, the player must also lie ahead in that direction
     * @return direction 0..7, or -1 if the player is absent, too far or not ahead
     */
    private byte pickDirection(int range, byte adjacency)
    {
        byte findDir = -1;
        int dx;
        int dy;

        if (LevelMap.objects[GameState.activeIndex] == null)
        {
            return -1;
        }

        dx = LevelMap.objects[GameState.activeIndex].anim.x - this.getCenter(true);
        dy = LevelMap.objects[GameState.activeIndex].anim.y - this.getCenter(false);

        // Only the upper bound is tested, so any negative dx or dy passes this box. The squared
        // limit below then decides.
        if (dx <= 208 && dy <= 208)
        {
            if ((dx * dx + dy * dy) > range) { return -1; }

            findDir = directionTo(dx, dy);

            // Directions from directionTo always point at the offset, so this check only fails for
            // offsets right on a sector edge.
            if (adjacency >= 0)
            {
                if (!isMovingToward(findDir, dx, dy))
                { return -1; }
            }

            return findDir;
        }

        return -1;
    }

    /**
     * Compute the X or Y center of this unit's current sprite frame.
     *
     * @param isAxisX true for X center, false for Y center
     * @return the center coordinate in map space
     */
    public final int getCenter(boolean isAxisX)
    {
        if (isAxisX)
        {
            // Frame center = origin - anchor + half width. Anchors are stored as unsigned bytes,
            // hence the & 0xFF.
            return this.anim.x
                - (SpriteAnimation.offsetX[this.charType][
                    SpriteAnimation.sequenceFrames[this.charType]
                                          [this.anim.sequence][
                                           this.anim.frameIndex]] & 0xFF)
                + (SpriteAnimation.frameWidths[this.charType][
                    SpriteAnimation.sequenceFrames[this.charType][
                                           this.anim.sequence][
                                           this.anim.frameIndex]] >> 1);
        }

        return this.anim.y
            - (SpriteAnimation.offsetY[this.charType][
                SpriteAnimation.sequenceFrames[this.charType]
                                      [this.anim.sequence][
                                       this.anim.frameIndex]] & 0xFF)
            + (SpriteAnimation.frameHeights[this.charType][
                SpriteAnimation.sequenceFrames[this.charType]
                                      [this.anim.sequence][
                                       this.anim.frameIndex]] >> 1);
    }

    /**
     * Updates inRange: true if the current frame overlaps the 208x175 view.
     *
     * @return the new inRange value
     */
    private boolean checkInRange()
    {
        int screenX;
        int screenY;

        // The frame's left edge on screen is origin - anchor - camera. It is visible when its
        // right edge is at 0 or more and its left edge is at 208 or less.
        if ((screenX = this.anim.x
            - (SpriteAnimation.offsetX[this.charType][
                SpriteAnimation.sequenceFrames[this.charType][
                                       this.anim.sequence][
                                       this.anim.frameIndex]] & 0xFF)
            - GameState.cameraX) + SpriteAnimation.frameWidths[this.charType][
                                       SpriteAnimation.sequenceFrames[this.charType][
                                       this.anim.sequence][
                                       this.anim.frameIndex]] >= 0
            && screenX <= 208)
        {
            // The same test on Y against a 175-pixel view height, which leaves out the HUD rows
            // below.
            if ((screenY = this.anim.y
                - (SpriteAnimation.offsetY[this.charType][
                    SpriteAnimation.sequenceFrames[this.charType][
                                           this.anim.sequence][
                                           this.anim.frameIndex]] & 0xFF)
                - GameState.cameraY) + SpriteAnimation.frameHeights[this.charType][
                                               SpriteAnimation.sequenceFrames[this.charType][
                                               this.anim.sequence][
                                               this.anim.frameIndex]] >= 0
                && screenY <= 175)
            {
                this.inRange = true;
                return true;
            }

            this.inRange = false;
            return false;
        }

        this.inRange = false;
        return false;
    }

    /**
     * Switch to a new behaviour state and set the matching animation and timer.
     *
     * @param newState new behaviour state
     */
    public final void setState(byte newState)
    {
        int sequenceBase = 0;
        int startFrame = 0;

        switch (this.type)
        {
            case 0: // Party member: animation = kind base + state * 8 + direction
            {
                switch (this.kind)
                {
                    case 1:
                    {
                        sequenceBase = 24;
                        break;
                    }

                    case 2:
                    {
                        sequenceBase = 48;
                        break;
                    }

                    case 3:
                    {
                        // Avoid redundant transitions
                        if (this.state == newState)
                        {
                            return;
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // A new state restarts the animation; the same state keeps its frame
                if (this.state != newState)
                {
                    if (newState == 1)
                    {
                        this.flagged = true;
                    }
                    else
                    {
                        this.flagged = false;
                    }
                }
                else
                {
                    startFrame = this.anim.frameIndex;
                }

                if (this.kind != 3)
                {
                    // Party animation = kind base (0, 24 or 48) + state * 8 + direction. For kind
                    // 1 walking right that is 24 + 8 + 2 = 34.
                    this.anim.setSequence(sequenceBase + (newState << 3) + this.direction,
                        startFrame);
                }

                // Attack state 2 plays once and walking loops. Other states keep the current
                // looping.
                if (newState == 2)
                {
                    this.anim.looping = false;
                }
                if (newState == 1)
                {
                    this.anim.looping = true;
                }
                break;
            }

            case 1:
            {
                if (newState == 2)
                {
                    // For type 1, a direction of -1 maps to frame 0 and direction d maps to d + 1.
                    // Kind 0 adds 9 when its current animation is above 8.
                    sequenceBase = (this.direction >= 0) ? (this.direction + 1) : 0;
                    if (this.kind == 0)
                    {
                        if (this.anim.sequence > 8)
                        {
                            sequenceBase += 9;
                        }
                    }
                    this.anim.looping = false;
                    this.anim.frozen = false;
                    this.timer = 1;
                }
                else if (newState == 3)
                {
                    if (this.kind == 0)
                    {
                        if (this.anim.sequence > 8)
                        {
                            sequenceBase = 9;
                        }
                        else
                        {
                            sequenceBase = 0;
                        }
                    }
                    startFrame = (this.direction >= 0) ? this.direction : 0;
                    this.timer = 15;
                }
                else if (newState == 0)
                {
                    if (this.kind == 0)
                    {
                        if (this.anim.sequence > 8)
                        {
                            sequenceBase = 9;
                        }
                        else
                        {
                            sequenceBase = 0;
                        }
                    }
                    startFrame = (this.direction >= 0) ? this.direction : 0;
                    this.anim.looping = true;
                    this.anim.frozen = false;
                    this.timer = 1;
                }
                else if (newState == 9)
                {
                    if (this.kind == 0)
                    {
                        if (this.anim.sequence > 8)
                        {
                            sequenceBase = 9;
                        }
                        else
                        {
                            sequenceBase = 0;
                        }
                    }
                    startFrame = (this.direction >= 0) ? this.direction : 0;
                    this.anim.looping = false;
                    this.anim.frozen = true;
                    this.timer = 12;
                }
                this.anim.setSequence(sequenceBase, startFrame);
                break;
            }

            case 2: // Enemy: animation = baseFrame + state offset + direction
            {
                // Enemy animation = baseFrame + state offset + direction. The offsets are 0 for
                // idle, aiming and tracking, 8 for walking, 8 or 16 for attacking, 24 for waiting,
                // and 32 for states 7 and 8.
                int frameOffset = (this.direction >= 0) ? this.direction : 0;
                this.anim.looping = false;
                this.anim.frozen = false;
                if (newState != 9 && newState != 0 && newState != 3)
                {
                    if (newState == 2)
                    {
                        if (this.baseFrame == 40)
                        {
                            frameOffset += 8;
                        }
                        else
                        {
                            frameOffset += 16;
                        }
                        this.timer = 1;
                        this.flagged = false;
                    }
                    else if (newState == 4)
                    {
                        this.anim.frozen = true;
                        this.timer = 50;
                        this.flagged = false;
                    }
                    else if (newState == 1)
                    {
                        frameOffset += 8;
                        this.anim.looping = true;
                        this.timer = 1;
                        this.flagged = true;
                    }
                    else if (newState != 7 && newState != 8)
                    {
                        if (newState == 6)
                        {
                            frameOffset += 24;
                            this.anim.frozen = true;
                            // The wait state reuses range, the map wait time, as both its timeout
                            // and stunTimer.
                            this.timer = this.range;
                            this.stunTimer = this.range;
                        }
                    }
                    else
                    {
                        this.stunTimer = this.range;
                        frameOffset += 32;
                        if (newState == 7)
                        {
                            this.anim.frozen = true;
                        }
                        else
                        {
                            this.timer = 1;
                        }
                    }
                }
                else
                {
                    this.anim.frozen = true;
                    this.timer = 15;
                    if (newState == 3)
                    {
                        // Base frame 40 aims for 27 ticks, others for 17.
                        this.timer = (this.baseFrame == 40) ? (short) 27 : (short) 17;
                    }
                    this.flagged = false;
                }
                // Enemies always restart from frame 0, unlike party members, which keep their
                // frame on a same-state call.
                this.anim.setSequence(this.baseFrame + frameOffset, 0);
                break;
            }

            default:
                break;
        }

        // state is written last because the branches above compare against the old value.
        this.state = newState;
        return;
    }

    /**
     * AI for type 1 units: turn toward the player and attack.
     *
     * <pre>
     *  state 0  idle; once facing the player -> 9
     *  state 9  tracking; facing the player -> 3, timeout -> 0
     *  state 3  aiming; player lost -> 9, timeout -> 2
     *  state 2  attack; at animation end damage the player -> 9
     * </pre>
     */
    private void updateAi()
    {
        byte dir = -1;
        int threshDistSq = 99 * 99;
        this.timer--;

        // Off screen or no player — fall back to idle
        if (!this.inRange || LevelMap.objects[GameState.activeIndex] == null)
        {
            // Falling back to idle happens once. After that, an off-screen unit returns at once
            // each frame.
            if (this.state == 0) { return; }
            this.setState((byte) 0);
        }

        // Only half of the units run their AI each frame
        if ((this.mapIndex & 1) != GameState.frameParity)
        {
            return;
        }

        dir = this.pickDirection(threshDistSq, (byte) -1);
        if (dir >= 0)
        {
            this.direction = dir;
        }

        switch (this.state)
        {

            case 2: // attacking — apply damage when the animation ends
                if (this.anim.isSequenceEnded())
                {
                    if (this.kind == 1)
                    {
                        // The kind 1 attack costs 15, others 25, taken straight from the player
                        // without capping at 0.
                        LevelMap.objects[GameState.activeIndex].health -= 15;
                    }
                    else
                    {
                        LevelMap.objects[GameState.activeIndex].health -= 25;
                    }
                    GameState.redrawHud = true;

                    LevelMap.objects[GameState.activeIndex].stunTimer = stunDuration;

                    this.setState((byte) 9);
                    break;
                }
                break;

            case 3: // aiming at the player
                if (dir >= 0)
                {
                    this.anim.frameIndex = this.direction;
                }
                else
                {
                    this.setState((byte) 9);
                }

                if (this.timer < 0)
                {
                    this.setState((byte) 2);
                }
                break;

            case 9: // tracking the player
                if (dir >= 0)
                {
                    // Type 1 frames are indexed by direction, so a match means the unit already
                    // faces the player.
                    if (dir == this.anim.frameIndex)
                    {
                        this.setState((byte) 3);
                    }
                    else
                    {
                        this.anim.frameIndex = this.direction;
                    }
                    // Seeing the player restarts the 12-tick tracking timeout.
                    this.timer = 12;
                    break;
                }

                if (this.timer < 0)
                {
                    this.setState((byte) 0);
                    break;
                }
                break;

            case 0: // idle
                if (dir >= 0)
                {
                    if (this.anim.frameIndex == this.direction)
                    {
                        this.setState((byte) 9);
                    }
                }
                else
                {
                    this.timer = 1;
                    break;
                }
                break;
        }
        return;
    }

    /**
     * Party member movement: idle facing, path following and attack animation.
     */
    private void updateIdle()
    {
        int sequenceBase;

        sequenceBase = 0;
        switch (this.kind)
        {
            case 1: sequenceBase = 24; break;
            case 2: sequenceBase = 48; break;
        }

        switch (this.state)
        {
            case 0: // idle — show the standing animation for the current direction
                // Animations 68 and up finish before the standing frame replaces them. The waiting
                // flag holds the current frame.
                if (this.anim.sequence - sequenceBase != this.direction
                    && !pendingAttack
                    && (this.anim.sequence < 68
                        || (this.anim.sequence >= 68
                            && this.anim.isSequenceEnded())))
                {
                    this.anim.setSequence(this.direction + sequenceBase, 0);
                }
                break;

            case 1: // walking along the path
            {
                // The walking animation is base + 8 + direction. A mismatch means the direction
                // changed, so the walking frame is re-applied.
                if (this.anim.sequence - sequenceBase - 8 != this.direction)
                {
                    this.setState((byte) 1);
                }

                int yDist = Math.abs(this.anim.y - this.probeY);
                int xDist = Math.abs(this.anim.x - this.probeX);
                // The arrival tolerance is under 2 pixels on both axes, which matches the 2-pixel
                // steps taken below.
                if (yDist < 2 && xDist < 2)
                {
                    // Waypoint reached — go to the next one or stop
                    this.pathIndex++;
                    // After the last waypoint a party member stops rather than looping. Patrolling
                    // enemies and the kind 3 cursor wrap back to 0 instead.
                    if (this.pathIndex >= this.pathLength)
                    {
                        this.setState((byte) 0);
                    }
                    else
                    {
                        this.startPath(this.pathX[this.pathIndex],
                            this.pathY[this.pathIndex]);
                    }
                }
                else
                {
                    this.stepPath((byte) 2);
                }
                break;
            }

            case 2: // attack animation
                if (this.anim.isSequenceEnded())
                {
                    this.setState((byte) 0);
                }
                break;

            default:
                break;
        }
        return;

    }

    /**
     * Turn toward the point in GameState.selectionSlots and start tracking the unit it names.
     */
    private void pursueFocus()
    {
        this.direction = directionTo(
            GameState.selectionSlots[2] - this.anim.x,
            GameState.selectionSlots[3] - this.anim.y);

        // No current target — take the one named in GameState.selectionSlots
        if (this.targetTable[this.bestIndex][DIR_SLOT] < 0)
        {
            // GameState.selectionSlots[0] is used as a unit index and must be a valid index into
            // targetTable.
            this.bestIndex = GameState.selectionSlots[0];
            // Writing the direction before evaluateTarget lets the following tracking state see a
            // target even if the evaluation then clears it.
            this.targetTable[this.bestIndex][DIR_SLOT] = this.direction;
            this.evaluateTarget(this.bestIndex);
        }

        // This always switches to tracking, which re-plays the tracking animation.
        this.setState((byte) 9);
    }

    /**
     * AI for enemies: choose a target among the party, track, aim and attack it,
     * or patrol along the assigned path.
     */
    private void updateBehavior()
    {
        // Kind 3 triggers when any unit stands on it
        if (this.kind == 3)
        {
            // Kind 3 is triggered by any unit standing within 7 pixels on both axes. It engages
            // itself with damage 0, once per unit found.
            for (int i = 0; i < GameState.playerCount; i++)
            {
                if (LevelMap.objects[i] != null
                    && Math.abs(this.anim.x - LevelMap.objects[i].anim.x) < 7
                    && Math.abs(this.anim.y - LevelMap.objects[i].anim.y) < 7)
                {
                    engageUnit(this.mapIndex, (byte) 0);
                }
            }
            return;
        }

        for (int loop1 = 0; loop1 < GameState.playerCount; loop1++)
        {
            if (LevelMap.objects[loop1] == null)
            {
                this.targetTable[loop1][DIR_SLOT] = -1;
            }
            else
            {
                // A removed best target is replaced by the first non-null unit seen. This keeps
                // bestIndex pointing at a live entry for the checks below.
                if (LevelMap.objects[this.bestIndex] == null)
                {
                    this.bestIndex = loop1;
                }
                // Re-evaluate on every other frame, only while one of the two is walking
                if ((this.mapIndex & 1) == GameState.frameParity)
                {
                    if (this.flagged
                        || LevelMap.objects[loop1].flagged)
                    {
                        this.evaluateTarget(loop1);
                    }
                }
            }
        }

        // With no live unit to point at, timers stay frozen and no state logic runs this frame.
        if (LevelMap.objects[this.bestIndex] == null)
        {
            return;
        }

        this.timer--;
        if (this.kind == 2) { this.stunTimer--; }

        switch (this.state)
        {
            case 2: // attacking
            {
                // The shot sound is requested every frame the attack runs, not only when it lands.
                if (this.kind != 1)
                {
                    GameState.playTrack(5, true);
                }

                if (this.anim.isSequenceEnded())
                {
                    if (LevelMap.objects[this.bestIndex] != null)
                    {
                        if (this.kind == 1)
                        {
                            // With one unit counted, only an effect is spawned on the target
                            // instead of splash damage.
                            if (GameState.playerCount == 1)
                            {
                                LevelMap.objects[this.bestIndex].spawnSprite(
                                    (byte) 8, (byte) 5, (byte) 0);
                            }
                            else
                            {
                                // Splash damage to party members near the target
                                for (int loop1 = 0; loop1 < 3; loop1++)
                                {
                                    // The target's own slot gets only the slotHit flag. That flag
                                    // makes the next slot hit on that member be absorbed in its
                                    // update.
                                    if (loop1 == LevelMap.objects[this.mapIndex].bestIndex)
                                    {
                                        slotHit[loop1] = true;
                                    }
                                    else if (LevelMap.objects[loop1] != null)
                                    {
                                        int xd = LevelMap.objects[LevelMap.objects[this.mapIndex].bestIndex].anim.x
                                            - LevelMap.objects[loop1].anim.x;
                                        int yd = LevelMap.objects[LevelMap.objects[this.mapIndex].bestIndex].anim.y
                                            - LevelMap.objects[loop1].anim.y;
                                        // 33 * 33 = 1089 is the same radius as isNearSlot, here
                                        // measured between sprite origins rather than frame
                                        // centers.
                                        if ((xd * xd + yd * yd) < (33 * 33))
                                        {
                                            slotHit[loop1] = true;
                                            // attackCost is indexed by kind and has three entries,
                                            // so only kinds 0..2 can reach this line.
                                            LevelMap.objects[loop1].health -= attackCost[this.kind];
                                            GameState.dirtyFlags[loop1] = true;
                                            LevelMap.objects[loop1].stunTimer = stunDuration;
                                        }
                                    }
                                }
                                this.engageUnit(LevelMap.objects[this.mapIndex].bestIndex, (byte) 0);
                            }
                        }

                        // The chosen target takes the base hit as well as any splash damage above.
                        LevelMap.objects[this.bestIndex].health -= attackCost[this.kind];
                        GameState.dirtyFlags[this.bestIndex] = true;
                        GameState.redrawHud = true;

                        LevelMap.objects[this.bestIndex].stunTimer = stunDuration;
                    }

                    // After each hit the enemy goes back to aiming, which sets a fresh timer: 27
                    // ticks for base frame 40, 17 otherwise. Kind 2 instead goes to state 8 once
                    // its wait has run out.
                    this.setState((byte) 3);

                    if (this.kind == 2 && this.stunTimer < 0)
                    {
                        this.setState((byte) 8);
                    }
                }
                break;
            }

            case 8:
                if (this.anim.isSequenceEnded())
                {
                    this.setState((byte) 6);
                }
                break;

            case 3: // aiming at the target
            {
                // A global dying flag stops every enemy from aiming. It sends each one back to
                // tracking.
                if (this.targetTable[this.bestIndex][DIR_SLOT] < 0
                    || dying)
                {
                    this.setState((byte) 9);
                    break;
                }
                else if (this.targetTable[this.bestIndex][DIR_SLOT] != this.direction)
                {
                    this.direction = (byte) this.targetTable[this.bestIndex][DIR_SLOT];
                    this.anim.setSequence(this.direction + this.baseFrame, 0);
                }

                if (this.timer < 0)
                {
                    this.setState((byte) 2);
                    break;
                }
                break;
            }

            case 6: // waiting
            {
                if (this.timer < 0)
                {
                    if (this.mapIndex != GameState.pointerUnit.partnerIndex)
                    {
                        this.setState((byte) 7);
                        break;
                    }
                }
                break;
            }

            case 7:
            {
                if (this.timer < 0)
                {
                    this.setState((byte) 0);
                    break;
                }
                break;
            }

            case 9: // tracking the target
            {
                // Kind 2 gives up on a target it cannot trace to with step 2 once its stunTimer,
                // which counts the map wait time down, goes negative.
                if (this.kind == 2 && this.stunTimer < 0
                    && !this.canSeeTarget(
                        LevelMap.objects[this.bestIndex].anim.x,
                        LevelMap.objects[this.bestIndex].anim.y,
                        (byte) 2))
                {
                    this.setState((byte) 8);
                    break;
                }

                if (this.targetTable[this.bestIndex][DIR_SLOT] < 0)
                {
                    if (this.timer < 0)
                    {
                        // Target lost — go back to the path if there is one
                        if (this.pathLength > 0)
                        {
                            // This indexes pathX/pathY at pathIndex, so it is only valid when
                            // pathLength > 0, which is checked just above.
                            byte dir = directionTo(
                                this.pathX[this.pathIndex] - this.anim.x,
                                this.pathY[this.pathIndex] - this.anim.y);
                            this.direction = dir;

                            this.setState((byte) 1);
                            this.stepPath((byte) 1);
                            break;
                        }
                        if (this.kind == 2)
                        {
                            this.setState((byte) 8);
                        }
                        else
                        {
                            this.setState((byte) 0);
                        }
                    }
                    break;
                }

                // 7416 is a squared distance of about 86 pixels. It lies between the 73-pixel
                // acquire range (5329) and the 116-pixel engaged range (13456), so aiming needs a
                // target inside the engaged range.
                if (this.targetTable[this.bestIndex][DIR_SLOT] == this.direction
                    && this.targetTable[this.bestIndex][DIST_SLOT]
                        <= (7416))
                {
                    // Facing the target and close enough — aim
                    this.setState((byte) 3);
                }
                else
                {
                    this.direction = (byte) this.targetTable[this.bestIndex][DIR_SLOT];
                    this.anim.setSequence(this.direction + this.baseFrame, 0);
                }

                // Each pass through tracking restarts the 15-tick timer. The lost-target timeout
                // above only counts down after the target's direction slot drops to -1.
                this.timer = 15;
                break;
            }

            case 4: // patrolling
            {
                if (this.timer < 0)
                {
                    // The patrol wraps to waypoint 0, so a patrol path forms a loop. A unit in
                    // state 4 is assumed to have pathLength > 0, which the map loader ensures by
                    // starting only such enemies in state 4.
                    this.pathIndex++;
                    if (this.pathIndex >= this.pathLength)
                    {
                        this.pathIndex = 0;
                    }
                    this.startPath(this.pathX[this.pathIndex],
                        this.pathY[this.pathIndex]);
                }

                // A pending focus from GameState.selectionSlots takes priority over the unit's own best
                // target while it patrols. While walking, the order is reversed.
                if (GameState.selectionSlots[0] >= 0)
                {
                    this.pursueFocus();
                }
                else if (this.targetTable[this.bestIndex][DIR_SLOT] >= 0)
                {
                    this.direction = (byte) this.targetTable[this.bestIndex][DIR_SLOT];
                    this.setState((byte) 9);
                }
                break;
            }

            case 1: // walking toward a waypoint
            {
                this.stepPath((byte) 1);
                if (this.targetTable[this.bestIndex][DIR_SLOT] >= 0)
                {
                    this.direction = (byte) this.targetTable[this.bestIndex][DIR_SLOT];
                    this.setState((byte) 9);
                }
                else if (GameState.selectionSlots[0] >= 0)
                {
                    this.pursueFocus();
                }
                break;
            }

            case 0: // idle
            {
                if (this.kind == 2 && this.stunTimer < 0)
                {
                    this.setState((byte) 8);
                    break;
                }

                if (GameState.selectionSlots[0] >= 0)
                {
                    this.pursueFocus();
                    break;
                }

                if (this.targetTable[this.bestIndex][DIR_SLOT] >= 0)
                {
                    this.direction = (byte) this.targetTable[this.bestIndex][DIR_SLOT];
                    this.setState((byte) 9);
                    break;
                }

                // Small chance to turn to the next direction
                int rand = 100 - (Math.abs(GameState.rng.nextInt()) % 100);
                if (rand <= 5)
                {
                    this.direction++;
                    this.direction &= 7;
                    this.setState((byte) 0);
                    // Flagging the turned unit makes other units re-evaluate it as a target next
                    // time.
                    this.flagged = true;
                }

                // The 5-tick timer is reset on every idle pass, so idle never times out.
                this.timer = 5;
                break;
            }

            default:
                break;
        }
        return;

    }
    /** Returns true if the unit's center is within 55 pixels of the blast center. */
    private static boolean isWithinReach(int targetIndex)
    {
        int dx = focusX - LevelMap.objects[targetIndex].getCenter(true);
        int dy = focusY - LevelMap.objects[targetIndex].getCenter(false);

        return (dx * dx + dy * dy) <= (55 * 55) ? true : false;
    }

    /** Returns true if the unit's center is within 33 pixels of the given slot. */
    private static boolean isNearSlot(int targetIndex, int slotIndex)
    {
        int dx;
        int dy;

        dx = slotX[slotIndex] - LevelMap.objects[targetIndex].getCenter(true);
        dy = slotY[slotIndex] - LevelMap.objects[targetIndex].getCenter(false);

        return ((dx * dx + dy * dy) <= 1089) ? true : false;
    }

    /**
     * Per-frame update: timers, input, AI, hits from slots and blasts, death, and animation.
     */
    public final void update()
    {
        this.checkInRange();

        switch (this.type)
        {
            case 0: // Party member
            {
                if (this.timer > 0)
                {
                    this.timer--;
                }

                if (this.stunTimer > 0)
                {
                    this.stunTimer--;
                    if (this.kind != 3)
                    {
                        GameState.redrawTarget = true;
                    }
                }

                // Kind 3: cursor controlled by the keys
                if (this.kind == 3)
                {
                    // Each pair of key bits is tested together. Right is checked before left, so
                    // right wins when both are held.
                    if ((GameState.keysDown & (0x2000 | 0x0010)) != 0) { GameState.moveCursor(5, 0); }
                    else if ((GameState.keysDown & (0x0800 | 0x0008)) != 0) { GameState.moveCursor(-5, 0); }
                    if ((GameState.keysDown & (0x0200 | 0x0002)) != 0) { GameState.moveCursor(0, -5); }
                    if ((GameState.keysDown & (0x8000 | 0x0004)) != 0) { GameState.moveCursor(0, 5); }

                    // Fire or 5 shoots: burning hurts the object under the pointer, the weapon
                    // plays once and shows its beam, and a flash appears at the pointer.
                    burning = (GameState.keysDown & (0x0001 | 0x1000)) != 0;
                    if (burning)
                    {
                        this.timer = 10;

                        this.anim.frozen = false;
                        this.anim.looping = false;
                        // This runs every frame while fire is held and needs a free slot 0 each
                        // time.
                        GameState.pointerUnit.spawnSprite((byte) 0, (byte) 1, (byte) 4);
                    }

                    if (this.anim.isSequenceEnded())
                    {
                        this.anim.frameIndex   = 0;
                        this.anim.frozen = true;
                        this.anim.looping = true;
                    }

                    if (this.state != 1)
                    {
                        // Head for the next waypoint
                        this.pathIndex++;
                        if (this.pathIndex >= this.pathLength)
                        {
                            this.pathIndex = 0;
                        }

                        // First frame only — place the player at its start position
                        if (firstFrame)
                        {
                            GameState.pointerUnit.probeX = 99;
                            GameState.pointerUnit.probeY = 114;
                            GameState.pointerUnit.anim.x  = GameState.pointerUnit.probeX;
                            GameState.pointerUnit.anim.y  = GameState.pointerUnit.probeY + LevelMap.maxScrollY;
                            firstFrame                       = false;
                        }

                        this.startPath(this.pathX[this.pathIndex],
                            this.pathY[this.pathIndex]);
                        // The cursor's animation follows its walking direction directly.
                        this.anim.sequence = this.direction;
                    }
                    else
                    {
                        this.stepPath((byte) 2);
                        GameState.clampProbe(false, 0, 0);
                        GameState.pointerUnit.anim.x  = GameState.cameraX + GameState.pointerUnit.probeX;
                        GameState.pointerUnit.anim.y  = GameState.cameraY + GameState.pointerUnit.probeY;
                    }

                    // Effect follows this unit
                    if (this.effectSlot >= 0)
                    {
                        GameState.slots[this.effectSlot].setPosition(
                            this.anim.x, this.anim.y);
                    }

                    if (this.health <= 0)
                    {
                        destroy(false);
                        GameState.pointerUnit.anim.hidden = true;
                        break;
                    }
                    break;
                }

                if (deathDelay > 0) { deathDelay--; }

                if (this.kind == 2)
                {
                    // Blast countdown
                    if (alarmLevel > -10)
                    {
                        alarmLevel--;
                        pulseState = 2;

                        // At the countdown value equal to that timing row's length, slot 21 is
                        // placed at the blast center.
                        if (alarmLevel == SpriteAnimation.frameDurations[13][0].length)
                        {
                            GameState.slots[21].range = this.mapIndex;
                            GameState.slots[21].setPosition(focusX, focusY);
                        }

                        // Place up to three effects around the blast center
                        if (alarmLevel == SpriteAnimation.frameDurations[12][0][0])
                        {
                            for (int i = 0; i < 3; i++)
                            {
                                byte freeSlot = 8;
                                // Searches slots 8..12 for a free one (range < 0). When all are
                                // taken, the effect is skipped.
                                while (freeSlot < 13 && GameState.slots[freeSlot].range >= 0) { freeSlot++; }
                                if (freeSlot < 13)
                                {
                                    GameState.slots[freeSlot].range = mapIndex;
                                    // The three effects sit at fixed offsets around the center.
                                    // The first two take the full and halved spawn timing, and the
                                    // third keeps its own.
                                    if      (i == 0)  { GameState.slots[freeSlot].setPosition(focusX - 27, focusY - 13);
                                                        GameState.slots[freeSlot].anim.frameTick = SpriteAnimation.frameDurations[12][0][0]; }
                                    else if (i == 1)  { GameState.slots[freeSlot].setPosition(focusX - 13, focusY + 27);
                                                        GameState.slots[freeSlot].anim.frameTick = (short) (SpriteAnimation.frameDurations[12][0][0] >> 1); }
                                    else              { GameState.slots[freeSlot].setPosition(focusX + 13, focusY - 13); }
                                }
                            }
                        }

                        // Reaching 0 sets pulseState to 1, the blast, until the next step sets 2,
                        // the blast-finished state; the countdown goes on from -1 to -10.
                        if (alarmLevel == 0)
                        {
                            pulseState = 1;
                            alarmLevel = -1;
                        }
                    }

                    if (chargeTime > 0)
                    {
                        chargeTime--;
                    }
                    // The charge countdown ends by setting escaped. It then parks at -1 so this
                    // happens once.
                    if (chargeTime == 0)
                    {
                        chargeTime = -1;
                        escaped = true;
                    }

                    if (reinforcing)
                    {
                        // charges is decremented with no check, so it can go below 0.
                        charges--;
                        GameState.redrawHud = true;
                        // Heal the unit chosen by unit 2
                        byte ally = (byte) LevelMap.objects[2].bestIndex;
                        if (LevelMap.objects[ally] != null)
                        {
                            LevelMap.objects[ally].health += 200;
                            // Healing adds 200 and then clamps to maxHealth.
                            if (LevelMap.objects[ally].health > LevelMap.objects[ally].maxHealth)
                            {
                                LevelMap.objects[ally].health = LevelMap.objects[ally].maxHealth;
                            }
                            GameState.dirtyFlags[ally] = true;
                        }
                        LevelMap.objects[GameState.activeIndex].timer = 30;
                        reinforcing = false;
                    }

                }
                this.updateIdle();

                // Active slots near the unit deal damage
                for (int scIdx = 0; scIdx < 9; scIdx++)
                {
                    if (slotActive[scIdx] == 1
                        && Math.abs(slotX[scIdx] - this.anim.x) < 33
                        && Math.abs(slotY[scIdx] - this.anim.y) < 33)
                    {
                        if (this.isNearSlot(this.mapIndex, scIdx))
                        {
                            // A pending hit flag absorbs one hit
                            if (slotHit[this.mapIndex])
                            {
                                slotHit[this.mapIndex] = false;
                            }
                            else
                            {
                                this.health -= 200;
                                // dirtyFlags is indexed by kind here, while other code indexes it by
                                // map index.
                                GameState.dirtyFlags[this.kind] = true;
                                this.stunTimer = stunDuration;
                            }
                        }
                    }
                }

                // Blast damage
                if (pulseState == 1
                    && Math.abs(focusX - this.anim.x) < 55
                    && Math.abs(focusY - this.anim.y) < 55)
                {
                    if (this.isWithinReach(this.mapIndex))
                    {
                        this.health -= 128;
                        GameState.dirtyFlags[this.kind] = true;
                        this.stunTimer = stunDuration;
                    }
                }

                if (this.health <= 0)
                {
                    if (this.mapIndex == GameState.activeIndex)
                    {
                        GameState.clearKeys();
                        this.inRange = false;

                        if (this.mapIndex == 1)
                        {
                            GameState.edgeScroll = false;
                        }

                        // dying stops the death sequence from re-running while health stays at 0
                        // or below. ending then clears it and selects the next unit.
                        if (!dying)
                        {
                            dying = true;
                            this.canMoveTo(this.anim.x, this.anim.y);
                            this.die();
                        }

                        if (ending)
                        {
                            this.finished = true;
                            ending          = false;
                            dying         = false;
                            GameState.selectNextUnit();
                            GameState.centerOnActive();
                        }
                    }
                    else
                    {
                        this.die();
                    }
                }
                break;
            }

            case 1:
                // With one unit counted, type 1 units take damage. With more, any blast or slot
                // hit removes them outright.
                if (GameState.playerCount == 1)
                {
                    if (this.health <= 0)
                    {
                        destroy(false);
                    }
                    if (this.kind != 2)
                    {
                        this.updateAi();
                    }
                    this.updateDamageEffect();

                    if (burning && GameState.pointerUnit.partnerIndex == this.mapIndex)
                    {
                        this.health -= 15;
                    }

                    for (int scIdx = 0; scIdx < 9; scIdx++)
                    {
                        if (slotActive[scIdx] == 1
                            && Math.abs(slotX[scIdx] - this.anim.x) < 33
                            && Math.abs(slotY[scIdx] - this.anim.y) < 33)
                        {
                            if (this.isNearSlot(this.mapIndex, scIdx))
                            {
                                this.health -= 200;
                            }
                        }
                    }
                    break;
                }

                // With several party members, any blast or slot hit removes the unit
                if (pulseState == 1
                    && Math.abs(focusX - this.anim.x) < 55
                    && Math.abs(focusY - this.anim.y) < 55)
                {
                    if (this.isWithinReach(this.mapIndex))
                    {
                        this.destroy(false);
                    }
                }

                for (int scIdx = 0; scIdx < 9; scIdx++)
                {
                    if (slotActive[scIdx] == 1
                        && Math.abs(slotX[scIdx] - this.anim.x) < 33
                        && Math.abs(slotY[scIdx] - this.anim.y) < 33)
                    {
                        if (this.isNearSlot(this.mapIndex, scIdx))
                        {
                            this.destroy(false);
                        }
                    }
                }
                break;

            case 2: // Enemy
                if (pulseState == 1
                    && Math.abs(focusX - this.anim.x) < 55
                    && Math.abs(focusY - this.anim.y) < 55)
                {
                    if (this.isWithinReach(this.mapIndex))
                    {
                        if (this.kind == 3)
                        {
                            this.engageUnit(this.mapIndex, (byte) 2);
                        }
                        else
                        {
                            this.health -= 128;
                        }
                    }
                }

                for (int scIdx = 0; scIdx < 9;  scIdx++)
                {
                    if (slotActive[scIdx] == 1
                        && Math.abs(slotX[scIdx] - this.anim.x) < 33
                        && Math.abs(slotY[scIdx] - this.anim.y) < 33)
                    {
                        if (this.isNearSlot(this.mapIndex, scIdx))
                        {
                            if (this.kind == 3)
                            {
                                this.engageUnit(this.mapIndex, (byte) 2);
                            }
                            else
                            {
                                this.health -= 200;
                            }
                        }
                    }
                }
                // Kind 3 partnered with the player stops processing while a charge runs or the
                // player is waiting, and finishes once escaped is set.
                if (this.kind == 3 && GameState.pointerUnit.partnerIndex == this.mapIndex)
                {
                    if (chargeTime > 0)
                    {
                        focusIndex = (byte) this.mapIndex;
                        break;
                    }
                    if (escaped)
                    {
                        markDone();
                        break;
                    }
                    if (pendingAttack)
                    {
                        break;
                    }
                }
                if (GameState.pointerUnit.anim.sequence == 2 && GameState.pointerUnit.partnerIndex == this.mapIndex)
                {
                    followTarget = (byte) this.mapIndex;
                    if (attackOrder)
                    {
                        this.health -= 60;
                        break;
                    }
                }

                this.updateBehavior();

                if (burning && GameState.pointerUnit.partnerIndex == this.mapIndex)
                {
                    this.health -= 15;
                    this.spawnSprite((byte) 0, (byte) 1, (byte) 5);
                }
                else if (scanning && GameState.pointerUnit.partnerIndex == this.mapIndex)
                {
                    // Damage falls off with the player's squared distance
                    if (playerDistSq < 11858) { this.health -= 200; }
                    else if (playerDistSq < 17787) { this.health -= 100; }
                    else { this.health -= 50; }
                    this.spawnSprite((byte) 0, (byte) 1, (byte) 5);
                }
                else if (armed && GameState.pointerUnit.partnerIndex == this.mapIndex)
                {
                    // 5202 is about 72 pixels.
                    if (playerDistSq < 5202) { this.health -= 50; }
                    else { this.health -= 25; }
                    this.spawnSprite((byte) 0, (byte) 1, (byte) 5);
                }

                if (this.health <= 0)
                {
                    this.die();
                }
                break;

            case 3:
                if (this.kind == 7 || this.kind == 6 || this.kind == 3)
                {
                    if (pulseState == 1
                        && Math.abs(focusX - this.anim.x) < 55
                        && Math.abs(focusY - this.anim.y) < 55)
                    {
                        if (this.isWithinReach(this.mapIndex))
                        {
                            this.engageUnit(this.mapIndex, (byte) 2);
                        }
                    }
                    else
                    {
                        this.checkSlotHits();
                    }
                }

                if (this.kind == 3 && this.anim.sequence == 1 && this.anim.isSequenceEnded())
                {
                    this.finished = true;
                    break;
                }

                if (this.anim.sequence == 3 && this.anim.isSequenceEnded())
                {
                    this.finished = true;
                    break;
                }
                break;

            case 4:
                if (this.kind == 1)
                {
                    if (pendingBuild && GameState.pointerUnit.partnerIndex == this.mapIndex
                        && focusIndex == -1)
                    {
                        focusIndex = (byte) this.mapIndex;
                    }

                    if (this.state == 1)
                    {
                        this.inRange = false;
                    }

                    // A blast hit loses the stage
                    if (pulseState == 1
                        && Math.abs(focusX - this.anim.x) < 55
                        && Math.abs(focusY - this.anim.y) < 55)
                    {
                        if (this.isWithinReach(this.mapIndex))
                        {
                            this.state = 1;
                            GameState.gameMode  = 4;
                            GameState.stepTimer = 2;
                        }
                    }
                }

                if (this.anim.isSequenceEnded())
                {
                    this.finished = true;
                }
                break;

            case 5:
                if (this.kind == 2)
                {
                    if (pulseState == 1
                        && Math.abs(focusX - this.anim.x) < 55
                        && Math.abs(focusY - this.anim.y) < 55)
                    {
                        if (this.isWithinReach(this.mapIndex))
                        {
                            this.engageUnit(this.mapIndex, (byte) 2);
                        }
                    }

                    this.checkSlotHits();

                    if (armed || (scanning || burning))
                    {
                        if (GameState.pointerUnit.partnerIndex == this.mapIndex)
                        {
                            this.engageUnit(this.mapIndex, (byte) 0);
                        }
                    }
                }
                break;

            case 7: // follows the unit it is attached to
            {
                GameObject partner;
                // This only runs for animations 9 and 10 with a live partner. The condition is
                // short-circuited so partnerIndex is only read then.
                if (this.anim.sequence != 9
                    && this.anim.sequence != 10 || (partner = LevelMap.objects[this.partnerIndex]) == null)
                {
                    break;
                }

                // Place this sprite directly above the attached unit's frame
                this.anim.y = partner.anim.y
                    - (SpriteAnimation.offsetY[partner.charType][SpriteAnimation.sequenceFrames[partner.charType][
                                               partner.anim.sequence][partner.anim.frameIndex]] & 0xFF)
                    - (SpriteAnimation.frameHeights[this.charType][SpriteAnimation.sequenceFrames[
                                               this.charType][this.anim.sequence][
                                               this.anim.frameIndex]]);
                break;
            }

            default:
                break;
        }

        // The animation advances last, so isSequenceEnded above sees the frame shown on the
        // previous paint.
        this.anim.advance();
        return;

    }

    /**
     * Check all 9 slots; an active slot near this unit engages it.
     */
    private void checkSlotHits()
    {
        for (int scIdx = 0; scIdx < 9; scIdx++)
        {
            if (slotActive[scIdx] == 1
                && Math.abs(slotX[scIdx] - this.anim.x) < 33
                && Math.abs(slotY[scIdx] - this.anim.y) < 33)
            {
                // Type 3 kinds 6 and 7 already on animation 3 stop the whole scan, so they are not
                // hit again.
                if (this.type == 3
                    && (this.kind == 7 || this.kind == 6)
                    && this.anim.sequence == 3)
                {
                    return;
                }
                if (this.isNearSlot(this.mapIndex, scIdx))
                {
                    this.engageUnit(this.mapIndex, (byte) 2);
                }
            }
        }
    }

    /**
     * Hit a unit: type 3 objects switch animation; otherwise the first free slot is
     * marked at the unit's position and the unit is removed or shows its death effect.
     */
    private static void engageUnit(int targetIndex, byte damage)
    {
        // Type 3 objects change animation and stop looping. Kinds 6 and 3 return before taking a slot.
        if (LevelMap.objects[targetIndex].type == 3)
        {
            LevelMap.objects[targetIndex].destroy(false);
            LevelMap.objects[targetIndex].anim.looping = false;

            if (LevelMap.objects[targetIndex].kind == 6)
            {
                LevelMap.objects[targetIndex].anim.sequence = 3;
                return;
            }

            if (LevelMap.objects[targetIndex].kind == 3)
            {
                LevelMap.objects[targetIndex].anim.sequence = 1;
                return;
            }
        }

        for (int scIdx = 0; scIdx < 9; scIdx++)
        {
            // Scan for first empty slot
            if (slotActive[scIdx] != 0) { continue; }

            slotActive[scIdx] = 2;

            slotX[scIdx] = (short) LevelMap.objects[targetIndex].anim.x;
            slotY[scIdx] = (short) LevelMap.objects[targetIndex].anim.y;

            if (LevelMap.objects[targetIndex].type == 0)
            {
                if (LevelMap.objects[targetIndex].kind != 3)
                {
                    LevelMap.objects[targetIndex].spawnSprite((byte) 8, (byte) 5, (byte) 0);
                }
            }
            else
            {
                LevelMap.objects[targetIndex].destroy(false);
            }

            if (LevelMap.objects[targetIndex].effectSlot != -1)
            {
                // The effect's timing is shortened by damage, so a higher damage value starts it
                // further along.
                GameState.slots[LevelMap.objects[targetIndex].effectSlot].anim.frameTick =
                    (short) (SpriteAnimation.frameDurations[12][0][0] - damage);
            }

            if (LevelMap.objects[targetIndex].kind == 7)
            {
                LevelMap.objects[targetIndex].anim.sequence = 3;
                LevelMap.objects[targetIndex].anim.looping = false;
            }
            break;
        }
        return;

    }

    /**
     * Places an effect in the first free entry of GameState.slots[slotOffset .. slotOffset+numSlots-1].
     *
     * @param slotOffset  first slot index to search
     * @param numSlots    number of slots to search
     * @param sequence    animation to play
     */
    private void spawnSprite(byte slotOffset, byte numSlots,
        byte sequence)
    {
        byte slotIndex;
        int effectX;
        int effectY;
        byte randVal;

        // Finds the first slot in the range whose range is below 0. If none is free, nothing
        // spawns.
        for (slotIndex = slotOffset;
            slotIndex < slotOffset + numSlots; slotIndex++)
        {
            // range < 0 means free
            if (GameState.slots[slotIndex].range < 0)
            {
                break;
            }
        }

        if (slotIndex >= slotOffset + numSlots)
        {
            return;
        }

        // The kind 3 cursor claims slot 8 with range 10000 and plays at its own position. Its
        // effectSlot is not set.
        if (this.type == 0 && this.kind == 3 && slotOffset == 8)
        {
            GameState.slots[slotIndex].range = 10000;
            GameState.slots[slotIndex].anim.setSequence(sequence, 0);
            GameState.slots[slotIndex].setPosition(this.anim.x, this.anim.y);
            return;
        }
        // range holds the owner's map index while the slot is busy. Writing -1 frees it.
        GameState.slots[slotIndex].range = this.mapIndex;

        GameState.slots[slotIndex].anim.setSequence(sequence, 0);
        // Every other spawn records this slot as the unit's single effect, replacing any earlier
        // one.
        this.effectSlot = slotIndex;

        // Last part of the first frame of the current animation
        short frameIndex =
            SpriteAnimation.sequenceFrames[this.charType][this.anim.sequence][0];
        int lastPart =
            SpriteAnimation.partSpriteIds[this.charType][frameIndex].length - 1;

        if (this.type == 0 && this.kind == 3)
        {
            effectX = this.anim.x;
            effectY = this.anim.y;
        }
        else if (slotOffset != 1 && slotOffset != 5 && slotOffset != 0)
        {
            effectX = this.anim.x
                - (SpriteAnimation.offsetX[this.charType][0] & 0xFF)
                + SpriteAnimation.frameWidths[this.charType][0]
                - ((SpriteAnimation.widths[this.charType][
                        SpriteAnimation.partSpriteIds[this.charType][frameIndex][lastPart]] & 0xFF) >> 1);
            effectY = this.anim.y
                - (SpriteAnimation.offsetY[this.charType][0] & 0xFF)
                + SpriteAnimation.frameHeights[this.charType][0]
                - ((SpriteAnimation.heights[this.charType][
                        SpriteAnimation.partSpriteIds[this.charType][frameIndex][lastPart]] & 0xFF) >> 1);
        }
        else
        {
            effectX = this.anim.x
                - (SpriteAnimation.offsetX[this.charType][0] & 0xFF)
                + (SpriteAnimation.partDx[this.charType][frameIndex][lastPart] & 0xFF)
                + ((SpriteAnimation.widths[this.charType][
                        SpriteAnimation.partSpriteIds[this.charType][frameIndex][lastPart]] & 0xFF) >> 1);
            effectY = this.anim.y
                - (SpriteAnimation.offsetY[this.charType][0] & 0xFF)
                + (SpriteAnimation.partDy[this.charType][frameIndex][lastPart] & 0xFF)
                + ((SpriteAnimation.heights[this.charType][
                        SpriteAnimation.partSpriteIds[this.charType][frameIndex][lastPart]] & 0xFF) >> 1);
        }

        // Random scatter of up to 14 pixels per axis for party members
        if (this.type == 0 && this.kind != 3 && slotOffset != 18)
        {
            randVal = (byte)(Math.abs(GameState.rng.nextInt()) % 15);
            if ((Math.abs(GameState.rng.nextInt()) % 2
                == 0))
            {
                randVal = (byte)(-randVal);
            }
            effectX += randVal;

            randVal = (byte)(Math.abs(GameState.rng.nextInt()) % 15);
            if ((Math.abs(GameState.rng.nextInt()) % 2
                == 0))
            {
                randVal = (byte)(-randVal);
            }
            effectY += randVal;
        }

        GameState.slots[slotIndex].setPosition(effectX, effectY);
        if (slotOffset == 8)
        {
            GameState.playTrack(5, true);
        }
        return;

    }

    /**
     * Shows a damage effect on the unit while it is on screen:
     * below half health an effect from slots 1..3, at a quarter or less one from slots 5..7.
     */
    public final void updateDamageEffect()
    {
        // Off screen — release the effect
        if (!this.inRange)
        {
            if (this.effectSlot >= 0)
            {
                GameState.slots[this.effectSlot].range = -1;
                this.effectSlot = -1;
            }
            return;
        }

        // Below half and above a quarter uses slots 1..3. At a quarter or less it uses slots 5..7.
        // At half or above no effect is added or removed.
        if (this.health < (this.maxHealth >> 1)
            && this.health > (this.maxHealth >> 2))
        {
            if (this.effectSlot < 0) { this.spawnSprite((byte) 1, (byte) 3, (byte) 1); }
            return;
        }

        if (this.health <= (this.maxHealth >> 2))
        {
            // Replace the lighter effect
            if (this.effectSlot >= 0 && this.effectSlot < 5)
            {
                GameState.slots[this.effectSlot].range = -1;
                this.effectSlot = -1;
            }
            if (this.effectSlot < 0) { this.spawnSprite((byte) 5, (byte) 3, (byte) 3); }
        }
        return;

    }

    /**
     * Remove this unit: frees its effect slot and plays the removal effect.
     * Type 3 units of kind 3, 6 or 7 are not marked finished.
     */
    private void destroy(boolean silent)
    {
        this.alerted = false;
        if (!(this.type == 3
            && (this.kind == 6
                || this.kind == 7
                || this.kind == 3)))
        {
            this.finished = true;
        }

        // The old effect is freed before spawnSprite reuses effectSlot for the removal effect in
        // slots 8..12.
        if (this.effectSlot >= 0)
        {
            GameState.slots[this.effectSlot].range = -1;
        }

        this.spawnSprite((byte) 8, (byte) 5, (byte) 0);

        // If no removal slot was free, effectSlot still names the freed slot, whose frame is then
        // set to 1.
        if (!silent && this.effectSlot != -1)
        {
            GameState.slots[this.effectSlot].anim.frameIndex = 1;
        }
        return;
    }

    /** Marks this unit as finished. */
    private void markDone()
    {
        this.finished = true;
        return;
    }

    /**
     * Marks this unit finished and plays its death effect.
     */
    private void die()
    {
        this.alerted = false;
        this.finished = true;

        if (this.type == 2)
        {
            // Base frame 0 uses death animation 80, others 81, from slots 13..17.
            if (this.baseFrame == 0)
            {
                this.spawnSprite((byte) 13, (byte) 5, (byte) 80);
            }
            else
            {
                this.spawnSprite((byte) 13, (byte) 5, (byte) 81);
            }
        }
        else if (this.type == 0)
        {
            this.spawnSprite((byte) 18, (byte) 3, (byte) (0 + this.kind));

            // The active party member stays in the level
            if (this.mapIndex == GameState.activeIndex)
            {
                this.finished = false;
                GameState.clearKeys();
            }
        }
    }
    /** Plays the unit's type-specific sound. */
    public final void onRemove()
    {
        switch (this.type)
        {
            case 1:
                GameState.addKill((short) 1, (short) 20);
                break;

            case 2:
                if (this.kind == 3)
                {
                    GameState.addKill((short) 2, (short) 5);
                }
                else
                {
                    GameState.addKill((short) 0, (short) 10);
                }
                break;

            case 3:
                GameState.addKill((short) 3, (short) 30);
                break;

            default:
                break;
        }
    }
    /**
     * Finds a path from the current position to (destX, destY) and starts walking it.
     *
     * @param destX  target X
     * @param destY  target Y
     * @return false if no path was found
     */
    public final boolean canMoveTo(int destX, int destY)
    {
        // assignRoute must fill pathX/pathY with at least one point when it returns true, since
        // pathX[0] is read next.
        if (!LevelMap.assignRoute(this, (short) this.anim.x, (short) this.anim.y,
                                (short) destX, (short) destY))
        {
            return false;
        }
        this.pathIndex      = 0;
        this.startPath(this.pathX[0],
                        this.pathY[0]);
        return true;
    }
    /**
     * Sets up Bresenham movement toward (tx, ty) and switches to the walking state.
     *
     * @param tx destination X
     * @param ty destination Y
     */
    private void startPath(int tx, int ty)
    {
        this.probeX = tx;
        this.probeY = ty;
        this.deltaY = this.probeY - this.anim.y;
        this.deltaX = this.probeX - this.anim.x;

        // A zero-length leg leaves the state, direction and step values untouched, so the unit
        // does not switch to walking.
        if (this.deltaX == 0 && this.deltaY == 0)
        {
            // Already at destination
            return;
        }

        // The halved offsets give the same quadrant for larger distances. An offset of exactly 1
        // becomes 0 and reads as a pure vertical or horizontal move, while -1 >> 1 stays -1.
        this.direction = this.directionTo(this.deltaX >> 1, this.deltaY >> 1);
        this.lastDir = this.direction;

        // Make deltas positive; keep the step signs separately
        if (this.deltaY < 0)
        {
            // Turn the signed offsets into magnitudes, keeping the sign in stepX/stepY so the
            // stepping loop only ever adds.
            this.deltaY = 0 - this.deltaY;
            this.stepY    = -1;          // moving upward
        }
        else
        {
            this.stepY    = 1;           // moving downward
        }

        if (this.deltaX < 0)
        {
            this.deltaX = 0 - this.deltaX;
            this.stepX    = -1;          // moving left
        }
        else
        {
            this.stepX    = 1;           // moving right
        }

        // Doubling keeps the half-step start of the error term an integer. For an offset of (6, 2)
        // the deltas become 12 and 4.
        this.deltaY <<= 1;
        this.deltaX <<= 1;

        // The error starts at the minor delta minus half the major one. For (6, 2) that is 4 - 6 =
        // -2, so the first minor-axis step waits until the error reaches 0 or more.
        if (this.deltaX > this.deltaY)
        {
            this.error = this.deltaY - (this.deltaX >> 1);
        }
        else
        {
            this.error = this.deltaX - (this.deltaY >> 1);
        }

        // Setting state 1 last makes setState see the new direction when it picks the walking
        // animation.
        this.setState((byte) 1);
        return;

    }

    /**
     * Moves up to the given number of pixels toward the current waypoint.
     *
     * @param steps number of pixels to move
     */
    private void stepPath(byte steps)
    {
        int yDist = Math.abs(this.anim.y - this.probeY);
        int xDist = Math.abs(this.anim.x - this.probeX);
        int remainingSteps = steps;

        // Destination reached
        if (yDist < steps && xDist < steps)
        {
            // Enemies go back to patrol state 4 at a waypoint, which waits on its timer before
            // taking the next leg. Other units stop in idle.
            if (this.type == 2)
            {
                // Enemy resumes patrolling
                this.setState((byte) 4);
            }
            else
            {
                this.setState((byte) 0);
            }
            return;
        }

        // Restore the walking direction
        if (this.direction != this.lastDir)
        {
            this.direction = this.lastDir;
            this.setState((byte) 1);
        }

        // The major axis sets the loop bound: one pixel per pass along it, and a minor-axis step
        // whenever the error is 0 or more. With (12, 4) and error -2 the error runs -2, 2, -6, -2,
        // 2, ..., giving one y step every three x steps.
        if (this.deltaX > this.deltaY)
        {
            // X-major line
            while (this.anim.x != this.probeX
                && remainingSteps > 0)
            {
                remainingSteps--;

                if (this.error >= 0)
                {
                    this.anim.y += stepY;
                    this.error -= deltaX;
                }
                this.anim.x += stepX;
                this.error += deltaY;
            }
        }
        else
        {
            // Y-major line
            while (this.anim.y != this.probeY
                && remainingSteps > 0)
            {
                remainingSteps--;

                if (this.error >= 0)
                {
                    this.anim.x += stepX;
                    this.error -= deltaY;
                }
                this.anim.y += stepY;
                this.error += deltaX;
            }
        }
    }

    /** Draws a full ring and three spinning arcs on alternate frames. */
    private void paintHalo(Graphics g)
    {
        g.setColor(0x969696);

        // Alternate calls draw the full 60x35 ring or three 40-degree arcs 120 degrees apart on a
        // smaller 45x26 ellipse.
        if (spinning)
        {
            g.drawArc(this.anim.x - GameState.cameraX - 30,
                     this.anim.y - GameState.cameraY - 18,
                     60, 35, 0, 360);
            spinning       = false;
            return;
        }

        g.drawArc(this.anim.x - GameState.cameraX + 7 - 30,
                 this.anim.y - GameState.cameraY + 4 - 18,
                 45, 26, spinAngle, 40);
        g.drawArc(this.anim.x - GameState.cameraX + 7 - 30,
                 this.anim.y - GameState.cameraY + 4 - 18,
                 45, 26, spinAngle + 120, 40);
        g.drawArc(this.anim.x - GameState.cameraX + 7 - 30,
                 this.anim.y - GameState.cameraY + 4 - 18,
                 45, 26, spinAngle + 240, 40);

        spinAngle += 40;
        // 40 divides 360, so the angle hits 360 exactly after 9 arc frames and wraps to 0.
        if (spinAngle == 360)
        {
            spinAngle = 0;
        }

        spinning = true;
        return;

    }

    /**
     * Draw a short random line segment between a unit and its target
     * (or the player when tgtIdx < 0).
     */
    private static void paintBeam(Graphics g, int srcIdx, int tgtIdx)
    {
        if (tgtIdx >= 0 && LevelMap.objects[tgtIdx] == null
            || LevelMap.objects[srcIdx] == null)
        {
            return;
        }

        // Random start and length of the segment
        int startShift  = (3 - (Math.abs(GameState.rng.nextInt()) % 3));
        int lengthShift = 1 + (Math.abs(GameState.rng.nextInt()) % 9);

        // The previous color is restored because the HUD caches colors.
        int prevColor = g.getColor();
        g.setColor(0xFDCF51);

        int srcAnchorX = 0;
        int srcAnchorY = 0;
        int startX     = 0;
        int startY     = 0;

        int dstAnchorX = 0;
        int dstAnchorY = 0;

        int charType = LevelMap.objects[srcIdx].charType;

        if (tgtIdx >= 0)
        {
            // Center of the target's first frame
            int targetCharType = LevelMap.objects[tgtIdx].charType;
            dstAnchorX = LevelMap.objects[tgtIdx].anim.x - GameState.cameraX
                - (SpriteAnimation.offsetX[targetCharType][0] & 0xFF)
                + (SpriteAnimation.frameWidths[targetCharType][0] >> 1);
            dstAnchorY = LevelMap.objects[tgtIdx].anim.y - GameState.cameraY
                - (SpriteAnimation.offsetY[targetCharType][0] & 0xFF)
                + (SpriteAnimation.frameHeights[targetCharType][0] >> 1);
        }
        else
        {
            dstAnchorX = GameState.pointerUnit.anim.x - GameState.cameraX;
            dstAnchorY = GameState.pointerUnit.anim.y - GameState.cameraY;
        }

        // Start at the center of the first part of the source's second frame
        short frame =
            SpriteAnimation.sequenceFrames[charType][LevelMap.objects[srcIdx].anim.sequence][1];
        int halfWidth  =
            ((SpriteAnimation.widths[charType][SpriteAnimation.partSpriteIds[charType][frame][0]] & 0xFF) >> 1);
        int halfHeight =
            ((SpriteAnimation.heights[charType][SpriteAnimation.partSpriteIds[charType][frame][0]] & 0xFF) >> 1);

        startX = LevelMap.objects[srcIdx].anim.x - GameState.cameraX
            - (SpriteAnimation.offsetX[charType][frame] & 0xFF)
            + (SpriteAnimation.partDx[charType][frame][0] & 0xFF) + halfWidth;
        startY = LevelMap.objects[srcIdx].anim.y - GameState.cameraY
            - (SpriteAnimation.offsetY[charType][frame] & 0xFF)
            + (SpriteAnimation.partDy[charType][frame][0] & 0xFF) + halfHeight;

        startX += ((dstAnchorX - startX) >> startShift);
        startY += ((dstAnchorY - startY) >> startShift);

        g.drawLine(startX, startY,
                startX + ((dstAnchorX - startX) >> lengthShift),
                startY + ((dstAnchorY - startY) >> lengthShift));

        g.setColor(prevColor);
        return;

    }

    /**
     * Draw the unit's health bar above its sprite.
     */
    private void paintHealthBar(Graphics g)
    {
        int screenX = this.anim.x - GameState.cameraX - 8;

        int charFrame = SpriteAnimation.sequenceFrames[this.charType][this.anim.sequence][0];

        int sliceHeight = 30;
        // Type 1 uses the height of the last part, so the bar sits just above that part instead of
        // a fixed 30 pixels.
        if (this.type == 1)
        {
            // Type 1 uses the height of the last part of the frame
            int lastPart = (SpriteAnimation.partSpriteIds[this.charType][charFrame].length) - 1;
            sliceHeight =
                ((SpriteAnimation.heights[this.charType][SpriteAnimation.partSpriteIds[this.charType][charFrame]
                          [lastPart]]) & 0xFF);
        }

        int y = this.anim.y - GameState.cameraY
            - (SpriteAnimation.offsetY[this.charType][0] & 0xFF)
            + SpriteAnimation.frameHeights[this.charType][0] - sliceHeight - 5;

        g.setColor(0x201000);
        g.drawRect(screenX, y, 17, 2);

        if (this.health > (this.maxHealth >> 1))
        {
            g.setColor(0x40A010);
        }
        else if (this.health > (this.maxHealth >> 2))
        {
            g.setColor(0xF0F000);
        }
        else
        {
            g.setColor(0xA0100A);
        }

        // Fill proportional to current health (16 pixels max)
        if (this.maxHealth == 128)
        {
            g.fillRect(screenX + 1, y + 1,
                        this.health >> 3, 1);
        }
        else if (this.maxHealth == 256)
        {
            g.fillRect(screenX + 1, y + 1,
                        this.health >> 4, 1);
        }
        else if (this.maxHealth == 512)
        {
            g.fillRect(screenX + 1, y + 1,
                        this.health >> 5, 1);
        }
        else if (this.maxHealth == 32)
        {
            g.fillRect(screenX + 1, y + 1,
                        this.health >> 1, 1);
        }
        return;

    }

    /**
     * Draw the countdown bar above the unit at focusIndex.
     * Yellow while more than 8 ticks remain, then green.
     */
    private static void paintCharge(Graphics g)
    {
        if (LevelMap.objects[focusIndex] != null)
        {
            int x = LevelMap.objects[focusIndex].anim.x - GameState.cameraX - 4;
            int y = LevelMap.objects[focusIndex].anim.y - GameState.cameraY
                - (SpriteAnimation.offsetY[LevelMap.objects[focusIndex].charType][0] & 0xFF) - 5;

            // Yellow above 8 ticks and green at 8 or less, so the color turns as the countdown
            // ends.
            if (chargeTime > 8)
            {
                g.setColor(0xF0F000);
            }
            else
            {
                g.setColor(0x40A010);
            }
            g.drawRect(x, y, 10, 2);


            // Fill width is (16 - chargeTime) / 2. At 15 it is 0 and at 1 it is 7, inside the
            // 10-pixel box.
            g.fillRect(x + 1, y + 1, ((16 - chargeTime) >> 1), 1);
        }
    }

    /** Returns the counter color: red when low, yellow when medium, green otherwise.
     *  Lower thresholds when party member 2 is active. */
    private static int getCounterColor(short count)
    {
        int green  = 0x40A010;
        int yellow = 0xF0F000;
        int red    = 0xA0100A;

        int threshold1 = 10;
        int threshold2 = 20;

        // Member 2 uses thresholds 1 and 2 instead of 10 and 20, so its counter reads low only at
        // 1 or less.
        if (GameState.activeIndex == 2)
        {
            threshold1 = 1;
            threshold2 = 2;
        }

        if (count <= threshold1)
        {
            return red;
        }
        else if (count <= threshold2)
        {
            return yellow;
        }
        else
        {
            return green;
        }
    }

    /**
     * Paint one party slot of the HUD: background, counter for the active member,
     * portrait and counter text, then the slot frames.
     *
     * @param g      graphics context
     * @param pos    slot index (0-2)
     */
    public static void drawUnitPanel(Graphics g, byte pos)
    {
        if (LevelMap.objects[pos] != null && LevelMap.objects[pos].health > 0)
        {
            g.setColor(0x201000);
            if (pos != 2)
            {
                // The background width is the slot's own width: 44 for slot 0 and 45 for slot 1.
                // Slot 2 takes 208 - 89 = 119.
                g.fillRect(slotLeft[pos] + 1, 176,
                    slotLeft[pos + 1]
                            - slotLeft[pos],
                    10);
            }
            else
            {
                g.fillRect(slotLeft[pos] + 1, 176,
                        208 - slotLeft[pos], 10);
            }

            String countText = "";
            int countX = 0;

            if (pos == GameState.activeIndex)
            {
                switch (GameState.pointerUnit.anim.sequence)
                {
                    case 2:
                        g.setColor(0x40A010);
                        g.fillRect(iconX[GameState.activeIndex], 176, 5, 10);
                        break;

                    case 6:
                        g.setColor(0x40A010);
                        g.fillRect(113, 176, 6, 10);
                        break;

                    case 7:
                        g.setColor(getCounterColor(charges));
                        g.fillRect(101, 176, 10, 10);
                        // The empty string append only turns the number into text.
                        countText = new StringBuffer().append(charges).append("").toString();
                        countX = 107;
                        break;

                    default:
                        if (pos == GameState.activeIndex)
                        {
                            switch (pos)
                            {
                                case 0:
                                {
                                    if (baseLimitB > 0)
                                    {
                                        g.setColor(getCounterColor(baseLimitB));
                                        g.fillRect(1, 176, 32, 10);
                                    }
                                    else
                                    {
                                        g.setColor(0x40A010);
                                        g.fillRect(iconX[GameState.activeIndex], 176, 5, 10);
                                    }
                                    countText = new StringBuffer().append(baseLimitB).append("").toString();
                                    countX = 23;
                                    break;
                                }
                                case 1:
                                    if (baseCountB > 0)
                                    {
                                        g.setColor(getCounterColor(baseCountB));
                                        g.fillRect(43, 176, 35, 10);
                                    }
                                    else
                                    {
                                        g.setColor(0x40A010);
                                        g.fillRect(iconX[GameState.activeIndex], 176, 5, 10);
                                    }
                                    countText = new StringBuffer().append(baseCountB).append("").toString();
                                    countX = 64;
                                    break;
                                // Member 2 shows its counter text only while baseCountD is above 0.
                                // The other members always show theirs.
                                case 2:
                                    if (baseCountD > 0)
                                    {
                                        g.setColor(getCounterColor(baseCountD));
                                        g.fillRect(93, 176, 3, 10);
                                        countText = new StringBuffer().append(baseCountD).append("").toString();
                                        countX = 97;
                                    }
                                    else
                                    {
                                        g.setColor(0x40A010);
                                        g.fillRect(iconX[GameState.activeIndex], 176, 5, 10);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
            }

            // cursorUnit is moved and re-framed to draw each portrait, so its position afterwards
            // is the last slot drawn.
            GameState.cursorUnit.anim.setSequence(pos, 0);
            GameState.cursorUnit.setPosition(
                    GameState.cameraX + slotLeft[pos] + 1,
                    GameState.cameraY + 208 - 33 + 1);
            GameState.cursorUnit.anim.draw(g, 0);

            GameState.drawText(g, countText, countX, 178, (byte) 25, 24, 0);
        }

        paintSlotFrames(g);
    }

    /**
     * Paint the health bar of a party slot (14 pixels wide).
     *
     * @param g    graphics context
     * @param pos  slot index (0-2)
     */
    public static void drawUnitStatus(Graphics g, byte pos)
    {
        int fillWidth  = 14;
        int barHeight = 3;

        // The clip limits drawing to this bar. paintSlotEmpty and paintSlotFrames widen it again
        // to the whole HUD strip.
        g.setClip(barX[pos],
            188, fillWidth, barHeight);

        g.setColor(0x201000);
        g.fillRect(barX[pos], 188, fillWidth, barHeight);

        if (LevelMap.objects[pos] != null)
        {
            int health    = LevelMap.objects[pos].health;
            int maxHealth = LevelMap.objects[pos].maxHealth;

            // Red while stunTimer runs, whatever the health.
            if (LevelMap.objects[pos].stunTimer > 0)
            {
                g.setColor(0xA0100A);  // just hit -- red fill
            }
            else if ((health) > (maxHealth >> 1))
            {
                g.setColor(0x40A010);  // healthy -- green fill
            }
            else if ((health) > (maxHealth >> 2))
            {
                g.setColor(0xF0F000);  // wounded -- yellow fill
            }
            else
            {
                g.setColor(0xA0100A);  // critical -- red fill
            }

            if (health > 0)
            {
                // Width scales to 14 pixels: 128 of 256 gives 7. Health is assumed to be no more
                // than maxHealth, and maxHealth must not be 0.
                int newWidth = ((health * fillWidth) / maxHealth);
                g.fillRect(barX[pos], 188, newWidth, barHeight);
            }
            else
            {
                paintSlotEmpty(g, pos);
            }
        }
        else
        {
            paintSlotEmpty(g, pos);
        }

        paintSlotFrames(g);
        return;
    }

    /**
     * Draw the empty-slot icon for a party slot.
     *
     * @param g    graphics context
     * @param pos  slot index
     */
    private static void paintSlotEmpty(Graphics g, byte pos)
    {
        g.setClip(0, 175, 208, 33);

        GameState.cursorUnit.anim.setSequence(3, 0);
        GameState.cursorUnit.setPosition(
                GameState.cameraX + slotLeft[pos] + 1,
                GameState.cameraY + 208 - 33);
        GameState.cursorUnit.anim.draw(g, 0);
    }

    /**
     * Paint outline rectangles for all three party slots.
     *
     * @param g graphics context
     */
    public static void paintSlotFrames(Graphics g)
    {
        g.setClip(0, 175, 208, 33);

        for (int wi = 0; wi < 3; wi++)
        {
            g.setColor(0x404010);

            // Hit -> damage flash; chosen by unit 2 -> white; active member -> green
            if (LevelMap.objects[wi] != null)
            {
                if (LevelMap.objects[wi].stunTimer > 0)
                {
                    // A stunned member's frame sets dirtyFlags and draws the damage flash instead of
                    // a colored outline.
                    GameState.dirtyFlags[wi] = true;
                    GameState.drawScopeBorder(g);
                }
                else if (LevelMap.objects[2] != null
                    && LevelMap.objects[2].bestIndex == wi)
                {
                    g.setColor(0xFFFFFF);
                }
                else if (GameState.activeIndex == wi)
                {
                    g.setColor(0x40A010);
                }
            }

            // The last slot extends to the right edge
            if (wi != 2)
            {
                g.drawRect(slotLeft[wi], 175,
                        slotLeft[wi + 1] - slotLeft[wi] - 1, 32);
            }
            else {
                g.drawRect(slotLeft[wi], 175,
                        208 - slotLeft[wi] - 1, 32);
            }
        }
    }

    // ================ Corner ================

    /**
     * Paint the bottom HUD with the active member's health meter:
     * green above half, yellow above a quarter, red below.
     */
    public static void drawViewPanel(Graphics g)
    {
        g.fillRect(46, 175, 162, 33);
        g.fillRect(0, 190, 46, 18);

        int health    = LevelMap.objects[GameState.activeIndex].health;
        int maxHealth = LevelMap.objects[GameState.activeIndex].maxHealth;

        if (health > (maxHealth >> 1))
        {
            g.setColor(0x40A010);
        }
        else if (health > (maxHealth >> 2))
        {
            g.setColor(0xF0F000);
        }
        else
        {
            g.setColor(0xA0100A);
        }

        // Repaint the corner only when its color changes
        if (g.getColor() != lastColor)
        {
            g.fillRect(0, 175, 46, 15);
        }
        lastColor = g.getColor();

        g.drawImage(GameState.images[9], 0, 175, 0);

        // The meter is 77 pixels at full health: 128 of 256 gives 38.
        g.fillRect(50, 182, health * 77 / maxHealth, 3);

        g.setColor(0x404010);
        g.drawRect(48, 180, 80, 6);

        return;
    }

    /** Called on the active kind 3 unit after drawViewPanel; it gets no Graphics and draws nothing. */
    public final void updatePanel()
    {
        return;
    }

    // ================ Shared Helpers ================

    /**
     * Quantize a (dx, dy) vector to one of 8 directions (0 = up, clockwise).
     *
     * <pre>
     *   slope = 256 * abs(dy) / abs(dx)
     *   slope < slopeLow   → right or left (2 / 6)
     *   slope < slopeHigh  → diagonal (1 / 3 / 5 / 7)
     *   otherwise          → up or down (0 / 4)
     * </pre>
     *
     * @param dx horizontal displacement
     * @param dy vertical displacement (positive = down)
     * @return direction code 0-7
     */
    public static byte directionTo(int dx, int dy)
    {
        int absSlope;
        int resultDir;

        // A zero vector returns 0, which is up.
        if (dx == 0)
        {
            resultDir = (dy > 0) ? 4 : 0;
        }
        else if (dy == 0)
        {
            resultDir = (dx > 0) ? 2 : 6;
        }
        else
        {
            int absDy = (dy > 0) ? dy : -dy;
            int absDx  = (dx > 0) ? dx : -dx;

            // Slope is scaled by 256. slopeLow 104 is about 0.41 (22 degrees) and slopeHigh 603 is
            // about 2.36 (67 degrees), which splits the circle into 45-degree sectors. For (10,
            // 5): 1280 / 10 = 128, which is diagonal, so the result is 3.
            absSlope = (absDy << 8) / absDx;

            if (absSlope < slopeLow)
            {
                resultDir = (dx > 0) ? 2 : 6;
            }
            else if (absSlope < slopeHigh)
            {
                if (dx > 0)
                {
                    resultDir = (dy > 0) ? 3 : 1;
                }
                else
                {
                    // For dx < 0, dy < 0 gives 7 (up-left) and dy > 0 gives 5 (down-left).
                    resultDir = (dy < 0) ? 7 : 5;
                }
            }
            else
            {
                resultDir = (dy > 0) ? 4 : 0;
            }
        }

        return (byte) resultDir;
    }

    /**
     * Checks whether the player's position lies inside this unit's touch area.
     *
     * @return true if the player is inside
     */
    public final boolean isUnderCursor()
    {
        if (this.anim.hidden)
        {
            return false;
        }

        int xPos = GameState.pointerUnit.anim.x;
        int yPos = GameState.pointerUnit.anim.y;

        // Enemies and party members other than kind 3 use a horizontal touch range around the
        // origin. Other types use the frame box, or for type 4 only kind 1 does; the rest never
        // touch.
        if (this.type != 2
            && (this.type != 0 || this.kind == 3))
        {
            if (this.type != 5 && this.type != 3
                && this.type != 1 && this.type != 5)
            {
                if (this.type == 4 && this.kind == 1)
                {
                    // Frame bounding box
                    int flX = this.anim.x - (SpriteAnimation.offsetX[this.charType][
                                           SpriteAnimation.sequenceFrames[this.charType][
                                           this.anim.sequence][
                                           this.anim.frameIndex]] & 0xFF);
                    int flY = this.anim.y - (SpriteAnimation.offsetY[this.charType][
                                           SpriteAnimation.sequenceFrames[this.charType][
                                           this.anim.sequence][
                                           this.anim.frameIndex]] & 0xFF);
                    return (xPos >= flX
                        && xPos <= (flX + SpriteAnimation.frameWidths[this.charType][
                                               SpriteAnimation.sequenceFrames[this.charType][
                                               this.anim.sequence][
                                               this.anim.frameIndex]])
                        && yPos >= flY
                        && yPos <= (flY + SpriteAnimation.frameHeights[this.charType][
                                                   SpriteAnimation.sequenceFrames[this.charType][
                                                   this.anim.sequence][
                                                   this.anim.frameIndex]])) ? true : false;
                }
                return false;
            }

            // Frame bounding box
            int x = this.anim.x;
            int y = this.anim.y;
            return (xPos >= (x - (SpriteAnimation.offsetX[this.charType][
                                   SpriteAnimation.sequenceFrames[this.charType][
                                   this.anim.sequence][
                                   this.anim.frameIndex]] & 0xFF))
                && xPos <= ((x - (SpriteAnimation.offsetX[this.charType][
                                   SpriteAnimation.sequenceFrames[this.charType][
                                   this.anim.sequence][
                                   this.anim.frameIndex]] & 0xFF))
                            + (SpriteAnimation.frameWidths[this.charType][
                                               SpriteAnimation.sequenceFrames[this.charType][
                                               this.anim.sequence][
                                               this.anim.frameIndex]]))
                && yPos >= (y - (SpriteAnimation.offsetY[this.charType][
                                   SpriteAnimation.sequenceFrames[this.charType][
                                   this.anim.sequence][
                                   this.anim.frameIndex]] & 0xFF))
                && yPos <= ((y - (SpriteAnimation.offsetY[this.charType][
                                   SpriteAnimation.sequenceFrames[this.charType][
                                   this.anim.sequence][
                                   this.anim.frameIndex]] & 0xFF))
                            + (SpriteAnimation.frameHeights[this.charType][
                                               SpriteAnimation.sequenceFrames[this.charType][
                                               this.anim.sequence][
                                               this.anim.frameIndex]]))) ? true : false;
        }
        else
        {
            // Horizontal range around the unit, frame height vertically
            int touchRange = 0;
            int flX;
            int flY;

            if (this.type == 2)
            {
                // touchRanges has five entries, so enemy kinds must be 0..4. Kind 4 has range 0.
                touchRange = this.touchRanges[this.kind];
            }
            else
            {
                touchRange = this.defaultRange;
            }

            flX = this.anim.x;
            flY = this.anim.y - (SpriteAnimation.offsetY[this.charType][
                                   SpriteAnimation.sequenceFrames[this.charType][
                                   this.anim.sequence][
                                   this.anim.frameIndex]] & 0xFF);

            return (xPos >= (flX - touchRange)
                        && xPos <= (flX + touchRange)
                        && yPos >= flY
                        && yPos <= (flY + SpriteAnimation.frameHeights[this.charType][
                                                   SpriteAnimation.sequenceFrames[this.charType][
                                                   this.anim.sequence][
                                                   this.anim.frameIndex]])) ? true : false;
        }
    }

    /**
     * Center-to-center distance check between the active party member and this unit.
     * With member 2 active and mode == 5, distances below 13 pixels do not count.
     * For members 0 and 1 the squared distance is stored in playerDistSq.
     *
     * @param maxDistSq squared distance limit
     * @param mode check mode
     * @return true if the active member is within the limit
     */
    public final boolean canOrder(int maxDistSq, short mode)
    {
        int xDiff = LevelMap.objects[GameState.activeIndex].getCenter(true)
            - this.getCenter(true);
        int yDiff = LevelMap.objects[GameState.activeIndex].getCenter(false)
            - this.getCenter(false);

        int distSq = (xDiff * xDiff) + (yDiff * yDiff);
        // With member 2 active and mode 5, points closer than 13 pixels (169 squared) do not
        // count, so the check covers a ring rather than a disc.
        if ((distSq <= maxDistSq)
            && (GameState.activeIndex != 2 || mode != 5 || distSq >= 169))
        {
            // playerDistSq is only updated for members 0 and 1 and only on success, so it may hold
            // an older value.
            if (GameState.activeIndex == 0 || GameState.activeIndex == 1)
            {
                playerDistSq = distSq;
            }
            return true;
        }
        return false;
    }

    /**
     * Check if any corner of the current frame's bounding rectangle is on a blocked tile.
     *
     * @return true if any corner is blocked
     */
    public final boolean isBlocked()
    {
        int x = this.anim.x - (SpriteAnimation.offsetX[this.charType][
                                   SpriteAnimation.sequenceFrames[this.charType][
                                   this.anim.sequence][
                                   this.anim.frameIndex]] & 0xFF);
        int y = this.anim.y - (SpriteAnimation.offsetY[this.charType][
                                   SpriteAnimation.sequenceFrames[this.charType][
                                   this.anim.sequence][
                                   this.anim.frameIndex]] & 0xFF);

        // Test top-left, top-right, bottom-left, bottom-right corners
        return (LevelMap.maskAt(x, y) == 1
            || LevelMap.maskAt(x + SpriteAnimation.frameWidths[this.charType][
                                         SpriteAnimation.sequenceFrames[this.charType][
                                         this.anim.sequence][
                                         this.anim.frameIndex]], y) ==
                1
            || LevelMap.maskAt(x,
                     y + SpriteAnimation.frameHeights[this.charType][
                            SpriteAnimation.sequenceFrames[this.charType][
                                         this.anim.sequence][
                                         this.anim.frameIndex]]) == 1
            || LevelMap.maskAt(x + SpriteAnimation.frameWidths[this.charType][
                                         SpriteAnimation.sequenceFrames[this.charType][
                                         this.anim.sequence][
                                         this.anim.frameIndex]],
                     y + SpriteAnimation.frameHeights[this.charType][
                            SpriteAnimation.sequenceFrames[this.charType][
                                         this.anim.sequence][
                                         this.anim.frameIndex]]) == 1) ? true : false;
    }
}
