/*
 * Loads a level's map data and serves it to the drawing and movement code through shared static
 * state. loadLevel reads the level file header and the object layer. Then buildTileImages must run
 * for passes 0 to 8 on the same data, because all of them share the readPos cursor and the tile
 * layer follows the object layer in the file. updateScroll keeps a 220x187 image of tiles in step
 * with targetX/targetY, and drawLayer copies that image into the 208x175 view, then draws the static
 * objects. Routing combines the path graph from loadPathGraph with line traces over the collision
 * mask from loadMask and with actor box tests to fill pathStack, which assignRoute copies into an
 * object.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level map: the tile layer drawn through a wrapping 220x187 cache of 20x17
// cells of 11 pixels, the static object layer, the path graph used for
// routing and the collision mask.
public final class LevelMap {
    // camera position the cache was last scrolled to
    public static int lastX = 0;
    public static int lastY = 0;
    // top-left map cell of the cached view and its wrapped cell in the cache
    public static int viewCol = 0;
    public static int viewRow = 0;
    public static int wrapX = 0;
    public static int wrapY = 0;
    /**
     * When true, setViewClip intersects each requested clip with the 208x208 area at the origin
     * instead of replacing the clip outright.
     */
    public static boolean clipToView = false;
    /**
     * Tileset index of every map cell, row-major with mapWidth cells per row; 255 gets no tile
     * image in buildTileImages and reads as free in maskInfoAt.
     */
    public static short[] tileIndices;
    /**
     * Object layer cells; the array only lives while loadObjectLayer runs, which sets it to null
     * at its end.
     */
    public static short[] rawTiles;
    /**
     * Two bytes per row and 11 rows per mask shape; bit 7 of byte 0 is the leftmost pixel of a
     * cell row.
     */
    public static byte[][] maskBits;
    /**
     * Indexed by tileset index; the top three bits give the mask type and the low five bits the
     * mask shape.
     */
    public static byte[] maskColors;
    /**
     * Cell counts of the layer being read; loadLevel overwrites them with the tile layer header
     * after the object layer is read.
     */
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Target from the previous updateScroll call, used to move offsetX/offsetY by the camera
     * delta.
     */
    public static int prevTargetX;
    public static int prevTargetY;
    // fine pixel position inside the current cell
    public static int offsetX;
    public static int offsetY;
    /**
     * Map cell that the object layer is drawn relative to; updateScroll moves it by at most one
     * cell per call, between 0 and mapWidth-1 (mapHeight-1 for Y).
     */
    public static int tileScrollX;
    public static int tileScrollY;
    /**
     * While false, updateScroll skips the incremental path and redraws the whole cache.
     */
    public static boolean initialized = false;
    /**
     * Off-screen copy of 20x17 tiles; loadLevel creates it only while the tileset image slot is
     * still empty.
     */
    public static Image cacheImage = null;
    public static Graphics cacheGraphics = null;
    /**
     * Image slot of the tileset: 3, or 29 for stageIndex 6 and above.
     */
    public int resIndex = 0;
    /**
     * Image slot of the object sprite sheet: 10, or 30 for stageIndex 6 and above.
     */
    public static int spriteIndex = 0;
    // static map objects
    public static byte[] objectTypes = null;
    public static short[] objectX = null;
    public static short[] objectY = null;
    public static int objectCount = 0;
    /**
     * Multiples of 11 per column and per row, so colOffsets[c] is the pixel x of column c.
     */
    public static short[] colOffsets = null;
    public static short[] rowOffsets = null;
    /**
     * Pixel position of each object's 11x11 cell inside the sprite sheet.
     */
    public static short[] spriteOffsetX = null;
    public static short[] spriteOffsetY = null;
    // lazily built 11x11 tile bitmaps, indexed through tileImageIndex
    public static Image[] tileImages = null;
    public static short[] tileImageIndex = null;
    /**
     * Next free slot in tileImages; it equals the number of distinct tiles cut so far.
     */
    public short nextImageIndex = 0;
    public static int pixelWidth;
    public static int pixelHeight;
    /**
     * Camera position in map pixels that updateScroll moves the cache to.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Largest camera position that still fills the 208x175 view; it is negative when the map is
     * smaller than the view.
     */
    public static int maxScrollX;
    public static int maxScrollY;
    /**
     * Shared read cursor into the level file, advanced by readUnsignedByte.
     */
    public static int readPos;
    /**
     * Actors read from the objects file, GameState.actorCount of them; entries can be null after
     * release.
     */
    public static GameObject[] objects;
    /**
     * Fixed room for 20 hotspots; hotspotCount gives the number of used entries.
     */
    public static GameObject[] hotspots = new GameObject[20];
    public static int hotspotCount;
    // path graph
    public static byte pathSize;
    /**
     * pathSize x pathSize table with the current node as row and the goal node as column, holding
     * the neighbour to go to next; -1 means no way.
     */
    public static byte[] nextStep;
    /**
     * Two bytes per (from, to) node pair: the point in the from node to leave by, and the point in
     * the to node reached on entry.
     */
    public static byte[] pathLinks;
    /**
     * Four values per node, read in findNearestNode as min x, max x, min y, max y, all inclusive.
     */
    public static short[] nodeBounds;
    public static byte[] nodePointCount;
    public static short[][] nodeX;
    public static short[][] nodeY;
    /**
     * Per node a count x count table with the current point as row and the target point as column,
     * holding the next point on the way; -1 ends the walk.
     */
    public static byte[][] edgeTable;
    // route found by findRoute, as (node, point) pairs
    public static short[] pathStack = new short[140];
    public static short pathLength = 0;
    // (node, point) pairs already rejected by findNearestNode
    public static short[] rejectedPoints = new short[10];
    /**
     * Raw level file, kept so buildTileImages can be fed from it pass by pass.
     */
    public byte[] levelData = null;

    /**
     * Creating an instance clears the shared static path size and tile layers, so any level loaded
     * before loses them.
     */
    public LevelMap() {
        pathSize = 0;
        tileIndices = null;
        rawTiles = null;
    }

    /**
     * Drops the references to all per-level arrays, the path graph and the mask, so the next load
     * starts from fresh allocations.
     */
    public static void clearLevel() {
        tileIndices = null;
        rawTiles = null;
        objectTypes = null;
        objectX = null;
        objectY = null;
        colOffsets = null;
        rowOffsets = null;
        spriteOffsetX = null;
        spriteOffsetY = null;
        tileImageIndex = null;
        tileImages = null;

        releasePathGraph();
        releaseMask();
    }

    /**
     * Reads data[readPos] as 0..255 and advances the shared cursor; a stored -1 comes back as 255.
     * Every reader shares readPos, so reads must follow the file order.
     */
    private static short readUnsignedByte(byte[] data) {
        short value = (short) data[readPos];
        ++readPos;
        return value < 0 ? (short) (value + 256) : value;
    }

    // Reads one ninth of the tile layer per pass (0..8) and cuts every newly
    // used tile out of the tileset; the last pass frees the tileset.
    public final void buildTileImages(byte[] data, int pass) {
        int end;
        int total = LevelMap.mapWidth * LevelMap.mapHeight;
        int start;
        // The passes cover consecutive slices of the row-major cell list, split by shifts. With
        // total 160 the ranges are 0-10, 10-20, 20-40, 40-60, 60-80, 80-100, 100-120, 120-140 and
        // 140-160, and any other pass reads nothing. The bytes come from readPos rather than from
        // start, so the slices only line up when the passes run 0 through 8 in order.
        switch (pass) {
            case 0: {
                start = 0;
                end = total >> 4;
                break;
            }
            case 1: {
                start = total >> 4;
                end = total >> 3;
                break;
            }
            case 2: {
                start = total >> 3;
                end = total >> 2;
                break;
            }
            case 3: {
                start = total >> 2;
                end = total * 3 >> 3;
                break;
            }
            case 4: {
                start = total * 3 >> 3;
                end = total >> 1;
                break;
            }
            case 5: {
                start = total >> 1;
                end = total * 5 >> 3;
                break;
            }
            case 6: {
                start = total * 5 >> 3;
                end = total * 3 >> 2;
                break;
            }
            case 7: {
                start = total * 3 >> 2;
                end = total * 7 >> 3;
                break;
            }
            case 8: {
                start = total * 7 >> 3;
                end = total;
                break;
            }
            default: {
                start = total;
                end = total;
            }
        }
        // The tileset is a grid of 11-pixel tiles, so its width divided by 11 gives the tiles per
        // row.
        int tilesPerRow = GameState.imageWidths[resIndex] / 11;
        for (int i = start; i < end; i++) {
            LevelMap.tileIndices[i] = readUnsignedByte(data);
            LevelMap.tileIndices[i] = (short) (LevelMap.tileIndices[i] & 255);
            // Each tileset index is cut out once. tileImageIndex holds -1 until its first use and
            // then the new slot, so repeated tiles share one Image; 255 is empty and gets none.
            if (LevelMap.tileIndices[i] != 255 && LevelMap.tileImageIndex[LevelMap.tileIndices[i]] == -1) {
                LevelMap.tileImageIndex[LevelMap.tileIndices[i]] = this.nextImageIndex;
                LevelMap.tileImages[this.nextImageIndex] = Image.createImage(11, 11);
                Graphics gfx = LevelMap.tileImages[this.nextImageIndex].getGraphics();
                // Draws the tileset shifted so the wanted tile lands at the origin of the 11x11
                // image; with 10 tiles per row, tile 23 is drawn at (-33, -22).
                gfx.drawImage(GameState.images[this.resIndex], -(short)
                                (LevelMap.tileIndices[i] % tilesPerRow * 11),
                        -(short) (LevelMap.tileIndices[i] / tilesPerRow * 11), Graphics.TOP | Graphics.LEFT);
                this.nextImageIndex++;
            }
        }
        // After the last pass every used tile has its own image, so the tileset slot is cleared
        // and the large image can be collected.
        if (pass == 8) {
            GameState.images[this.resIndex] = null;
        }
    }

    /**
     * Reads mapWidth*mapHeight object cells into rawTiles, which the caller must have allocated,
     * and then builds one entry per non-255 cell. Counting in a first pass lets the object arrays
     * be sized exactly.
     */
    private static void loadObjectLayer(byte[] data) {
        int foundCount = 0;
        LevelMap.spriteIndex = 10;
        if (GameState.stageIndex >= 6) {
            LevelMap.spriteIndex = 30;
        }
        GameState.loadImage(spriteIndex);
        // Tiles per row of the sprite sheet, needed to turn an object type into a sheet position.
        int tilesPerRow = GameState.imageWidths[spriteIndex] / 11;
        int tileCount = tilesPerRow * (GameState.imageHeights[spriteIndex] / 11);
        byte[] seenTypes = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            seenTypes[i] = -1;
        }
        for (int i = 0; i < LevelMap.mapWidth * LevelMap.mapHeight; i++) {
            LevelMap.rawTiles[i] = readUnsignedByte(data);
            LevelMap.rawTiles[i] = (short) (LevelMap.rawTiles[i] & 255);
            // Every cell other than 255 holds an object type and counts toward the allocation
            // below.
            if (LevelMap.rawTiles[i] != 255) {
                ++LevelMap.objectCount;
                int mismatches = 0;
                for (int j = 0; j < tileCount; ++j) {
                    if (seenTypes[j] != LevelMap.rawTiles[i])
                        ++mismatches;
                }
                if (mismatches == tileCount)
                    seenTypes[foundCount++] = (byte) LevelMap.rawTiles[i];
            }
        }
        LevelMap.objectTypes = new byte[LevelMap.objectCount];
        LevelMap.objectX = new short[LevelMap.objectCount];
        LevelMap.objectY = new short[LevelMap.objectCount];
        LevelMap.spriteOffsetX = new short[LevelMap.objectCount];
        LevelMap.spriteOffsetY = new short[LevelMap.objectCount];
        // The count is reset so the second pass can use it as the write index; it ends equal to
        // the count from the first pass.
        LevelMap.objectCount = 0;
        for (int i = 0; i < LevelMap.mapWidth * LevelMap.mapHeight; i++) {
            LevelMap.rawTiles[i] = (short) (LevelMap.rawTiles[i] & 255);
            if (LevelMap.rawTiles[i] != 255) {
                LevelMap.objectTypes[LevelMap.objectCount] = (byte) LevelMap.rawTiles[i];
                // Object types index the sprite sheet grid: with 8 tiles per row, type 19 gives
                // offsets (33, 22), which draw subtracts when placing the sheet.
                LevelMap.spriteOffsetX[LevelMap.objectCount] = (short) (LevelMap.objectTypes[LevelMap.objectCount] % tilesPerRow * 11);
                LevelMap.spriteOffsetY[LevelMap.objectCount] = (short) (LevelMap.objectTypes[LevelMap.objectCount] / tilesPerRow * 11);
                // Objects sit at the pixel corner of their cell: cell 45 of a 20-wide map is
                // column 5, row 2, so (55, 22).
                LevelMap.objectX[LevelMap.objectCount] = (short) (i % LevelMap.mapWidth * 11);
                LevelMap.objectY[LevelMap.objectCount] = (short) (i / LevelMap.mapWidth * 11);
                ++LevelMap.objectCount;
            }
        }
        LevelMap.colOffsets = new short[LevelMap.mapWidth];
        LevelMap.rowOffsets = new short[LevelMap.mapHeight];
        for (short col = 0; col < LevelMap.mapWidth; col++) {
            LevelMap.colOffsets[col] = (short) (col * 11);
        }
        for (short row = 0; row < LevelMap.mapHeight; row++) {
            LevelMap.rowOffsets[row] = (short) (row * 11);
        }
        // rawTiles is no longer needed once the object arrays exist; loadLevel allocates it again
        // for the next level.
        LevelMap.rawTiles = null;
    }

    public static void loadObjects() {
        byte[] objectsData;
        // Stage numbers 2n and 2n+1 share level n; even stages read the hel file and odd stages
        // the team file.
        if ((GameState.stageIndex & 1) == 0) {
            objectsData = GameState.loadResource("/l" + (GameState.stageIndex >> 1) + "_hel_objs.bin");
        } else {
            objectsData = GameState.loadResource("/l" + (GameState.stageIndex >> 1) + "_team_objs.bin");
        }
        short actorCount;
        // The first byte is the actor count; it is stored in GameState, where the other loops over
        // objects take their bound from it.
        GameState.actorCount = actorCount = GameState.readUnsignedByte(objectsData, 0);
        // A one-element array acts as a cursor that each GameObject constructor can advance past
        // the record it reads.
        final int[] cursor = {1};
        objects = new GameObject[actorCount];
        GameState.playerCount = 0;
        GameState.activeIndex = -1;
        hotspotCount = 0;
        for (int i = 0; i < actorCount; ++i) {
            objects[i] = new GameObject(objectsData, cursor, (short) i);
            // Settings depend on the order of actors in the file, because alerted is decided from
            // playerCount as counted so far.
            switch (objects[i].type) {
                case 0:
                    // Type 0 actors are counted as players; activeIndex only tracks the count here
                    // and is reset to 0 after the loop.
                    GameState.activeIndex++;
                    GameState.playerCount++;
                    if (objects[i].kind == 3) {
                        objects[i].anim.frozen = true;
                        objects[i].maxHealth = 1024;
                        objects[i].health = 1024;
                    } else if (objects[i].kind == 0) {
                        objects[i].maxHealth = 512;
                        objects[i].health = 512;
                    } else {
                        objects[i].health = 256;
                    }
                    break;
                case 1:
                    // A type 1 actor becomes alerted only when exactly one type 0 actor came
                    // before it in the file.
                    if (GameState.playerCount == 1) {
                        objects[i].alerted = true;
                    }
                    if (objects[i].kind == 1) {
                        objects[i].maxHealth = 512;
                        objects[i].health = 512;
                    } else {
                        objects[i].maxHealth = 512;
                        objects[i].health = 512;
                    }
                    objects[i].anim.looping = true;
                    break;
                case 2:
                    if (objects[i].kind == 3) {
                        objects[i].health = 1;
                    } else {
                        // For type 2 the same one-player check picks health 32; otherwise
                        // the actor becomes alerted with health 128.
                        if (GameState.playerCount == 1) {
                            objects[i].maxHealth = 32;
                            objects[i].health = 32;
                        } else {
                            objects[i].alerted = true;
                            objects[i].maxHealth = 128;
                            objects[i].health = 128;
                        }
                    }
                    break;
                default:
                    break;
            }

            // The low three bits of flags select a hotspot kind. Kinds 2 to 6 get an extra
            // GameObject, with range 9 for kind 2 and 10 for the others.
            byte hotspotType = (byte) (objects[i].flags & 7);
            if (hotspotType >= 2 && hotspotType <= 6) {
                int range = 10;
                if (hotspotType == 2) {
                    range = 9;
                }
                hotspots[hotspotCount] = new GameObject(7, 127, 2, range,
                        (byte) 7, objects[i].anim.x,
                        objects[i].anim.y);
                // The object and its hotspot keep each other's index, so either one can be found
                // from the other.
                objects[i].hotspot = hotspotCount;
                hotspots[hotspotCount].partnerIndex = i;
                hotspotCount++;
            }
        }
        // Selects the first player and lets GameState refresh its view from it.
        GameState.activeIndex = 0;
        GameState.centerOnActive();
    }

    private static void releasePathGraph() {
        nodeBounds = null;
        pathLinks = null;
        nodePointCount = null;
        nextStep = null;
        nodeX = null;
        nodeY = null;
        edgeTable = null;
    }

    private static void releaseMask() {
        maskColors = null;
        maskBits = null;
    }

    public static void loadPathGraph() {
        // The path file belongs to the level (stageIndex>>1). A missing file leaves the graph
        // arrays as they were.
        byte[] pathData = GameState.loadResource("/l" + (GameState.stageIndex >> 1) + "path.bin");

        if (pathData != null) {
            int pos = 0;
            // Layout: node count, node-pair links, next-step table, then for each node its point
            // count, bounds, points and point table.
            LevelMap.pathSize = (byte) GameState.readUnsignedByte(pathData, pos++);
            LevelMap.pathLinks = new byte[LevelMap.pathSize * LevelMap.pathSize * 2];
            int i;
            for (i = 0; i < LevelMap.pathSize * LevelMap.pathSize; ++i) {
                // Two bytes per ordered node pair, row-major by the from node.
                LevelMap.pathLinks[i * 2] = (byte) GameState.readUnsignedByte(pathData, pos++);
                LevelMap.pathLinks[i * 2 + 1] = (byte) GameState.readUnsignedByte(pathData, pos++);
            }
            // Bytes of 255 become -1 after the byte cast, which is the value findRoute treats as
            // no way.
            LevelMap.nextStep = new byte[LevelMap.pathSize * LevelMap.pathSize];
            for (i = 0; i < LevelMap.pathSize * LevelMap.pathSize; ++i) {
                LevelMap.nextStep[i] = (byte) GameState.readUnsignedByte(pathData, pos++);
            }
            LevelMap.nodePointCount = new byte[LevelMap.pathSize];
            LevelMap.nodeBounds = new short[LevelMap.pathSize * 4];
            LevelMap.nodeX = new short[LevelMap.pathSize][];
            LevelMap.nodeY = new short[LevelMap.pathSize][];
            LevelMap.edgeTable = new byte[LevelMap.pathSize][];
            for (int node = 0; node < LevelMap.pathSize; node++) {
                LevelMap.nodePointCount[node] = (byte) GameState.readUnsignedByte(pathData, pos++);
                for (i = 0; i < 4; i++) {
                    // Bounds are read as four unsigned shorts per node, in the order
                    // findNearestNode compares them.
                    LevelMap.nodeBounds[node * 4 + i] = GameState.readShort(pathData, pos);
                    pos += 2;
                }
                // Point coordinates of this node, nodePointCount[node] of them.
                LevelMap.nodeX[node] = new short[LevelMap.nodePointCount[node]];
                LevelMap.nodeY[node] = new short[LevelMap.nodePointCount[node]];
                for (int point = 0; point < LevelMap.nodePointCount[node]; point++) {
                    LevelMap.nodeX[node][point] = GameState.readShort(pathData, pos);
                    pos += 2;
                    LevelMap.nodeY[node][point] = GameState.readShort(pathData, pos);
                    pos += 2;
                }
                // A node with n points has an n x n next-point table; 3 points read 9 bytes.
                int tableSize = LevelMap.nodePointCount[node] * LevelMap.nodePointCount[node];
                LevelMap.edgeTable[node] = new byte[tableSize];
                for (i = 0; i < tableSize; i++) {
                    LevelMap.edgeTable[node][i] = (byte) GameState.readUnsignedByte(pathData, pos++);
                }
            }
        }
    }

    // Picks the nearest point of a node whose bounds contain the position and
    // that can be reached in a straight line; up to 5 candidates are tried.
    private static short[] findNearestNode(short posX, short posY, short ignoreObjectIdx) {
        short bestNode = -1, bestPoint = -1;
        // Each round picks the closest untried point by squared distance. A blocked pick is
        // recorded in rejectedPoints so the next round skips it, and five blocked rounds end in
        // {-1, -1}.
        for (short j = 0; j < 5; ++j) {
            int minDistanceSquared = Integer.MAX_VALUE;
            for (short i = 0; i < pathSize; ++i) {
                // Only nodes whose bounds contain the position compete; a position outside every
                // node yields {-1, -1}.
                if (posX >= nodeBounds[i * 4 + 0] && posX <= nodeBounds[i * 4 + 1]
                        && posY >= nodeBounds[i * 4 + 2] && posY <= nodeBounds[i * 4 + 3]) {
                    for (short k = 0; k < nodePointCount[i]; ++k) {
                        int distanceSquared = distanceToNode(posX, posY, i, k);
                        if (minDistanceSquared > distanceSquared) {
                            boolean alreadyTried = false;
                            // rejectedPoints holds the j picks rejected in earlier rounds as
                            // (node, point) pairs.
                            for (int m = 0; m < j; ++m) {
                                if (rejectedPoints[m * 2] == i && rejectedPoints[m * 2 + 1] == k) {
                                    alreadyTried = true;
                                    break;
                                }
                            }
                            if (!alreadyTried) {
                                bestNode = i;
                                bestPoint = k;
                                minDistanceSquared = distanceSquared;
                            }
                        }
                    }
                }
            }
            if (bestNode != -1) {
                // A blocked straight line rejects the point, and a free one returns it.
                if (isLineBlocked(posX, posY, nodeX[bestNode][bestPoint],
                        nodeY[bestNode][bestPoint], ignoreObjectIdx)) {
                    rejectedPoints[j * 2] = bestNode;
                    rejectedPoints[j * 2 + 1] = bestPoint;
                } else {
                    return new short[]{bestNode, bestPoint};
                }
            } else {
                return new short[]{-1, -1};
            }
        }
        return new short[]{-1, -1};
    }

    private static int distanceToNode(short startX, short startY, short nodeIndex, short endPointIndex) {
        return squaredDistance(nodeX[nodeIndex][endPointIndex], nodeY[nodeIndex][endPointIndex], startX, startY);
    }

    /**
     * Squared distance avoids a square root; the result is only ever compared.
     */
    private static int squaredDistance(short ax, short ay, short bx, short by) {
        return (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
    }

    // Returns false only when the line reaches the end point without a mask
    // hit and without crossing an object.
    private static boolean isLineBlocked(short startX, short startY, short endX, short endY, short ignoreObjectIdx) {
        // Stop type 0 ends the trace at the first mask pixel of any type, so stopping short of the
        // end means a wall lies between.
        int[] traced = traceLine(startX, startY, endX, endY, (byte) 0);
        if (traced[0] != endX || traced[1] != endY) {
            return true;
        } else {
            // Mode 1 checks only in-view blocking actors; the ignored index keeps the moving actor's
            // own box out of the test.
            int hitObject = findHitObject(startX, startY, endX, endY, (byte) 1, ignoreObjectIdx);
            return traced[0] != endX || traced[1] != endY || hitObject != -1;
        }
    }

    /**
     * Fills pathStack with graph points to visit between start and end and returns false when no
     * route is found. A true result with pathLength 0 means the end can be reached directly.
     */
    public static boolean findRoute(short startX, short startY, short endX, short endY) {
        // The actor standing at the start is left out of the box tests so it does not block its
        // own route.
        short ignoreObjectIdx = (short) findObjectAt(startX, startY, -1, (byte) 0);
        pathLength = 0;
        // The direct line is free, so no waypoints are needed.
        if (!isLineBlocked(startX, startY, endX, endY, ignoreObjectIdx)) {
            return true;
        }
        short[] startNode = findNearestNode(startX, startY, ignoreObjectIdx);
        short[] endNode = findNearestNode(endX, endY, ignoreObjectIdx);
        short startNodeIdx = startNode[0];
        short endNodeIdx = endNode[0];
        // Both ends must lie inside some node and see one of its points.
        if (startNodeIdx != -1 && endNodeIdx != -1) {
            short startPointIdx = startNode[1];
            short endPointIdx = endNode[1];
            short currentNode = startNodeIdx;
            short currentPoint = startPointIdx;
            // Follows nextStep node by node. Inside each node, checkPathNodes walks the points
            // toward the exit point given by pathLinks and pushes them onto pathStack.
            while (currentNode != endNodeIdx) {
                short nextNode = (short) nextStep[currentNode * pathSize + endNodeIdx];
                // There is no next node toward the goal, so the graph offers no connection.
                if (nextNode == -1) {
                    return false;
                }
                short exitPoint = (short) pathLinks[(pathSize * currentNode + nextNode) * 2];
                short entryPoint = (short) pathLinks[(pathSize * currentNode + nextNode) * 2 + 1];
                // True means a pushed point already sees the end, so the route is complete here.
                if (checkPathNodes(currentNode, currentPoint, exitPoint, startX, startY, endX, endY, ignoreObjectIdx)) {
                    return true;
                }
                currentNode = nextNode;
                // The walk continues from the point where the link enters the next node.
                currentPoint = entryPoint;
            }
            // In the goal node the walk targets the point chosen near the end, and the route is
            // kept whatever this call returns.
            checkPathNodes(currentNode, currentPoint, endPointIdx, startX, startY, endX, endY, ignoreObjectIdx);
            return true;
        }
        return false;
    }

    /**
     * Walks the point chain inside one node from startPoint toward targetPoint through
     * edgeTable, appending points to pathStack. It returns true at the first point with a clear
     * line to the end and false when the chain runs out.
     */
    private static boolean checkPathNodes(short node,
                                          short startPoint,
                                          short targetPoint,
                                          short startX,
                                          short startY,
                                          short endX,
                                          short endY,
                                          short ignoreObjectIdx) {
        for (short point = startPoint;
             point != -1;
             point = edgeTable[node][point * nodePointCount[node] + targetPoint]) {
            boolean pushed = false;
            // A point visible from the start makes all earlier waypoints unnecessary, so the stack
            // restarts with it. For points A, B, C where only C is seen from the start, A and B
            // are pushed and then dropped, and C becomes the first entry.
            if (!isLineBlocked(startX, startY, nodeX[node][point], nodeY[node][point], ignoreObjectIdx)) {
                pathLength = 0;
                pushPathNode(node, point);
                pushed = true;
            }
            // Seeing the end finishes the route. The pushed flag keeps the point from being stored
            // twice.
            if (!isLineBlocked(nodeX[node][point], nodeY[node][point], endX, endY, ignoreObjectIdx)) {
                if (!pushed) {
                    pushPathNode(node, point);
                }
                return true;
            } else {
                if (!pushed) {
                    pushPathNode(node, point);
                }
            }
        }
        return false;
    }

    /**
     * pathStack has room for 70 pairs, the same as the 70-entry path arrays filled in assignRoute.
     */
    private static void pushPathNode(short node, short point) {
        pathStack[pathLength * 2] = node;
        pathStack[pathLength * 2 + 1] = point;
        ++pathLength;
    }

    public static boolean assignRoute(GameObject object, short startX, short startY, short endX, short endY) {
        int i;
        // The path arrays are allocated once per object and reused by later routes.
        if (object.pathX == null) {
            object.pathX = new short[70];
            object.pathY = new short[70];
        }
        // On failure the object's previous path length and points stay as they were.
        if (!findRoute(startX, startY, endX, endY)) {
            return false;
        } else {
            // The length counts the waypoints plus the end point: two waypoints give 3, and a
            // direct route gives 1.
            object.pathLength = (short) (pathLength + 1);
            for (i = 0; i < pathLength; ++i) {
                object.pathX[i] = nodeX[pathStack[i * 2]][pathStack[i * 2 + 1]];
                object.pathY[i] = nodeY[pathStack[i * 2]][pathStack[i * 2 + 1]];
            }
            object.pathX[pathLength] = endX;
            object.pathY[pathLength] = endY;
            return true;
        }
    }

    // The mask file holds a count of 11-row shapes, two bytes per row; the
    // color file maps each tile to its mask info.
    public static void loadMask() {
        // Masks exist only for odd stages; for even stages maskBits and maskColors keep their
        // previous values.
        if ((GameState.stageIndex & 1) != 0) {
            byte[] maskData;
            if (GameState.stageIndex < 6) {
                maskData = GameState.loadResource("/l0mask.bin");
            } else {
                maskData = GameState.loadResource("/l1mask.bin");
            }
            int pos = 0;
            // The first byte is the shape count, and each shape is 11 rows of 2 bytes, so 3 shapes
            // read 66 bytes after it.
            LevelMap.maskBits
                    = new byte[maskData[pos++] * 11][2];
            for (int row = 0; row < LevelMap.maskBits.length; ++row) {
                for (int col = 0; col < LevelMap.maskBits[row].length; ++col) {
                    LevelMap.maskBits[row][col] = maskData[pos++];
                }
            }
            // The color table is chosen by the same stage split as the mask file.
            if (GameState.stageIndex < 6) {
                LevelMap.maskColors = GameState.loadResource("/l0col.bin");
            } else {
                LevelMap.maskColors = GameState.loadResource("/l1col.bin");
            }
        }
    }

    public final boolean loadLevel() {
        // The cursor restarts at the start of the file, and buildTileImages later continues from
        // where this method leaves it.
        readPos = 0;
        levelData = GameState.loadResource("/l" + (GameState.stageIndex >> 1) + ".bin");
        // object layer header
        readUnsignedByte(levelData);
        // Header bytes 0, 3 and 4 are read and skipped; bytes 1 and 2 give the object layer size.
        mapWidth = readUnsignedByte(levelData);
        mapHeight = readUnsignedByte(levelData);
        readUnsignedByte(levelData);
        readUnsignedByte(levelData);

        // rawTiles must exist before loadObjectLayer fills it.
        LevelMap.rawTiles = new short[LevelMap.mapWidth * LevelMap.mapHeight];
        loadObjectLayer(levelData);

        // tile layer header
        LevelMap.mapWidth = readUnsignedByte(levelData);
        LevelMap.mapHeight = readUnsignedByte(levelData);
        readUnsignedByte(levelData);
        readUnsignedByte(levelData);
        // The tile layer cells are read later by buildTileImages, not here; this only allocates
        // room for them.
        LevelMap.tileIndices = new short[LevelMap.mapWidth * LevelMap.mapHeight];
        resIndex = 3;
        if (GameState.stageIndex >= 6) {
            resIndex = 29;
        }
        // The cache and the tileset are set up only while the tileset slot is empty, so a reload
        // with the tileset still present keeps the existing cache.
        if (GameState.images[resIndex] == null) {
            cacheImage = Image.createImage(220, 187);
            cacheGraphics = cacheImage.getGraphics();
            GameState.loadImage(resIndex);
        }
        int tilesPerRow = GameState.imageWidths[resIndex] / 11;
        int rowsOfTiles = GameState.imageHeights[resIndex] / 11;
        int tileCount = tilesPerRow * rowsOfTiles;
        // -1 marks a tileset index that has no cut image yet; there is one entry per tileset tile.
        tileImageIndex = new short[tileCount];
        for (int i = 0; i < tileCount; i++) {
            tileImageIndex[i] = -1;
        }
        tileImages = new Image[tileCount];
        // A 40x30 map gives 440x330 pixels and maxScroll values of 232 and 155.
        LevelMap.pixelWidth = LevelMap.mapWidth * 11;
        LevelMap.pixelHeight = LevelMap.mapHeight * 11;
        LevelMap.maxScrollX = LevelMap.pixelWidth - 208;
        LevelMap.maxScrollY = LevelMap.pixelHeight - 175;
        return true;
    }

    public static void releaseObjects() {
        if (LevelMap.objects != null) {
            for (int i = 0; i < GameState.actorCount; ++i) {
                if (LevelMap.objects[i] != null) {
                    // dispose(true) runs each actor's own cleanup before the reference is dropped;
                    // hotspots are only dropped.
                    LevelMap.objects[i].dispose(true);
                    LevelMap.objects[i] = null;
                }
            }
        }
        LevelMap.objects = null;
        for (int i = 0; i < hotspotCount; ++i) {
            if (hotspots[i] != null) {
                hotspots[i] = null;
            }
        }
        hotspotCount = 0;
    }

    private static void drawTile(final Graphics g,
                                 int tileIdx,
                                 int posX,
                                 int posY) {
        // Maps the tileset index to its cut image, so the cell's tile must have been given an
        // image in buildTileImages.
        g.drawImage(tileImages[tileImageIndex[tileIdx]], posX, posY, Graphics.TOP | Graphics.LEFT);
    }

    // Scrolls the tile cache to targetX/targetY, redrawing only the newly
    // exposed columns and rows; a jump of a whole view redraws everything.
    public static void updateScroll() {
        if (!initialized) {
            // On the first call the fine offset is the target's position inside its 11-pixel cell.
            offsetX = targetX % 11;
            offsetY = targetY % 11;
        }

        boolean reinit = !initialized;

        if (!reinit) {
            // Shifts plus an add give 11*viewCol, the pixel x of the cached view's left edge; the
            // difference tells how far the camera moved past it.
            final int targetMinusViewX
                    = targetX - ((viewCol << 3) + (viewCol << 1) + viewCol);
            // offsetX follows the camera by the same delta; the cell changes below add or subtract
            // 11.
            offsetX -= prevTargetX - targetX;

            if (targetMinusViewX < 0) {
                // Moving left by d pixels past the edge needs ceil(d/11) new columns: with viewCol
                // 5 and targetX 40, d is 15 and 2 columns are added, leaving the view at pixel 33.
                int colsShiftedLeft = ((-targetMinusViewX) + 10) / 11;
                // A shift of 20 or more columns leaves nothing in the cache to reuse, so the whole
                // cache is rebuilt below.
                if (colsShiftedLeft >= 20) {
                    reinit = true;
                } else {
                    viewCol -= colsShiftedLeft;
                    wrapX -= colsShiftedLeft;
                    // tileScrollX moves by one cell and offsetX by 11 to match; tileScrollX never
                    // goes below 0.
                    if (tileScrollX > 0) {
                        tileScrollX--;
                        offsetX += 11;
                    }
                    // A single add of 20 is enough because the shift is below 20.
                    if (wrapX < 0) {
                        wrapX += 20;
                    }

                    int rowsPastMap = 0;
                    // When the view reaches past the bottom of the map, one row fewer is drawn.
                    if (viewRow + 17 > mapHeight) {
                        rowsPastMap = 1;
                    }
                    drawViewRegion(viewCol, viewRow, colsShiftedLeft, 17 - rowsPastMap);
                }
            } else if (targetMinusViewX > 11) {
                // With viewCol 5 and targetX 85 the difference is 30, and (30-1)/11 gives 2
                // columns, leaving the view at pixel 77, 8 pixels left of the target.
                int colsShiftedRight = (targetMinusViewX - 1) / 11;
                if (colsShiftedRight >= 20) {
                    reinit = true;
                } else {
                    viewCol += colsShiftedRight;
                    wrapX += colsShiftedRight;
                    if (tileScrollX < mapWidth - 1) {
                        tileScrollX++;
                        offsetX -= 11;
                    }
                    if (wrapX >= 20) {
                        wrapX -= 20;
                    }

                    int rowsPastMap = 0, colsPastMap = 0;
                    if (viewRow + 17 > mapHeight) {
                        rowsPastMap = 1;
                    }
                    if (viewCol + 20 > mapWidth) {
                        colsPastMap = 1;
                    }
                    // The new columns are the rightmost ones of the shifted view, one fewer when
                    // the view reaches past the right edge of the map.
                    drawViewRegion(viewCol + 20 - colsShiftedRight, viewRow, colsShiftedRight - colsPastMap, 17 - rowsPastMap);
                }
            }
        }

        if (!reinit) {
            // Rows are handled the same way, with 17 rows in the cache and a threshold of 12
            // pixels for moving down.
            int targetMinusViewY
                    = targetY - ((viewRow << 3) + (viewRow << 1) + viewRow);
            offsetY -= prevTargetY - targetY;
            if (targetMinusViewY < 0) {
                int rowsShifted = ((-targetMinusViewY) + 10) / 11;
                if (rowsShifted >= 17) {
                    reinit = true;
                } else {
                    viewRow -= rowsShifted;
                    wrapY -= rowsShifted;
                    if (tileScrollY > 0) {
                        tileScrollY--;
                        offsetY += 11;
                    }
                    if (wrapY < 0) {
                        wrapY += 17;
                    }
                    drawViewRegion(viewCol, viewRow, 20, rowsShifted);
                }
            } else if (targetMinusViewY > 12) {
                // With viewRow 0 and targetY 30, (30-1)/11 gives 2 new rows.
                int rowsShifted = (targetMinusViewY - 1) / 11;
                if (rowsShifted >= 17) {
                    reinit = true;
                } else {
                    viewRow += rowsShifted;
                    wrapY += rowsShifted;
                    if (tileScrollY < mapHeight - 1) {
                        tileScrollY++;
                        offsetY -= 11;
                    }
                    if (wrapY >= 17) {
                        wrapY -= 17;
                    }

                    int rowsPastMap = 0, colsPastMap = 0;
                    if (viewRow + 17 > mapHeight) {
                        rowsPastMap = 1;
                    }
                    if (viewCol + 20 > mapWidth) {
                        colsPastMap = 1;
                    }
                    // The new rows are the bottom rows of the view; they are drawn into the
                    // wrapped cache slots that held the rows scrolled away.
                    drawViewRegion(viewCol, viewRow + 17 - rowsShifted, 20 - colsPastMap, rowsShifted - rowsPastMap);
                }
            }
        }

        // Saved for the delta in the next call.
        prevTargetX = targetX;
        prevTargetY = targetY;

        if (reinit) {
            // A full rebuild starts the view at the target's cell, clamped so 20 columns and 17
            // rows fit in the map, and the excess becomes the wrap. With mapWidth 30 and targetX
            // 300, viewCol 27 is clamped to 10 and wrapX becomes 17.
            viewCol = targetX / 11;
            viewRow = targetY / 11;
            tileScrollX = viewCol;
            tileScrollY = viewRow;
            wrapX = 0;
            wrapY = 0;
            if (viewCol > LevelMap.mapWidth - 20) {
                wrapX = viewCol - (LevelMap.mapWidth - 20);
                viewCol = LevelMap.mapWidth - 20;
            }
            if (viewRow > LevelMap.mapHeight - 17) {
                wrapY = viewRow - (LevelMap.mapHeight - 17);
                viewRow = LevelMap.mapHeight - 17;
            }
            drawViewRegion(viewCol, viewRow, 20, 17);
        }
        initialized = true;

        lastX = targetX;
        lastY = targetY;
    }

    // Draws the given cells, clipped to the cached view, into their wrapped
    // place in the cache image.
    private static void drawViewRegion(final int startCol,
                                       final int startRow,
                                       final int colCount,
                                       final int rowCount) {
        int endCol = startCol + colCount;
        int endRow = startRow + rowCount;
        // Cells outside the 20x17 cached view are clipped off, so callers can pass regions that
        // run past it.
        int clipStartCol = startCol < viewCol ? viewCol : startCol;
        int clipEndCol = endCol > viewCol + 20 ? viewCol + 20 : endCol;
        int clipStartRow = startRow < viewRow ? viewRow : startRow;
        int clipEndRow = endRow > viewRow + 17 ? viewRow + 17 : endRow;
        if (clipStartCol < clipEndCol && clipStartRow < clipEndRow) {
            // The clip is reset so an earlier clip on the cache graphics cannot hide the new
            // tiles.
            setCacheClip(0, 0, 220, 187);
            int rowStart = clipStartRow * mapWidth;
            // A map cell's cache slot is its offset from viewCol plus wrapX, modulo 20: with
            // viewCol 10 and wrapX 3, cell 15 lands in slot 8, at pixel 88.
            int wrappedCol = (clipStartCol + (wrapX - viewCol)) % 20;
            int cacheX = (wrappedCol << 3) + (wrappedCol << 1) + wrappedCol;
            int wrappedRow = (clipStartRow + (wrapY - viewRow)) % 17;
            int cacheY = (wrappedRow << 3) + (wrappedRow << 1) + wrappedRow;
            // The single-column and single-row cases are loops over one axis; the general case
            // below covers any rectangle.
            if (colCount == 1) {
                int drawY = cacheY;
                for (int j = clipStartRow; j < clipEndRow; j++) {
                    // Passing the bottom of the cache wraps the drawing position to the top, in
                    // the same order as the slots.
                    if (drawY >= 187)
                        drawY -= 187;

                    drawTile(cacheGraphics, tileIndices[clipStartCol + rowStart], cacheX, drawY);
                    rowStart += mapWidth;
                    drawY += 11;
                }
            } else if (rowCount == 1) {
                int drawX = cacheX;
                for (int k = clipStartCol; k < clipEndCol; k++) {
                    if (drawX >= 220)
                        drawX -= 220;

                    drawTile(cacheGraphics, tileIndices[k + rowStart], drawX, cacheY);
                    drawX += 11;
                }
            } else {
                // The general case goes column by column, each column down its rows.
                int drawX = cacheX;
                for (int i = clipStartCol; i < clipEndCol; i++) {
                    if (drawX >= 220)
                        drawX -= 220;

                    int cellIndex = rowStart;
                    int drawY = cacheY;
                    for (int l = clipStartRow; l < clipEndRow; l++) {
                        if (drawY >= 187)
                            drawY -= 187;

                        drawTile(cacheGraphics, tileIndices[i + cellIndex], drawX, drawY);
                        cellIndex += mapWidth;
                        drawY += 11;
                    }
                    drawX += 11;
                }
            }
        }
    }

    private static void setCacheClip(int x, int y, int width, int height) {
        cacheGraphics.setClip(x, y, width, height);
    }

    private static void setViewClip(int x, int y, int width, int height, Graphics graphics) {
        if (clipToView) {
            graphics.setClip(0, 0, 208, 208);
            graphics.clipRect(x, y, width, height);
            return;
        }
        graphics.setClip(x, y, width, height);
    }

    // Draws the wrapped tile cache in up to four parts, or the object layer
    // when drawTiles is false.
    public static void drawLayer(Graphics graphics, boolean drawTiles) {
        if (drawTiles) {
            // Pixel position of the wrap seam in the cache, 11 pixels per wrapped cell.
            int wrapPixelX = (wrapX << 3) + (wrapX << 1) + wrapX;
            int wrapPixelY = (wrapY << 3) + (wrapY << 1) + wrapY;
            // The cache x shown at the view's left edge is 11*(wrapX-viewCol)+lastX, brought back
            // into the 220-wide cache once.
            int srcX = (wrapX - viewCol << 3) + (wrapX - viewCol << 1) + (wrapX - viewCol) + lastX;
            int srcY = (wrapY - viewRow << 3) + (wrapY - viewRow << 1) + (wrapY - viewRow) + lastY;
            if (srcX > 220) {
                srcX -= 220;
            }
            if (srcY > 187) {
                srcY -= 187;
            }
            // With the source at or past the seam, the 208-pixel view runs across the cache's
            // right edge, so it is drawn as a left part from srcX and a right part from cache x 0.
            boolean splitX = srcX >= wrapPixelX && srcX > 12;
            boolean splitY = srcY >= wrapPixelY && srcY > 12;
            if (!splitX) {
                if (!splitY) {
                    drawCachePart(0, 0, 208, 175, -srcX, -srcY, graphics);
                } else {
                    // topHeight rows come from the bottom of the cache and the remaining
                    // 175-topHeight rows from its top.
                    int topHeight = 187 - srcY;
                    drawCachePart(0, 0, 208, topHeight, -srcX, -srcY, graphics);
                    drawCachePart(0, topHeight, 208, 175 - topHeight, -srcX, topHeight, graphics);
                }
            } else if (!splitY) {
                // With srcX 150, leftWidth is 70: screen x 0-69 shows cache x 150-219, and screen
                // x 70-207 shows cache x 0-137.
                int leftWidth = 220 - srcX;
                drawCachePart(0, 0, leftWidth, 175, -srcX, -srcY, graphics);
                drawCachePart(leftWidth, 0, 208 - leftWidth, 175, leftWidth, -srcY, graphics);
            } else {
                int leftWidth = 220 - srcX;
                int topHeight = 187 - srcY;
                drawCachePart(0, 0, leftWidth, topHeight, -srcX, -srcY, graphics);
                drawCachePart(leftWidth, 0, 208 - leftWidth, topHeight, leftWidth, -srcY, graphics);
                drawCachePart(0, topHeight, leftWidth, 175 - topHeight, -srcX, topHeight, graphics);
                drawCachePart(leftWidth, topHeight, 208 - leftWidth, 175 - topHeight, leftWidth, topHeight, graphics);
            }
            // Leaves the graphics clipped to the view area for the drawing that follows.
            setViewClip(0, 0, 208, 175, graphics);
            return;
        }
        for (int i = 0; i < LevelMap.objectCount; i++) {
            // Objects are placed from tileScrollX/Y and offsetX/Y rather than lastX, so they
            // scroll by the same state that tracks the cache cells.
            int screenX = LevelMap.objectX[i] - LevelMap.colOffsets[LevelMap.tileScrollX] - offsetX;
            int screenY = LevelMap.objectY[i] - LevelMap.rowOffsets[LevelMap.tileScrollY] - offsetY;
            // Only objects at least partly inside the 208x175 view are drawn.
            if (screenX > -11 && screenY > -11 && screenX < 208 && screenY < 175) {
                // The clip covers the object's cell, cut at the bottom of the view, so drawing the
                // whole sheet shifted by the sprite offsets shows only its tile.
                graphics.setClip(screenX, screenY, 11, Math.min(11, 175 - screenY));
                graphics.drawImage(GameState.images[spriteIndex],
                        screenX - LevelMap.spriteOffsetX[i],
                        screenY - LevelMap.spriteOffsetY[i],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, 208, 175);
    }

    /**
     * Drawing the full cache image at (imageX, imageY) under this clip shows only the part inside
     * the clip.
     */
    private static void drawCachePart(int x, int y, int width, int height, int imageX, int imageY, Graphics graphics) {
        setViewClip(x, y, width, height, graphics);
        graphics.drawImage(cacheImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Empty cells read 0, which is shape 0 and counts as free in maskAt. Coordinates must lie
     * inside the map.
     */
    private static byte maskInfoAt(int x, int y) {
        int col = x / 11;
        int row = y / 11;
        int index = mapWidth * row + col;
        short tile = tileIndices[index];
        if (tile == 255) {
            return 0;
        }
        return maskColors[tile];
    }

    /**
     * The shift is masked to three bits, so a negative info byte still gives 0..7; info 0x45 has
     * type 2 and shape 5.
     */
    private static byte maskType(byte info) {
        return (byte) (7 & info >> 5);
    }

    private static byte maskShape(byte info) {
        return (byte) (info & 0x1f);
    }

    // Shape 0 is free, 1 fully solid, higher shapes use a bit row of maskBits.
    public static int maskAt(int x, int y) {
        byte info = maskInfoAt(x, y);
        int cellX = x % 11;
        int cellY = y % 11;
        int shape = maskShape(info);
        // Shape 0 needs no bit lookup and returns 0, and shape 1 returns 1.
        if (shape < 2) {
            if (shape == 0) {
                return 0;
            }
            return 1;
        }
        shape -= 2;
        // Shapes from 2 upward index maskBits, 11 rows per shape.
        byte[] row = maskBits[shape * 11 + cellY];
        // Reads bit 7-(cellX&7) of byte cellX>>3: cellX 9 reads byte 1, bit 6.
        return 1 & row[cellX >> 3] >> 7 - (cellX & 7);
    }

    private static int findObjectAt(int x, int y, int ignoreIndex, byte mode) {
        for (int i = 0; i < GameState.actorCount; i++) {
            // Mode 0 accepts any actor. Mode 1 accepts in-view actors that are not of types 0, 2 or
            // 4 and are not type 5 kind 2. Mode 2 accepts only types 1 and 3.
            if (i != ignoreIndex && objects[i] != null && (mode == 0 || mode == 1 && objects[i].type != 2 && objects[i].type != 0
                    && objects[i].type != 4 && (objects[i].type != 5 || objects[i].kind != 2)
                    || mode == 2 && (objects[i].type == 3 || objects[i].type == 1)) && (mode != 1 || objects[i].inRange)) {
                SpriteAnimation sprite = objects[i].anim;
                short frame = SpriteAnimation.sequenceFrames[sprite.bank][sprite.sequence][sprite.frameIndex];
                // Boxes take each coordinate minus the frame's offset read as unsigned; edges are
                // inclusive, and the first match in array order wins.
                int left = sprite.x - (SpriteAnimation.offsetX[sprite.bank][frame] & 0xff);
                int top = sprite.y - (SpriteAnimation.offsetY[sprite.bank][frame] & 0xff);
                if (x >= left && x <= left + SpriteAnimation.frameWidths[sprite.bank][frame]
                        && y >= top && y <= top + SpriteAnimation.frameHeights[sprite.bank][frame]) {
                    return i;
                }
            }
        }
        return -1;
    }

    // Side of point (px, py) relative to the direction from (ax, ay) to (bx, by);
    // for collinear points 1 or 0 tells whether it lies beyond or on the segment.
    private static int orientation(int ax, int ay, int bx, int by, int px, int py) {
        int dx1 = bx - ax;
        int dy1 = by - ay;
        int dx2 = px - ax;
        int dy2 = py - ay;
        // Sign of the cross product of (b-a) and (p-a).
        if (dx1 * dy2 > dy1 * dx2) {
            return 1;
        }
        if (dx1 * dy2 < dy1 * dx2) {
            return -1;
        }
        // With a=(0,0) and b=(10,0), p=(20,0) gives 1, p=(5,0) gives 0 and p=(-5,0) gives -1.
        if (dx1 * dx2 >= 0 && dy1 * dy2 >= 0) {
            if (dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2) {
                return 1;
            }
            return 0;
        }
        return -1;
    }

    private static int[] intersectHorizontal(int x1, int x2, int y, int ax, int ay, int bx, int by) {
        // The segments meet when neither one has both endpoints strictly on the same side of the
        // other, which makes both orientation products at most 0.
        if (orientation(x1, y, x2, y, ax, ay) * orientation(x1, y, x2, y, bx, by) <= 0
                && orientation(ax, ay, bx, by, x1, y) * orientation(ax, ay, bx, by, x2, y) <= 0) {
            int dx = x1 - x2;
            int lineConst = y * -1 * dx;
            int segmentDy = by - ay;
            int segmentDx = ax - bx;
            int segmentConst = bx * ay - ax * by;
            int determinant = -segmentDy * dx;
            // A horizontal segment is parallel to the edge and reports no hit.
            if (determinant == 0) {
                return new int[]{-1, -1};
            }
            // Edge from (0,5) to (10,5) and segment from (2,0) to (8,10): the determinant is 100
            // and hitX is (200+300)/100 = 5.
            int hitX = (dx * segmentConst - segmentDx * lineConst) / determinant;
            return new int[]{hitX, y};
        }
        return new int[]{-1, -1};
    }

    private static int[] intersectVertical(int x, int y1, int y2, int ax, int ay, int bx, int by) {
        if (orientation(x, y1, x, y2, ax, ay) * orientation(x, y1, x, y2, bx, by) <= 0
                && orientation(ax, ay, bx, by, x, y1) * orientation(ax, ay, bx, by, x, y2) <= 0) {
            int dy = y2 - y1;
            int divisor = dy * (ax - bx);
            // A vertical segment is parallel to the edge and reports no hit.
            if (divisor == 0) {
                return new int[]{-1, -1};
            }
            // Edge x=5 from y 0 to 10 and segment from (0,2) to (10,8): the divisor is -100 and
            // hitY is (-300-200)/-100 = 5.
            int hitY = ((by - ay) * (x * -1 * dy) - dy * (bx * ay - ax * by)) / divisor;
            return new int[]{x, hitY};
        }
        return new int[]{-1, -1};
    }

    // Hit of the segment on the rectangle edge nearest to its start in x.
    private static int[] intersectRect(int left, int top, int right, int bottom, int startX, int startY, int endX, int endY) {
        // The edges are tested top, right, bottom and left, and a later hit replaces the kept one
        // by the same startX rule as in findHitObject.
        int bestDistance = 0;
        int hitX = -1;
        int hitY = -1;
        int[] topHit;
        // bestDistance 0 lets the first edge hit be taken.
        if ((topHit = intersectHorizontal(left, right, top, startX, startY, endX, endY))[0] != -1) {
            hitX = topHit[0];
            hitY = topHit[1];
            bestDistance = startX - topHit[0];
        }
        int[] rightHit;
        if ((rightHit = intersectVertical(right, top, bottom, startX, startY, endX, endY))[0] != -1
                && (bestDistance < 0 && startX - rightHit[0] > bestDistance || bestDistance > 0 && startX - rightHit[0] < bestDistance || bestDistance == 0)) {
            hitX = rightHit[0];
            hitY = rightHit[1];
            bestDistance = startX - rightHit[0];
        }
        int[] bottomHit;
        if ((bottomHit = intersectHorizontal(right, left, bottom, startX, startY, endX, endY))[0] != -1
                && (bestDistance < 0 && startX - bottomHit[0] > bestDistance || bestDistance > 0 && startX - bottomHit[0] < bestDistance || bestDistance == 0)) {
            hitX = bottomHit[0];
            hitY = bottomHit[1];
            bestDistance = startX - bottomHit[0];
        }
        int[] leftHit;
        if ((leftHit = intersectVertical(left, bottom, top, startX, startY, endX, endY))[0] != -1
                && (bestDistance < 0 && startX - leftHit[0] > bestDistance || bestDistance > 0 && startX - leftHit[0] < bestDistance || bestDistance == 0)) {
            hitX = leftHit[0];
            hitY = leftHit[1];
        }
        return new int[]{hitX, hitY};
    }

    public static int findHitObject(int startX, int startY, int endX, int endY, byte mode, short ignoreIndex) {
        // When no actor to skip is given, the actor at the start point is skipped, so a line
        // traced from inside an actor ignores that actor.
        if (ignoreIndex == -1) {
            ignoreIndex = (short) findObjectAt(startX, startY, -1, (byte) 0);
        }
        int bestDistance = 0;
        int hitIndex = -1;
        for (int i = 0; i < GameState.actorCount; i++) {
            // The same filter as in findObjectAt, except that mode 1 also skips type 3 kind 7.
            if (i != ignoreIndex && objects[i] != null && (mode == 0 || mode == 1 && objects[i].type != 2 && objects[i].type != 0
                    && objects[i].type != 4 && (objects[i].type != 5 || objects[i].kind != 2)
                    && (objects[i].type != 3 || objects[i].kind != 7) || mode == 2 && (objects[i].type == 3 || objects[i].type == 1))
                    && (mode != 1 || objects[i].inRange)) {
                SpriteAnimation sprite = objects[i].anim;
                short frame = SpriteAnimation.sequenceFrames[sprite.bank][sprite.sequence][sprite.frameIndex];
                int left = sprite.x - (SpriteAnimation.offsetX[sprite.bank][frame] & 0xff);
                int top = sprite.y - (SpriteAnimation.offsetY[sprite.bank][frame] & 0xff);
                int[] hit;
                // A hit replaces the kept one when startX minus its x lies above a negative kept
                // value, below a positive one, or when the kept value is 0. With startX 50, a hit
                // at 80 keeps -30, and a later hit at 60 gives -10 and replaces it.
                if ((hit = intersectRect(left, top, left + SpriteAnimation.frameWidths[sprite.bank][frame],
                        top + SpriteAnimation.frameHeights[sprite.bank][frame], startX, startY, endX, endY))[0] != -1
                        && (bestDistance < 0 && startX - hit[0] > bestDistance || bestDistance > 0 && startX - hit[0] < bestDistance || bestDistance == 0)) {
                    hitIndex = i;
                    bestDistance = startX - hit[0];
                }
            }
        }
        return hitIndex;
    }

    // Walks the line pixel by pixel and stops at the first mask hit of the
    // wanted type: 0 stops at any hit, 5 at type 1 or 2; -1 does not trace.
    public static int[] traceLine(int x, int y, int endX, int endY, byte stopType) {
        if (stopType == -1) {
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
        // The doubled deltas keep the Bresenham error term in integers.
        int dx2 = dx << 1;
        int dy2 = dy << 1;
        // The longer axis steps every pixel and the shorter axis steps when the error reaches 0.
        // From (0,0) to (10,4) the error starts at -2, so y first steps at the second pixel.
        if (dx2 > dy2) {
            int error = dy2 - (dx2 >> 1);
            while (x != endX) {
                if (error >= 0) {
                    y += stepY;
                    error -= dx2;
                }
                x += stepX;
                error += dy2;
                // Each pixel is tested after the step, so the start pixel is never tested and the
                // end pixel is.
                if (stopType != -1 && maskAt(x, y) != 0) {
                    if (stopType == 0) {
                        return new int[]{x, y};
                    }
                    byte type = maskType(maskInfoAt(x, y));
                    // Other stop types end only on their exact mask type, and pixels of other
                    // types are passed through.
                    if (stopType == 5) {
                        if (type != 1 && type != 2) {
                            continue;
                        }
                        return new int[]{x, y};
                    }
                    if (type == stopType) {
                        return new int[]{x, y};
                    }
                }
            }
        } else {
            int error = dx2 - (dy2 >> 1);
            while (y != endY) {
                if (error >= 0) {
                    x += stepX;
                    error -= dy2;
                }
                y += stepY;
                error += dx2;
                if (stopType != -1 && maskAt(x, y) != 0) {
                    if (stopType == 0) {
                        return new int[]{x, y};
                    }
                    byte type = maskType(maskInfoAt(x, y));
                    if (stopType == 5) {
                        if (type != 1 && type != 2) {
                            continue;
                        }
                        return new int[]{x, y};
                    }
                    if (type == stopType) {
                        return new int[]{x, y};
                    }
                }
            }
        }
        // No stop: the end point is returned, which callers compare against to detect a free line.
        return new int[]{endX, endY};
    }
}
