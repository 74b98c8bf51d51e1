/*
 * Loads a level's tile layer, object layer, collision masks and region graph from resource files
 * into static tables. It draws the tile layer through an 18 by 21 tile ring buffer, and it answers
 * collision, line-of-sight and path queries against the same data. Loading runs through loadLevel,
 * which reads both layer headers and decodes the object layer, and then through repeated
 * loadTileImages calls for the tile cells; all of these advance the shared readPos cursor.
 * Rendering needs updateView to refresh the off-screen buffer from cursorX and cursorY before
 * render copies it to the screen. Path queries combine the region graph with traceLine for walls
 * and pickObject for units, and assignPath writes the result into a unit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap — tile rendering engine + entity management + pathfinding.
 **/
public final class TileMap {
    // Viewport scrolling state
    public static int lastTargetX = 0, lastTargetY = 0;
    /**
     * viewTileX/viewTileY are the map tile at the buffer's logical top-left. The buffer wraps
     * every 18 columns and 21 rows, so map column c sits in buffer column (c - viewTileX +
     * viewWrapX) % 18.
     */
    public static int viewTileX = 0, viewTileY = 0;
    /**
     * Ring origin inside the buffer, which updateView keeps in 0..17 for x and 0..20 for y after
     * each shift.
     */
    public static int viewWrapX = 0, viewWrapY = 0;
    /**
     * When set, applyClip intersects every region with the 132 by 176 screen area instead of
     * setting it directly.
     */
    public static boolean clipEnabled = false;

    // Tile index arrays
    public static short[] tileIndices;
    /**
     * Object-layer ids, used only while loading; buildObjectMap drops the array once the objects
     * are extracted.
     */
    public static short[] tempTileIds;
    /**
     * Collision pixel masks: eight rows per mask and one byte per row, with the high bit as pixel
     * column 0.
     */
    public static byte[][] maskBits;
    /**
     * Attribute byte per tile id: bits 5 to 7 are the category that traceLine tests, and bits 0 to
     * 4 are the collision mode for isBlockedAt.
     */
    public static byte[] colorTable;

    // Level dimensions
    public static short mapWidth, mapHeight;
    /**
     * Pixel offset of the cursor inside the tile at tileStartX/tileStartY, used to place objects
     * in render.
     */
    public static int offsetX, offsetY;
    /**
     * Cursor position at the previous updateView, so the next call can add the movement to offsetX
     * and offsetY.
     */
    public static int prevViewX, prevViewY;
    /**
     * Tile origin for object drawing; it moves at most one tile per update, and offsetX/offsetY
     * are adjusted by 8 to compensate.
     */
    public static int tileStartX, tileStartY;
    /**
     * False until the first updateView, which then redraws the whole buffer.
     */
    public static boolean scrollInitialized = false;

    // Off-screen render buffer
    public static Image bufferImage = null;
    /**
     * Graphics of the 144 by 168 buffer, which holds 18 by 21 tiles of 8 pixels.
     */
    public static Graphics bufferGraphics = null;
    /**
     * Game.images slot of the tileset: 3, or 29 from level index 6 on.
     */
    public int tilesetIndex = 0;
    /**
     * One 8 by 8 image per distinct object id; objectIndexMap turns an id into a slot here.
     */
    public static Image[] objectImages = null;
    public static byte[] objectIndexMap = null;
    /**
     * Object id per placed object, parallel to objectX and objectY.
     */
    public static byte[] objectTypeIds = null;

    // Object positions
    public static short[] objectX = null;
    public static short[] objectY = null;
    /**
     * Number of placed objects; buildObjectMap also uses it as its running counter.
     */
    public static int objectCount = 0;
    /**
     * colOffsets[k] and rowOffsets[k] hold k * 8, the pixel edge of tile k, so render needs no
     * shift per object.
     */
    public static short[] colOffsets = null;
    public static short[] rowOffsets = null;
    /**
     * Cut tile images in first-seen order; tileImageIndex maps a tile id to its slot, or to -1
     * while the tile is not yet cut.
     */
    public static Image[] tileImages = null;
    public static short[] tileImageIndex = null;
    /**
     * Next free slot in tileImages; it grows across all loadTileImages calls for one level.
     */
    public short nextTileSlot = 0;
    public static int mapPixelWidth, mapPixelHeight;
    /**
     * Camera position in map pixels that updateView follows.
     */
    public static int cursorX, cursorY;
    /**
     * Map size in pixels minus the 132 by 158 viewport, which is the largest camera offset.
     */
    public static int maxScrollX, maxScrollY;

    /**
     * Read cursor into the level bytes, shared by loadLevel, buildObjectMap and loadTileImages
     * through readUnsignedByte.
     */
    public static int readPos;

    // Entities list
    public static Unit[] objects;
    // Waypoint entities
    public static Unit[] waypoints = new Unit[20];
    /**
     * Entries used in waypoints; each one belongs to the unit whose owner field holds its index.
     */
    public static int waypointCount;

    // Pathfinding tables
    public static byte pathSize;
    /**
     * nextHop[pathSize * from + to] is the region to enter next on the way from region from to
     * region to, with -1 meaning no route.
     */
    public static byte[] nextHop;
    /**
     * Two bytes per region pair, at (pathSize * from + to) * 2: the node in from to leave by, then
     * the node reached in the next region.
     */
    public static byte[] pathCoords;
    /**
     * Four values per region, min x, max x, min y, max y, in the order findNearestRegion tests
     * them.
     */
    public static short[] regionBounds;
    public static byte[] regionNodeCount;
    /**
     * Node coordinates per region, in the same coordinates that traceLine steps through.
     */
    public static short[][] nodeX;
    public static short[][] nodeY;
    /**
     * nodeEdges[r][a * count + b] gives the next node from a toward b inside region r; a -1 ends
     * the walk.
     */
    public static byte[][] nodeEdges;
    /**
     * Result of computePath as region/node pairs, with room for 70 nodes to match the 70-entry
     * arrays that assignPath allocates.
     */
    public static short[] pathStack = new short[140];
    public static short pathDepth = 0;
    /**
     * Up to five region/node pairs that findNearestRegion found blocked in earlier rounds.
     */
    public static short[] visitedNodes = new short[10];

    // Level file data stream
    public byte[] levelFileData = null;

    /**
     * Resets the path size and the tile arrays; all other state is static and is kept until
     * clearLevelData.
     */
    public TileMap() {
        pathSize = 0;
        tileIndices = null;
        tempTileIds = null;
    }

    // ========== CLEANUP ==========

    public static void clearLevelData() {
        // Drops the per-level tables so they can be collected; unloadObjects frees the unit lists
        // separately.
        tileIndices = null;
        tempTileIds = null;
        objectImages = null;
        objectIndexMap = null;
        objectTypeIds = null;
        objectX = null;
        objectY = null;
        colOffsets = null;
        rowOffsets = null;
        tileImageIndex = null;
        tileImages = null;
        clearPathTables();
        clearMaskData();
    }

    /**
     * Reads data[readPos] as 0..255 and advances readPos; a byte of -1 comes back as 255, the
     * marker for an empty cell.
     */
    private static short readUnsignedByte(byte[] data) {
        short value = (short) data[readPos];
        readPos++;
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    // ========== TILE LOADING ==========

    public final void loadTileImages(byte[] data, int mode) {
        // Decodes one slice of the tile layer, so loading can be spread over nine calls. With n =
        // mapWidth * mapHeight, the slices are 0..n/16, n/16..n/8, n/8..n/4, and then eighths up
        // to n. For n = 1600, mode 0 reads cells 0..99, mode 1 reads 100..199, mode 2 reads
        // 200..399 and mode 8 reads 1400..1599. Modes must come in order 0 to 8 because bytes come
        // from readPos in sequence; any other mode reads nothing.
        int start;
        int end = start = mapWidth * mapHeight;

        switch (mode) {
            case 0:
                start = 0;
                end >>= 4;
                break;
            case 1:
                start >>= 4;
                end >>= 3;
                break;
            case 2:
                start >>= 3;
                end >>= 2;
                break;
            case 3:
                start >>= 2;
                end = end * 3 >> 3;
                break;
            case 4:
                start = start * 3 >> 3;
                end >>= 1;
                break;
            case 5:
                start >>= 1;
                end = end * 5 >> 3;
                break;
            case 6:
                start = start * 5 >> 3;
                end = end * 3 >> 2;
                break;
            case 7:
                start = start * 3 >> 2;
                end = end * 7 >> 3;
                break;
            case 8:
                start = start * 7 >> 3;
                break;
        }

        // Tiles are 8 pixels, so a tileset 128 pixels wide holds 16 per row, and tile 35 is cut
        // from (24, 16).
        int tilesPerRow = Game.imageWidths[tilesetIndex] / 8;
        for (int i = start; i < end; i++) {
            tileIndices[i] = readUnsignedByte(data);
            // Keeps the value in 0..255 so it can index tileImageIndex.
            tileIndices[i] &= 255;

            // 255 marks an empty cell. Every other id is cut from the tileset only the first time
            // it appears, and later cells share that image through tileImageIndex.
            if (tileIndices[i] != 255 && tileImageIndex[tileIndices[i]] == -1) {
                tileImageIndex[tileIndices[i]] = this.nextTileSlot;
                tileImages[this.nextTileSlot] = Image.createImage(Game.images[this.tilesetIndex],
                        (short) (8 * (tileIndices[i] % tilesPerRow)),
                        (short) (8 * (tileIndices[i] / tilesPerRow)), 8, 8, 0);
                this.nextTileSlot++;
            }
        }

        // After the last slice every id has been cut, so the whole tileset image is released.
        if (mode == 8) {
            Game.images[this.tilesetIndex] = null;
        }
    }

    // ========== OBJECT MAP BUILDING ==========

    private static void buildObjectMap(byte[] data) {
        // Decodes the object layer in two passes. The first pass reads ids, expands runs of empty
        // cells and collects the distinct ids; the second records the pixel position of every
        // non-empty cell. The distinct ids are then cut as 8 by 8 images from the object sheet,
        // which is released at the end along with tempTileIds.
        int uniqueCount = 0;
        int imageIndex = 10;
        // Object sheet slot: 10 below level index 6, otherwise 30.
        if (Game.levelIndex >= 6) {
            imageIndex = 30;
        }

        Game.loadImage(imageIndex);
        int tilesPerRow = Game.imageWidths[imageIndex] >> 3;
        int tilesPerCol = Game.imageHeights[imageIndex] >> 3;
        int tileCount = tilesPerRow * tilesPerCol;
        byte[] uniqueIds = new byte[tileCount];
        objectIndexMap = new byte[tileCount];

        // -1 marks an unused slot in uniqueIds; objectIndexMap starts at 0 for every id.
        for (int i = 0; i < tileCount; i++) {
            uniqueIds[i] = -1;
            objectIndexMap[i] = 0;
        }

        // Read tile IDs from data (with run-length encoding for 0xFF)
        for (int i = 0; i < mapWidth * mapHeight; i++) {
            tempTileIds[i] = readUnsignedByte(data);
            tempTileIds[i] &= 255;
            if (tempTileIds[i] != 255) {
                objectCount++;

                // The id counts as new only if it differs from all tileCount slots, which is
                // checked by counting mismatches.
                int misses = 0;
                for (int j = 0; j < tileCount; j++) {
                    if (uniqueIds[j] != tempTileIds[i]) {
                        misses++;
                    }
                }

                if (misses == tileCount) {
                    // Build unique object tileset
                    uniqueIds[uniqueCount++] = (byte) tempTileIds[i];
                }
            } else {
                // Run-length: next byte holds the repeat count
                int runLength = readUnsignedByte(data) & 0xFF;
                // A 255 is followed by a count of empty cells that includes this one. Bytes FF 04
                // make cells i to i + 3 empty and the loop resumes at i + 4; a count of 1 covers
                // only cell i.
                for (int j = 1; j < runLength; j++) {
                    tempTileIds[i + j] = 255;
                }
                i += runLength - 1;
            }
        }

        // Allocate and fill
        objectImages = new Image[uniqueCount];
        objectTypeIds = new byte[objectCount];
        objectX = new short[objectCount];
        objectY = new short[objectCount];
        // Reset so the second pass can reuse it as the write position; it ends at the same total.
        objectCount = 0;

        for (int i = 0; i < mapWidth * mapHeight; i++) {
            tempTileIds[i] &= 255;
            if (tempTileIds[i] != 255) {
                objectTypeIds[objectCount] = (byte) tempTileIds[i];
                // Cell index to pixels: with mapWidth 40, cell 85 is column 5, row 2, so the
                // object sits at (40, 16).
                objectX[objectCount] = (short) (i % mapWidth << 3);
                objectY[objectCount] = (short) (i / mapWidth << 3);
                objectCount++;
            }
        }

        // Build column/row offset tables
        colOffsets = new short[mapWidth];
        rowOffsets = new short[mapHeight];
        for (short k = 0; k < mapWidth; k++) colOffsets[k] = (short) (k << 3);
        for (short k = 0; k < mapHeight; k++) rowOffsets[k] = (short) (k << 3);

        // Extract tileset images
        for (int i = 0; i < uniqueCount; i++) {
            int srcX = (uniqueIds[i] % tilesPerRow) << 3;
            int srcY = (uniqueIds[i] / tilesPerRow) << 3;
            // Records the image slot for the id, so render finds an object's image in two lookups.
            objectIndexMap[uniqueIds[i]] = (byte) i;
            objectImages[i] = Image.createImage(Game.images[imageIndex], srcX, srcY, 8, 8, 0);
        }

        Game.images[imageIndex] = null;
        tempTileIds = null;
    }

    // ========== LOAD OBJECTS ==========

    public static void loadObjects() {
        // Creates all units of the current level from its object file, sets starting health and
        // flags by type and kind, and adds a waypoint unit for certain variants. Even level
        // indices read the _hel_objs file and odd ones the _team_objs file, numbered by levelIndex
        // / 2, so levelIndex 5 reads /l2_team_objs.bin.
        byte[] data = null;

        if ((Game.levelIndex & 1) == 0) {
            data = Game.readResource("/l" + (Game.levelIndex >> 1) + "_hel_objs.bin");
        } else {
            data = Game.readResource("/l" + (Game.levelIndex >> 1) + "_team_objs.bin");
        }

        // The first byte is the unit count; the unit records follow from offset 1.
        Game.maxSprites = Game.readUnsignedByte(data, 0);
        // One-element array handed to every Unit constructor, so a position advanced inside one
        // call is seen by the next.
        int[] readPos = new int[1];
        readPos[0] = 1;

        objects = new Unit[Game.maxSprites];
        // Both counters count type 0 units as they load. selectedSprite starts at -1, so it ends
        // at their count minus one before it is reset to 0 below.
        Game.activeSpriteCount = 0;
        Game.selectedSprite = -1;
        waypointCount = 0;

        for (int i = 0; i < Game.maxSprites; i++) {
            objects[i] = new Unit(data, readPos, (short) i);

            switch (objects[i].type) {
                case 0:
                    Game.selectedSprite++;
                    Game.activeSpriteCount++;

                    // Kind 3 is marked as a goal with 1024 health and kind 0 gets 512. Other kinds
                    // get health 256, with no maxHealth assignment here.
                    if (objects[i].kind == 3) {
                        objects[i].sprite.goal = true;
                        objects[i].maxHealth = 1024;
                        objects[i].health = objects[i].maxHealth;
                    } else if (objects[i].kind == 0) {
                        objects[i].maxHealth = 512;
                        objects[i].health = objects[i].maxHealth;
                    } else {
                        objects[i].health = 256;
                    }
                    break;

                case 1:
                    // activeSpriteCount here counts only the type 0 units earlier in the file, so
                    // record order decides this flag.
                    if (Game.activeSpriteCount == 1) {
                        objects[i].alerted = true;
                    }

                    if (objects[i].kind == 1) {
                        objects[i].maxHealth = 512;
                        objects[i].health = objects[i].maxHealth;
                    } else {
                        objects[i].maxHealth = 512;
                        objects[i].health = objects[i].maxHealth;
                    }

                    objects[i].sprite.solid = true;
                    break;

                case 2:
                    // Kind 3 gets one health point. Otherwise, with exactly one type 0 unit loaded
                    // so far, the unit gets 32 health; if not, it gets 128 health and starts
                    // alerted.
                    if (objects[i].kind == 3) {
                        objects[i].health = 1;
                    } else if (Game.activeSpriteCount == 1) {
                        objects[i].maxHealth = 32;
                        objects[i].health = objects[i].maxHealth;
                    } else {
                        objects[i].alerted = true;
                        objects[i].maxHealth = 128;
                        objects[i].health = objects[i].maxHealth;
                    }
                    break;

                default:
                    break;
            }

            // Variants 2..6 get a companion waypoint entity
            byte variantBits = (byte) (objects[i].variant & 7);
            // Low variant bits 2 to 6 add a waypoint at the unit's position, of kind 9 for 2 and
            // 10 otherwise. owner and partnerIndex link the pair both ways, and waypoints has 20
            // slots.
            if (variantBits >= 2 && variantBits <= 6) {
                int waypointKind = 10;
                if (variantBits == 2) {
                    waypointKind = 9;
                }

                waypoints[waypointCount] = new Unit(7, 127, 2,
                        waypointKind, (byte) 7, objects[i].sprite.posX, objects[i].sprite.posY);
                objects[i].owner = waypointCount;
                waypoints[waypointCount].partnerIndex = i;
                waypointCount++;
            }
        }

        // Reset selection after loading
        Game.selectedSprite = 0;
        // Runs with the first unit selected, once all units exist.
        Game.interactWithSprite();
    }

    // ========== MEMORY MANAGEMENT ==========

    private static void clearMaskData() {
        colorTable = null;
        maskBits = null;
    }

    /**
     * Drops the region graph; findNearestRegion and computePath need loadPathGraph to run again
     * first.
     */
    private static void clearPathTables() {
        regionBounds = null;
        pathCoords = null;
        regionNodeCount = null;
        nextHop = null;
        nodeX = null;
        nodeY = null;
        nodeEdges = null;
    }

    // ========== PATHFINDING ==========

    public static void loadPathGraph() {
        // Reads the level's region graph from /l<levelIndex/2>path.bin. The layout is a region
        // count N, then N*N byte pairs for pathCoords and N*N bytes for nextHop. After that, each
        // region has a node count, four 16-bit bounds, node coordinates as 16-bit pairs and
        // count*count bytes of nodeEdges. If the file is missing, the tables keep their previous
        // values.
        byte[] data = null;
        int pos = 0;

        data = Game.readResource("/l" + (Game.levelIndex >> 1) + "path.bin");
        if (data != null) {
            pos++;
            pathSize = (byte) Game.readUnsignedByte(data, 0);
            // Every ordered pair of regions has an entry; with N = 3 that is 9 pairs, 18 bytes of
            // pathCoords and 9 bytes of nextHop.
            int pairCount = pathSize * pathSize;
            pathCoords = new byte[pairCount << 1];

            for (int i = 0; i < pairCount; i++) {
                pathCoords[i << 1] = (byte) Game.readUnsignedByte(data, pos++);
                pathCoords[(i << 1) + 1] = (byte) Game.readUnsignedByte(data, pos++);
            }

            nextHop = new byte[pairCount];
            for (int i = 0; i < pairCount; i++) {
                // A stored 255 becomes -1 as a byte, which computePath reads as no route.
                nextHop[i] = (byte) Game.readUnsignedByte(data, pos++);
            }

            // Per-region bounds, nodes and node links
            regionNodeCount = new byte[pathSize];
            regionBounds = new short[pathSize << 2];
            nodeX = new short[pathSize][];
            nodeY = new short[pathSize][];
            nodeEdges = new byte[pathSize][];

            for (int region = 0; region < pathSize; region++) {
                regionNodeCount[region] = (byte) Game.readUnsignedByte(data, pos++);

                int j;
                for (j = 0; j < 4; j++) {
                    regionBounds[(region << 2) + j] = Game.readUnsignedShort(data, pos);
                    pos += 2;
                }

                nodeX[region] = new short[regionNodeCount[region]];
                nodeY[region] = new short[regionNodeCount[region]];

                for (j = 0; j < regionNodeCount[region]; j++) {
                    nodeX[region][j] = Game.readUnsignedShort(data, pos);
                    pos += 2;
                    nodeY[region][j] = Game.readUnsignedShort(data, pos);
                    pos += 2;
                }

                // A full count by count table: with 4 nodes, the next step from node 2 toward node
                // 3 is at 2 * 4 + 3 = 11.
                int edgeCount = regionNodeCount[region] * regionNodeCount[region];
                nodeEdges[region] = new byte[edgeCount];

                for (int k = 0; k < edgeCount; k++) {
                    nodeEdges[region][k] = (byte) Game.readUnsignedByte(data, pos++);
                }
            }
        }
    }

    /**
     * Picks the graph node to enter from a point. In each of up to five rounds it takes the node
     * closest by squared distance, among all regions whose bounds contain the point, skipping
     * nodes rejected in earlier rounds. The first such node with an open straight line from the
     * point wins. If no region contains the point, or five candidates are blocked, the result is
     * {-1, -1}; rejected candidates are kept in the static visitedNodes.
     */
    private static short[] findNearestRegion(short x, short y, short excludeIndex) {
        short[] result = new short[2];
        short bestRegion = -1;
        short bestNode = -1;

        for (short depth = 0; depth < 5; depth++) {
            int bestDist = Integer.MAX_VALUE;

            for (short region = 0; region < pathSize; region++) {
                if (x >= regionBounds[(region << 2) + 0]
                        && x <= regionBounds[(region << 2) + 1]
                        && y >= regionBounds[(region << 2) + 2]
                        && y <= regionBounds[(region << 2) + 3]) {

                    for (short node = 0; node < regionNodeCount[region]; node++) {
                        int dist = distanceToNode(x, y, region, node);
                        if (bestDist > dist) {
                            boolean skip = false;
                            // Only the first depth entries of visitedNodes belong to this call;
                            // older entries are ignored.
                            for (int j = 0; j < depth; j++) {
                                if (visitedNodes[j << 1] == region && visitedNodes[(j << 1) + 1] == node) {
                                    skip = true;
                                    break;
                                }
                            }
                            if (!skip) {
                                bestRegion = region;
                                bestNode = node;
                                bestDist = dist;
                            }
                        }
                    }
                }
            }

            if (bestRegion == -1) {
                result[0] = -1;
                result[1] = -1;
                return result;
            }

            // isLineBlocked returns false for an open line, so this branch accepts the node.
            if (!isLineBlocked(x, y, nodeX[bestRegion][bestNode], nodeY[bestRegion][bestNode], excludeIndex)) {
                result[0] = bestRegion;
                result[1] = bestNode;
                return result;
            }

            visitedNodes[depth << 1] = bestRegion;
            visitedNodes[(depth << 1) + 1] = bestNode;
        }

        result[0] = -1;
        result[1] = -1;
        return result;
    }

    /**
     * Squared distance avoids a square root, and ordering by it matches ordering by true distance.
     */
    private static int distanceToNode(short x, short y, short region, short node) {
        return squaredDistance(nodeX[region][node], nodeY[region][node], x, y);
    }

    /**
     * The differences of shorts are computed in int, so the squares do not wrap at 16 bits.
     */
    private static int squaredDistance(short x1, short y1, short x2, short y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    // Returns false when the straight line is free of walls and objects.
    private static boolean isLineBlocked(short x1, short y1, short x2, short y2, short excludeIndex) {
        // traceLine with mode 0 returns the end point when no pixel before it is blocked. So walls
        // are checked first, and pickObject with filter 1 runs only for a wall-free line; the
        // moving unit is excluded so it does not block itself.
        int[] intersection = traceLine(x1, y1, x2, y2, (byte) 0);
        boolean clear = false;

        if (intersection[0] == x2 && intersection[1] == y2) {
            int blocker = pickObject(x1, y1, x2, y2, (byte) 1, excludeIndex);
            if (intersection[0] == x2 && intersection[1] == y2 && blocker == -1) {
                clear = true;
            }
        }

        return !clear;
    }

    /**
     * Fills pathStack with graph nodes leading from start to target and returns whether a route
     * was found. A direct open line returns true with pathDepth 0, so the target alone forms the
     * path. Otherwise both points are tied to nearby nodes and the region chain is followed
     * through nextHop. In each region, checkPathNodes walks from the entry node toward the gateway
     * node and stops early once a node sees the target.
     */
    public static boolean computePath(short startX, short startY, short targetX, short targetY) {
        // The unit standing at the start point, if any, is left out of every object test in this
        // query.
        short excludeIndex = (short) hitTestObject(startX, startY, -1, (byte) 0);
        pathDepth = 0;

        if (!isLineBlocked(startX, startY, targetX, targetY, excludeIndex)) {
            return true;
        }

        short[] startRegion = findNearestRegion(startX, startY, excludeIndex);
        short[] endRegion = findNearestRegion(targetX, targetY, excludeIndex);

        short startRegionIdx = startRegion[0];
        short endRegionIdx = endRegion[0];

        if (startRegionIdx == -1 || endRegionIdx == -1) {
            return false;
        }

        short startNode = startRegion[1];
        short endNode = endRegion[1];
        short currentRegion = startRegionIdx;
        short prevNode = startNode;

        do {
            if (currentRegion == endRegionIdx) {
                break;
            }

            short nextRegion = (short) nextHop[pathSize * currentRegion + endRegionIdx];
            if (nextRegion == -1) {
                return false;
            }

            // By precedence this is (pathSize * currentRegion + nextRegion) << 1; with pathSize 4,
            // going from region 1 to region 3 reads bytes 14 and 15.
            short gatewayNode = (short) pathCoords[pathSize * currentRegion + nextRegion << 1];
            short nextNode = (short) pathCoords[(pathSize * currentRegion + nextRegion << 1) + 1];

            if (checkPathNodes(currentRegion, prevNode, gatewayNode, startX, startY,
                    targetX, targetY, excludeIndex)) {
                return true;
            }

            currentRegion = nextRegion;
            prevNode = nextNode;
        } while (true);

        // In the target region the walk runs to the target's node; its result is not used, since
        // true is returned either way.
        checkPathNodes(currentRegion, prevNode, endNode, startX, startY,
                targetX, targetY, excludeIndex);
        return true;
    }

    /**
     * Walks the node chain from fromNode toward toNode through nodeEdges, pushing nodes onto
     * pathStack. A node with an open line from the start clears the stack and becomes the first
     * entry, which drops any detour before it. A node with an open line to the target ends the
     * walk with true. Returns false when the chain ends with -1 and the target was never seen.
     */
    private static boolean checkPathNodes(short region, short fromNode, short toNode, short startX, short startY,
                                           short targetX, short targetY, short excludeIndex) {
        for (short node = fromNode; node != -1; node = (short) nodeEdges[region][node * regionNodeCount[region] + toNode]) {
            boolean skip = false;

            if (!isLineBlocked(startX, startY, nodeX[region][node], nodeY[region][node], excludeIndex)) {
                pathDepth = 0;
                pushPathNode(region, node);
                skip = true;
            }

            if (!isLineBlocked(nodeX[region][node], nodeY[region][node], targetX, targetY, excludeIndex)) {
                // Avoids pushing the node twice when it was just pushed as the new first entry.
                if (!skip) {
                    pushPathNode(region, node);
                }
                return true;
            }

            if (!skip) {
                pushPathNode(region, node);
            }
        }
        return false;
    }

    /**
     * Stores the pair at index pathDepth * 2; pathStack has room for 70 pairs.
     */
    private static void pushPathNode(short region, short node) {
        pathStack[pathDepth << 1] = region;
        pathStack[(pathDepth << 1) + 1] = node;
        pathDepth++;
    }

    /**
     * Computes a route and copies it into the entity as node coordinates in pathStack order,
     * followed by the target, so pathDepth 2 gives pathLength 3. On failure the entity's path
     * fields are left unchanged, except that the arrays are allocated on first use.
     */
    public static boolean assignPath(Unit entity, short fromX, short fromY, short toX, short toY) {
        if (entity.pathX == null) {
            entity.pathX = new short[70];
            entity.pathY = new short[70];
        }

        if (!computePath(fromX, fromY, toX, toY)) {
            return false;
        }

        entity.pathLength = (short) (pathDepth + 1);

        for (int i = 0; i < pathDepth; i++) {
            entity.pathX[i] = nodeX[pathStack[i << 1]][pathStack[(i << 1) + 1]];
            entity.pathY[i] = nodeY[pathStack[i << 1]][pathStack[(i << 1) + 1]];
        }

        entity.pathX[pathDepth] = toX;
        entity.pathY[pathDepth] = toY;
        return true;
    }

    // ========== MASK DATA LOADING ==========

    public static void loadMask() {
        // Loads collision data for odd level indices only: the pixel masks and the per-tile
        // attribute table. Both come from set 0 below level index 6 and from set 1 from there on.
        // The mask file starts with a mask count m followed by 8 * m bytes, one per mask row, so m
        // = 3 gives 24 rows.
        byte[] maskData = null;

        if ((Game.levelIndex & 1) != 0) {
            if (Game.levelIndex < 6) {
                maskData = Game.readResource("/l0mask.bin");
            } else {
                maskData = Game.readResource("/l1mask.bin");
            }

            int rowCount = maskData[0];
            maskBits = new byte[rowCount * 8][1];
            int dataPos = 1;

            for (int row = 0; row < rowCount * 8; row++) {
                // Each row is a single byte covering the 8 pixels of a tile.
                for (int col = 0; col < 1; col++) {
                    maskBits[row][col] = maskData[dataPos];
                    dataPos++;
                }
            }

            if (Game.levelIndex < 6) {
                colorTable = Game.readResource("/l0col.bin");
            } else {
                colorTable = Game.readResource("/l1col.bin");
            }
        }
    }

    // ========== LEVEL LOADING ==========

    public final boolean loadLevel() {
        // Reads /l<levelIndex/2>.bin: a five-byte header whose second and third bytes give the
        // object layer size, then the object layer, then a second five-byte header giving the tile
        // layer size. The tile cells are left for loadTileImages, which continues from readPos.
        // readPos is reset first because every read goes through it, and the method always returns
        // true.
        readPos = 0;

        levelFileData = Game.readResource("/l" + (Game.levelIndex >> 1) + ".bin");

        // Parse level header
        readUnsignedByte(levelFileData);
        mapWidth = readUnsignedByte(levelFileData);
        mapHeight = readUnsignedByte(levelFileData);
        readUnsignedByte(levelFileData);
        readUnsignedByte(levelFileData);

        // Build objects from first tile data section
        tempTileIds = new short[mapWidth * mapHeight];
        buildObjectMap(levelFileData);

        // Second section: actual tile data
        mapWidth = readUnsignedByte(levelFileData);
        mapHeight = readUnsignedByte(levelFileData);
        readUnsignedByte(levelFileData);
        readUnsignedByte(levelFileData);

        // Only allocated here; loadTileImages fills it.
        tileIndices = new short[mapWidth * mapHeight];

        // Tileset selection
        tilesetIndex = 3;
        if (Game.levelIndex >= 6) {
            tilesetIndex = 29;
        }

        // Create buffer image
        if (Game.images[tilesetIndex] == null) {
            // The 144 by 168 buffer is created together with loading the tileset, and only when
            // the tileset image is not yet in memory.
            bufferImage = Image.createImage(144, 168);
            bufferGraphics = bufferImage.getGraphics();
            Game.loadImage(tilesetIndex);
        }

        int tilesPerRow = Game.imageWidths[tilesetIndex] / 8;
        int tilesPerCol = Game.imageHeights[tilesetIndex] / 8;
        int totalTiles = tilesPerRow * tilesPerCol;
        tileImageIndex = new short[totalTiles];
        // Every tile id starts as not yet cut.
        for (int i = 0; i < totalTiles; i++) {
            tileImageIndex[i] = -1;
        }
        tileImages = new Image[totalTiles];

        mapPixelWidth = mapWidth << 3;
        mapPixelHeight = mapHeight << 3;
        // The viewport is 132 by 158 pixels; a 40 by 30 tile map is 320 by 240 pixels, which gives
        // limits of 188 and 82.
        maxScrollX = mapPixelWidth - 132;
        maxScrollY = mapPixelHeight - 158;

        return true;
    }

    // ========== DISPOSE ==========

    public static void unloadObjects() {
        // Releases every unit through release(true) and clears the list. Waypoints are only
        // dropped from their array, and both counts are reset for the next loadObjects.
        if (objects != null) {
            for (int i = 0; i < Game.maxSprites; i++) {
                if (objects[i] != null) {
                    objects[i].release(true);
                    objects[i] = null;
                }
            }
        }
        objects = null;

        for (int i = 0; i < waypointCount; i++) {
            if (waypoints[i] != null) {
                waypoints[i] = null;
            }
        }
        waypointCount = 0;
    }

    // ========== RENDERING ==========

    private static void drawTile(Graphics graphics, int tileIndex, int x, int y) {
        // A tile id maps to its cut image through tileImageIndex. Anchor 20 is TOP | LEFT, so (x,
        // y) is the tile's top-left corner.
        graphics.drawImage(tileImages[tileImageIndex[tileIndex]], x, y, 20);
    }

    /**
     * Brings the ring buffer up to date with cursorX and cursorY. It draws only the tile columns
     * and rows that scrolled in, or the whole 18 by 21 window when the move is too large or on the
     * first call. Horizontal movement is handled before vertical, and the vertical step uses the
     * updated viewTileX. At the end the cursor is stored in the prevView and lastTarget fields for
     * the next call and for render.
     */
    public static void updateView() {
        int shiftX = 0;
        int deltaX = 0;
        int deltaY;
        int shiftY;
        if (!scrollInitialized) {
            offsetX = cursorX % 8;
            offsetY = cursorY % 8;
        }

        boolean needFullRender = !scrollInitialized;

        if (!needFullRender) {
            // Pixel distance from the buffer's left tile edge to the cursor; a negative value
            // means the cursor moved left of the buffered columns.
            deltaX = cursorX - (viewTileX << 3);
            offsetX -= prevViewX - cursorX;

            if (deltaX < 0) {
                // Rounds up to whole tiles: deltaX -3 needs 1 new column and -9 needs 2. A shift
                // of 18 or more replaces every buffered column.
                shiftX = -deltaX + 7 >> 3;
                if (shiftX >= 18) {
                    needFullRender = true;
                } else {
                    viewTileX -= shiftX;
                    viewWrapX -= shiftX;
                    // tileStartX moves one tile at a time and offsetX absorbs the 8 pixels, which
                    // keeps objects at the same screen position.
                    if (tileStartX > 0) {
                        tileStartX--;
                        offsetX += 8;
                    }

                    if (viewWrapX < 0) {
                        viewWrapX += 18;
                    }

                    // When the 21-row window would extend past the map's last row, one row fewer
                    // is drawn.
                    byte bottomClip = 0;
                    if (viewTileY + 21 > mapHeight) {
                        bottomClip = 1;
                    }

                    // The new columns are the leftmost ones of the shifted window.
                    drawTileRegion(viewTileX, viewTileY, shiftX, 21 - bottomClip);
                }
            } else if (deltaX > 8) {
                // deltaX 9 gives 1 column and 17 gives 2, so up to 8 pixels of slack are allowed
                // before any redraw.
                shiftX = deltaX - 1 >> 3;
                if (shiftX >= 18) {
                    needFullRender = true;
                } else {
                    viewTileX += shiftX;
                    viewWrapX += shiftX;
                    if (tileStartX < mapWidth - 1) {
                        tileStartX++;
                        offsetX -= 8;
                    }

                    if (viewWrapX >= 18) {
                        viewWrapX -= 18;
                    }

                    byte bottomClip = 0;
                    if (viewTileY + 21 > mapHeight) {
                        bottomClip = 1;
                    }

                    // The new columns are the rightmost shiftX columns of the 18-column window.
                    drawTileRegion(viewTileX + 18 - shiftX, viewTileY, shiftX, 21 - bottomClip);
                }
            }
        }

        if (!needFullRender) {
            deltaY = cursorY - (viewTileY << 3);
            offsetY -= prevViewY - cursorY;

            if (deltaY < 0) {
                shiftY = -deltaY + 7 >> 3;
                if (shiftY >= 21) {
                    needFullRender = true;
                } else {
                    viewTileY -= shiftY;
                    viewWrapY -= shiftY;
                    if (tileStartY > 0) {
                        tileStartY--;
                        offsetY += 8;
                    }

                    if (viewWrapY < 0) {
                        viewWrapY += 21;
                    }

                    drawTileRegion(viewTileX, viewTileY, 18, shiftY);
                }
            } else if (deltaY > 10) {
                // Vertical slack is 10 pixels, so deltaY 11 gives 1 row.
                shiftY = deltaY - 1 >> 3;
                if (shiftY >= 21) {
                    needFullRender = true;
                } else {
                    viewTileY += shiftY;
                    viewWrapY += shiftY;
                    if (tileStartY < mapHeight - 1) {
                        tileStartY++;
                        offsetY -= 8;
                    }

                    if (viewWrapY >= 21) {
                        viewWrapY -= 21;
                    }

                    byte bottomClip = 0;
                    if (viewTileY + 21 > mapHeight) {
                        bottomClip = 1;
                    }

                    // The new rows are the bottom shiftY rows of the 21-row window.
                    drawTileRegion(viewTileX, viewTileY + 21 - shiftY, 18, shiftY - bottomClip);
                }
            }
        }

        prevViewX = cursorX;
        prevViewY = cursorY;

        if (needFullRender) {
            viewTileX = cursorX >> 3;
            viewTileY = cursorY >> 3;
            tileStartX = viewTileX;
            tileStartY = viewTileY;
            viewWrapX = 0;
            viewWrapY = 0;
            // The window is clamped to the map's last 18 columns and the excess moves into the
            // wrap offset. With mapWidth 40 and cursorX 200, tile 25 becomes viewTileX 22 with
            // viewWrapX 3.
            if (viewTileX > mapWidth - 18) {
                viewWrapX = viewTileX - (mapWidth - 18);
                viewTileX = mapWidth - 18;
            }

            if (viewTileY > mapHeight - 21) {
                viewWrapY = viewTileY - (mapHeight - 21);
                viewTileY = mapHeight - 21;
            }

            drawTileRegion(viewTileX, viewTileY, 18, 21);
        }

        scrollInitialized = true;
        lastTargetX = cursorX;
        lastTargetY = cursorY;
    }

    /**
     * Draws a block of map tiles into the ring buffer after clipping it to the current 18 by 21
     * window. Buffer positions wrap: with viewTileX 10 and viewWrapX 5, map column 22 lands in
     * buffer column 17 (x 136) and column 24 in column 1 (x 8). Single-column and single-row
     * strips get their own loops. Each loop subtracts 144 or 168 once, which is enough because a
     * window never spans more than one full buffer width or height.
     */
    private static void drawTileRegion(int tileX, int tileY, int tilesWide, int tilesHigh) {
        int viewRight = tileX + tilesWide;
        int viewBottom = tileY + tilesHigh;
        if (tileX < viewTileX) {
            tileX = viewTileX;
        }

        if (viewRight > viewTileX + 18) {
            viewRight = viewTileX + 18;
        }

        if (tileY < viewTileY) {
            tileY = viewTileY;
        }

        if (viewBottom > viewTileY + 21) {
            viewBottom = viewTileY + 21;
        }

        if (tileX < viewRight && tileY < viewBottom) {
            // The clip covers the whole buffer so tiles can be drawn anywhere in it.
            setClip(0, 0, 144, 168);
            int mapRowStart = tileY * mapWidth;
            int bufferX = (tileX + (viewWrapX - viewTileX)) % 18 << 3;
            int bufferY = (tileY + (viewWrapY - viewTileY)) % 21 << 3;

            int drawPos;
            int mapIndex;
            if (tilesWide == 1) {
                drawPos = bufferY;

                for (mapIndex = tileY; mapIndex < viewBottom; mapIndex++) {
                    if (drawPos >= 168) {
                        drawPos -= 168;
                    }

                    // A lookup outside any array, such as a row past the map edge, is caught, and
                    // that cell keeps its earlier content.
                    try {
                        drawTile(bufferGraphics, tileIndices[tileX + mapRowStart], bufferX, drawPos);
                    } catch (ArrayIndexOutOfBoundsException ignored) {
                    }

                    mapRowStart += mapWidth;
                    drawPos += 8;
                }
            } else if (tilesHigh == 1) {
                drawPos = bufferX;

                for (mapIndex = tileX; mapIndex < viewRight; mapIndex++) {
                    if (drawPos >= 144) {
                        drawPos -= 144;
                    }

                    try {
                        drawTile(bufferGraphics, tileIndices[mapIndex + mapRowStart], drawPos, bufferY);
                    } catch (ArrayIndexOutOfBoundsException ignored) {
                    }

                    drawPos += 8;
                }
            } else {
                drawPos = bufferX;

                for (mapIndex = tileX; mapIndex < viewRight; mapIndex++) {
                    if (drawPos >= 144) {
                        drawPos -= 144;
                    }

                    mapRowStart = tileY * mapWidth;
                    int drawY = bufferY;

                    for (int row = tileY; row < viewBottom; row++) {
                        if (drawY >= 168) {
                            drawY -= 168;
                        }

                        try {
                            drawTile(bufferGraphics, tileIndices[mapIndex + mapRowStart], drawPos, drawY);
                        } catch (ArrayIndexOutOfBoundsException ignored) {
                        }

                        mapRowStart += mapWidth;
                        drawY += 8;
                    }

                    drawPos += 8;
                }
            }

        }
    }

    /**
     * All buffer drawing goes through bufferGraphics, so this clip applies to every drawTile call
     * that follows.
     */
    private static void setClip(int x, int y, int width, int height) {
        bufferGraphics.setClip(x, y, width, height);
    }

    /**
     * Without clipEnabled the region is set directly; with it, the region is intersected with the
     * 132 by 176 screen area.
     */
    private static void applyClip(int x, int y, int width, int height, Graphics graphics) {
        if (clipEnabled) {
            graphics.setClip(0, 0, 132, 176);
            graphics.clipRect(x, y, width, height);
        } else {
            graphics.setClip(x, y, width, height);
        }
    }

    /**
     * With fullRedraw, copies the ring buffer to the 132 by 158 view, split into one, two or four
     * pieces so the buffer's wrapped parts appear in map order. Otherwise it draws every object
     * whose 8 by 8 image reaches into the view. Both paths use the state left by updateView.
     */
    public static void render(Graphics graphics, boolean fullRedraw) {
        if (fullRedraw) {
            int clipX = viewWrapX << 3;
            int clipY = viewWrapY << 3;
            // Buffer x of the camera is (viewWrapX - viewTileX) * 8 + lastTargetX, reduced by 144
            // once; viewWrapX 3, viewTileX 22 and lastTargetX 200 give 48.
            int screenX = (viewWrapX - viewTileX << 3) + lastTargetX;
            int screenY = (viewWrapY - viewTileY << 3) + lastTargetY;
            if (screenX > 144) {
                screenX -= 144;
            }

            if (screenY > 168) {
                screenY -= 168;
            }

            // Each flag ends up false when the camera's buffer position is at or past the ring
            // origin and more than 12 (x) or 10 (y) pixels in, which selects a split on that axis.
            boolean horizSeam = screenX >= clipX && screenX > 12;
            boolean vertSeam = screenY >= clipY && screenY > 10;
            horizSeam = !horizSeam;
            vertSeam = !vertSeam;
            if (horizSeam) {
                if (vertSeam) {
                    drawClippedRegion(0, 0, 132, 158, 0 - screenX, 0 - screenY, graphics);
                } else {
                    // Screen rows below 168 - screenY come from buffer rows from screenY down, and
                    // the rest from the buffer's top. With screenY 100, screen rows 0..67 show
                    // buffer rows 100..167 and rows 68..157 show buffer rows 0..89.
                    clipX = 168 - screenY;
                    drawClippedRegion(0, 0, 132, clipX, 0 - screenX, 0 - screenY, graphics);
                    drawClippedRegion(0, 0 + clipX, 132, 158 - clipX, 0 - screenX, 0 + clipX, graphics);
                }
            } else if (vertSeam) {
                clipX = 144 - screenX;
                drawClippedRegion(0, 0, clipX, 158, 0 - screenX, 0 - screenY, graphics);
                drawClippedRegion(0 + clipX, 0, 132 - clipX, 158, 0 + clipX, 0 - screenY, graphics);
            } else {
                // The four pieces meet on screen at (144 - screenX, 168 - screenY).
                clipX = 144 - screenX;
                clipY = 168 - screenY;
                drawClippedRegion(0, 0, clipX, clipY, 0 - screenX, 0 - screenY, graphics);
                drawClippedRegion(0 + clipX, 0, 132 - clipX, clipY, 0 + clipX, 0 - screenY, graphics);
                drawClippedRegion(0, 0 + clipY, clipX, 158 - clipY, 0 - screenX, 0 + clipY, graphics);
                drawClippedRegion(0 + clipX, 0 + clipY, 132 - clipX, 158 - clipY, 0 + clipX, 0 + clipY, graphics);
            }

            // Leaves the clip set to the full view for the drawing that follows.
            applyClip(0, 0, 132, 158, graphics);
        } else {
            for (int i = 0; i < objectCount; i++) {
                // The object's pixel position minus the tile origin and the in-tile offset gives
                // its screen position.
                int drawX = objectX[i] - colOffsets[tileStartX] - offsetX;
                int drawY = objectY[i] - rowOffsets[tileStartY] - offsetY;
                // Objects are 8 pixels wide, so only those reaching into the 132 by 158 view are
                // drawn.
                if (drawX > -8 && drawY > -8 && drawX < 132 && drawY < 158) {
                    graphics.drawImage(objectImages[objectIndexMap[objectTypeIds[i]]],
                            drawX, drawY, 20);
                }
            }
        }
    }

    /**
     * Clips to the screen rectangle (u, v, width, height) and draws the whole buffer with its
     * corner at (x, y), so only the part under the clip shows.
     */
    private static void drawClippedRegion(int u, int v, int width, int height, int x, int y, Graphics graphics) {
        applyClip(u, v, width, height, graphics);
        graphics.drawImage(bufferImage, x, y, 20);
    }

    // ========== COLLISION ==========

    private static byte getTileAt(int x, int y) {
        // Returns the attribute byte of the tile under pixel (x, y): colorTable[id], or 0 for an
        // empty cell. With mapWidth 40, pixel (17, 9) is cell 40 * 1 + 2 = 42.
        int idx = mapWidth * (y >> 3) + (x >> 3);
        short tile = tileIndices[idx];
        byte value;
        if (tile == 255) {
            value = 0;
        } else {
            value = colorTable[tile];
        }
        return value;
    }

    private static byte getTileCategory(byte tileValue) {
        // Top three bits, so attribute 0x45 has category 2; masking with 7 also removes the sign
        // bits of a negative byte.
        return (byte) (7 & tileValue >> 5);
    }

    private static byte getTileValue(byte tileValue) {
        // Low five bits, so attribute 0x45 has value 5.
        return (byte) (tileValue & 31);
    }

    /**
     * Returns 1 if pixel (x, y) is solid and 0 if not. Mode 0 is free and mode 1 is fully solid. A
     * mode m of 2 or more reads mask m - 2, at row (m - 2) * 8 + pixelY and bit 7 - pixelX; for
     * mode 4 and pixel (5, 3) inside the tile, that is row 19, bit 2.
     */
    public static int isBlockedAt(int x, int y) {
        byte tileValue = getTileAt(x, y);
        int pixelX = x % 8;
        int pixelY = y % 8;
        int tileMode = getTileValue(tileValue);
        int result;
        if (tileMode < 2) {
            if (tileMode == 0) {
                result = 0;
            } else {
                result = 1;
            }
        } else {
            tileMode -= 2;
            // pixelX is below 8 for non-negative x, so the single byte of each row is the one
            // used.
            result = 1 & maskBits[(tileMode << 3) + pixelY][pixelX >> 3] >> 7 - (pixelX & 7);
        }

        return result;
    }

    // ========== PICK/HITTEST ==========

    private static int hitTestObject(int x, int y, int excludeIndex, byte filter) {
        // Returns the lowest unit index whose current frame box contains (x, y), edges included,
        // or -1. Filter 0 accepts every unit. Filter 1 skips types 0, 2 and 4, type 5 kind 2, and
        // units that are not inRange. Filter 2 accepts only types 1 and 3, and excludeIndex is
        // never returned.
        Sprite tmpSprite = null;
        short frame = 0;
        int left = 0;
        int top = 0;

        for (int i = 0; i < Game.maxSprites; i++) {
            if (i != excludeIndex && objects[i] != null) {
                boolean matches = false;
                if (filter == 0) {
                    matches = true;
                } else if (filter == 1) {
                    if (objects[i].type != 2 && objects[i].type != 0
                            && objects[i].type != 4
                            && (objects[i].type != 5
                            || objects[i].kind != 2)) {
                        matches = true;
                    }
                } else if (filter == 2 && (objects[i].type == 3
                        || objects[i].type == 1)) {
                    matches = true;
                }

                if (!matches || filter == 1 && !objects[i].inRange) {
                    // Skip
                } else {
                    tmpSprite = objects[i].sprite;
                    // The frame number comes from the set, group and frame index, and the box
                    // offsets are read as unsigned bytes back from the sprite's position.
                    frame = Sprite.frameTable[tmpSprite.setIndex][tmpSprite.groupIndex][tmpSprite.frameIndex];
                    left = tmpSprite.posX - (Sprite.frameOffsetX[tmpSprite.setIndex][frame] & 255);
                    top = tmpSprite.posY - (Sprite.frameOffsetY[tmpSprite.setIndex][frame] & 255);
                    if (x >= left && x <= left + Sprite.frameWidths[tmpSprite.setIndex][frame]
                            && y >= top && y <= top + Sprite.frameHeights[tmpSprite.setIndex][frame]) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Orientation of point 3 against the directed line from point 1 to point 2, as 1 or -1 by the
     * sign of the cross product. When the points are collinear it returns 1 if point 3 lies beyond
     * point 2, 0 if it lies from point 1 up to point 2, and -1 if it lies behind point 1. For
     * (0,0) to (4,0), point (6,0) gives 1, (2,0) gives 0 and (-1,0) gives -1.
     */
    private static int crossProductSign(int x1, int y1, int x2, int y2, int x3, int y3) {
        int ax = x2 - x1;
        int ay = y2 - y1;
        int bx = x3 - x1;
        int by = y3 - y1;
        if (ax * by > ay * bx) {
            return 1;
        } else if (ax * by < ay * bx) {
            return -1;
        } else if (ax * bx >= 0 && ay * by >= 0) {
            return ax * ax + ay * ay < bx * bx + by * by ? 1 : 0;
        } else {
            return -1;
        }
    }

    /**
     * Intersects the horizontal segment from x1 to x2 at height y with segment a-b. The
     * orientation products check that neither segment lies strictly on one side of the other. The
     * x comes from the line through a and b, lineDy * X + lineDx * Y + lineC = 0, solved at Y = y
     * and truncated: for y 5, x 0 to 10 and a-b from (2,0) to (6,10), it gives 4. A horizontal a-b
     * yields {-1, -1}.
     */
    private static int[] lineIntersectHorizontal(int x1, int x2, int y, int ax, int ay, int bx, int by) {
        int[] result = new int[2];
        if (crossProductSign(x1, y, x2, y, ax, ay) * crossProductSign(x1, y, x2, y, bx, by) <= 0
                && crossProductSign(ax, ay, bx, by, x1, y) * crossProductSign(ax, ay, bx, by, x2, y) <= 0) {
            int spanX = x1 - x2;
            int constA = y * -1 * (x1 - x2);
            int lineDy = by - ay;
            int lineDx = ax - bx;
            int lineC = bx * ay - ax * by;
            int denom = -lineDy * spanX;
            if (denom == 0) {
                result[0] = -1;
                result[1] = -1;
                return result;
            } else {
                int hitX = (spanX * lineC - lineDx * constA) / denom;
                result[0] = hitX;
                result[1] = y;
                return result;
            }
        } else {
            result[0] = -1;
            result[1] = -1;
            return result;
        }
    }

    /**
     * Same test for the vertical segment at x from y1 to y2, solving the line through a and b at X
     * = x; a vertical a-b or a zero span yields {-1, -1}.
     */
    private static int[] lineIntersectVertical(int x, int y1, int y2, int ax, int ay, int bx, int by) {
        int[] result = new int[2];
        if (crossProductSign(x, y1, x, y2, ax, ay) * crossProductSign(x, y1, x, y2, bx, by) <= 0
                && crossProductSign(ax, ay, bx, by, x, y1) * crossProductSign(ax, ay, bx, by, x, y2) <= 0) {
            int spanY = y2 - y1;
            int constA = x * -1 * spanY;
            int lineDy = by - ay;
            int lineDx = ax - bx;
            int lineC = bx * ay - ax * by;
            int denom = lineDx * spanY;
            if (denom == 0) {
                result[0] = -1;
                result[1] = -1;
                return result;
            }
            int hitY = (lineDy * constA - spanY * lineC) / denom;
            result[0] = x;
            result[1] = hitY;
            return result;
        } else {
            result[0] = -1;
            result[1] = -1;
            return result;
        }
    }

    /**
     * Intersects segment (x1, y1)-(x2, y2) with the four box edges in the order top, right,
     * bottom, left, and keeps one hit by its offset x1 - hitX. A later hit replaces a negative
     * best offset when its own offset is larger, replaces a positive one when smaller, and always
     * replaces a best offset of 0, which also stands for no hit yet. Returns {-1, -1} if no edge
     * is hit.
     */
    private static int[] nearestBoxHit(int left, int top, int right, int bottom, int x1, int y1, int x2, int y2) {
        int[] result = new int[2];
        int bestDelta = 0;
        int hitX = -1;
        int hitY = -1;
        int[] hit = lineIntersectHorizontal(left, right, top, x1, y1, x2, y2);
        if (hit[0] != -1) {
            hitX = hit[0];
            hitY = hit[1];
            bestDelta = x1 - hit[0];
        }

        hit = lineIntersectVertical(right, top, bottom, x1, y1, x2, y2);
        if (hit[0] != -1 && (bestDelta < 0 && x1 - hit[0] > bestDelta
                || bestDelta > 0 && x1 - hit[0] < bestDelta || bestDelta == 0)) {
            hitX = hit[0];
            hitY = hit[1];
            bestDelta = x1 - hit[0];
        }

        hit = lineIntersectHorizontal(right, left, bottom, x1, y1, x2, y2);
        if (hit[0] != -1 && (bestDelta < 0 && x1 - hit[0] > bestDelta
                || bestDelta > 0 && x1 - hit[0] < bestDelta || bestDelta == 0)) {
            hitX = hit[0];
            hitY = hit[1];
            bestDelta = x1 - hit[0];
        }

        hit = lineIntersectVertical(left, bottom, top, x1, y1, x2, y2);
        if (hit[0] != -1 && (bestDelta < 0 && x1 - hit[0] > bestDelta
                || bestDelta > 0 && x1 - hit[0] < bestDelta || bestDelta == 0)) {
            hitX = hit[0];
            hitY = hit[1];
        }

        result[0] = hitX;
        result[1] = hitY;
        return result;
    }

    /**
     * Returns the index of the unit whose frame box the segment from (x1, y1) to (x2, y2) crosses,
     * chosen among units by nearestBoxHit's offset rule, or -1. The filters match hitTestObject,
     * except that filter 1 also skips type 3 kind 7. With excludeIndex -1, the unit standing at
     * the start point is excluded.
     */
    public static int pickObject(int x1, int y1, int x2, int y2, byte filter, short excludeIndex) {
        Sprite tmpSprite = null;
        int[] hit = null;
        if (excludeIndex == -1) {
            excludeIndex = (short) hitTestObject(x1, y1, -1, (byte) 0);
        }

        int bestDelta = 0;
        int bestIndex = -1;

        for (int i = 0; i < Game.maxSprites; i++) {
            if (i != excludeIndex && objects[i] != null) {
                boolean matches = false;
                if (filter == 0) {
                    matches = true;
                } else if (filter == 1) {
                    if (objects[i].type != 2 && objects[i].type != 0
                            && objects[i].type != 4
                            && (objects[i].type != 5
                            || objects[i].kind != 2)
                            && (objects[i].type != 3
                            || objects[i].kind != 7)) {
                        matches = true;
                    }
                } else if (filter == 2 && (objects[i].type == 3
                        || objects[i].type == 1)) {
                    matches = true;
                }

                if (!matches || filter == 1 && !objects[i].inRange) {
                    // Skip
                } else {
                    tmpSprite = objects[i].sprite;
                    int frame = Sprite.frameTable[tmpSprite.setIndex][tmpSprite.groupIndex][tmpSprite.frameIndex];
                    int left = tmpSprite.posX - (Sprite.frameOffsetX[tmpSprite.setIndex][frame] & 255);
                    int top = tmpSprite.posY - (Sprite.frameOffsetY[tmpSprite.setIndex][frame] & 255);
                    hit = nearestBoxHit(left, top, left + Sprite.frameWidths[tmpSprite.setIndex][frame],
                            top + Sprite.frameHeights[tmpSprite.setIndex][frame], x1, y1, x2, y2);
                    if (hit[0] != -1 && (bestDelta < 0 && x1 - hit[0] > bestDelta
                            || bestDelta > 0 && x1 - hit[0] < bestDelta || bestDelta == 0)) {
                        bestIndex = i;
                        bestDelta = x1 - hit[0];
                    }
                }
            }
        }

        return bestIndex;
    }

    /**
     * Steps pixel by pixel from (x, y) to (endX, endY) with Bresenham's integer algorithm and
     * returns the first pixel that isBlockedAt reports solid and the mode accepts, or else the end
     * point. The start pixel is never tested, and solid pixels of other categories are passed
     * over.
     */
    public static int[] traceLine(int x, int y, int endX, int endY, byte mode) {
        // mode: -1 = return the start point, 0 = block on solid, 5 = block on category 1 or 2,
        // other = block on that tile category
        if (mode == -1) {
            return new int[]{x, y};
        }

        int dy = endY - y;
        int dx = endX - x;
        int stepX = 1;
        int stepY = 1;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        }

        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        }

        int ax2 = dx << 1;
        int ay2 = dy << 1;
        int err;
        int cat;

        if (ax2 > ay2) {
            // Shallow slope: step along x
            err = ay2 - (ax2 >> 1);
            while (x != endX) {
                if (err >= 0) {
                    y += stepY;
                    err -= ax2;
                }
                x += stepX;
                err += ay2;

                if (mode != -1 && isBlockedAt(x, y) != 0) {
                    if (mode == 0) {
                        return new int[]{x, y};
                    }
                    cat = getTileCategory(getTileAt(x, y));
                    if (mode == 5) {
                        if (cat == 1 || cat == 2) return new int[]{x, y};
                    } else if (cat == mode) {
                        return new int[]{x, y};
                    }
                }
            }
        } else {
            // Steep slope: step along y
            err = ax2 - (ay2 >> 1);
            // Same stepping with the axes swapped, so every y step visits one pixel.
            while (y != endY) {
                if (err >= 0) {
                    x += stepX;
                    err -= ay2;
                }
                y += stepY;
                err += ax2;

                if (mode != -1 && isBlockedAt(x, y) != 0) {
                    if (mode == 0) {
                        return new int[]{x, y};
                    }
                    cat = getTileCategory(getTileAt(x, y));
                    if (mode == 5) {
                        if (cat == 1 || cat == 2) return new int[]{x, y};
                    } else if (cat == mode) {
                        return new int[]{x, y};
                    }
                }
            }
        }

        // Reached only when nothing on the line matched the mode.
        return new int[]{endX, endY};
    }
}
