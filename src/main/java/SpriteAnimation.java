/*
 * Parses per-bank animation tables from GameState.resourceData into static arrays shared by every
 * instance, and steps and draws one animated sprite per instance. A bank holds tiles (source
 * rectangles in the image), sprites built from tiles placed at offsets, and sequences of sprites
 * with per-frame durations. loadBank must have parsed a bank before advance, draw or
 * isSequenceEnded touch it. unloadBank drops the bank, so the next loadBank parses it again.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimation {
	public byte mode = 1;
	public boolean looping = false;
	public boolean frozen = false;

	public int sequence;
	public int imageIndex;
	public int x;
	public int y;
	public short frameTick;
	public int frameIndex;
	public boolean hidden;
	public byte layer;
	public int bank;
	public static short[][] tileSrcX;
	public static short[][] tileSrcY;
	public static byte[][] widths;
	public static byte[][] heights;
	public static short[][][] sequenceFrames;
	public static byte[][][] frameDurations;
	public static short[][] frameWidths;
	public static short[][] frameHeights;
	public static byte[][] offsetY;
	public static byte[][] offsetX;
	public static short[][][] partSpriteIds;
	public static byte[][][] partDx;
	public static byte[][][] partDy;

	/**
	 * Sets mode to 0, overriding the field initializer's 1; frameIndex starts at 0 and bank stays
	 * 0 until loadBank.
	 */
	public SpriteAnimation(int sequence) {
		this.sequence = sequence;
		this.mode = 0;
		this.hidden = false;
		this.frameTick = 0;
	}

	public final void loadBank(int bankIndex) {
		this.bank = bankIndex;
		// The outer tables are sized by GameState.bankCount on the first call only and then filled
		// bank by bank.
		if (tileSrcX == null) {
			tileSrcX = new short[GameState.bankCount][];
			tileSrcY = new short[GameState.bankCount][];
			widths = new byte[GameState.bankCount][];
			heights = new byte[GameState.bankCount][];
			sequenceFrames = new short[GameState.bankCount][][];
			frameDurations = new byte[GameState.bankCount][][];
			frameWidths = new short[GameState.bankCount][];
			frameHeights = new short[GameState.bankCount][];
			offsetY = new byte[GameState.bankCount][];
			offsetX = new byte[GameState.bankCount][];
			partSpriteIds = new short[GameState.bankCount][][];
			partDx = new byte[GameState.bankCount][][];
			partDy = new byte[GameState.bankCount][][];
		}

		// A bank already parsed is kept as is, so repeated calls cost nothing.
		if (tileSrcX[bankIndex] != null) {
			return;
		}

		// Bank data starts after the offset table (4 bytes per bank) and a 2-byte header
		int pos;
		pos = GameState.levelTable[bankIndex];
		pos += GameState.bankCount * 4;
		pos += 2;

		short flags = GameState.readUnsignedByte(GameState.resourceData, pos++);
		// Bit 0 widens the tile source x and bit 1 the tile source y to two bytes, so a tile
		// record is 4 to 6 bytes.
		boolean wideSrcX = (flags & 1) != 0;
		boolean wideSrcY = (flags & 2) != 0;
		short tileCount = GameState.readUnsignedByte(GameState.resourceData, pos++);
		tileSrcX[bankIndex] = new short[tileCount];
		tileSrcY[bankIndex] = new short[tileCount];
		widths[bankIndex] = new byte[tileCount];
		heights[bankIndex] = new byte[tileCount];
		// Example: flags 1 gives a 5-byte record made of a two-byte x, a one-byte y, then width
		// and height.
		for (int i = 0; i < tileCount; i++) {
			if (wideSrcX) {
				tileSrcX[bankIndex][i] = GameState.readShort(GameState.resourceData, pos);
				pos += 2;
			} else {
				tileSrcX[bankIndex][i] = GameState.readUnsignedByte(GameState.resourceData, pos++);
			}
			if (wideSrcY) {
				tileSrcY[bankIndex][i] = GameState.readShort(GameState.resourceData, pos);
				pos += 2;
			} else {
				tileSrcY[bankIndex][i] = GameState.readUnsignedByte(GameState.resourceData, pos++);
			}
			widths[bankIndex][i] = GameState.resourceData[pos++];
			heights[bankIndex][i] = GameState.resourceData[pos++];
		}

		// Sprite record: unsigned width and height, x and y offsets, and a part count, followed by
		// 3 bytes per part giving a tile index and x and y shifts.
		short spriteCount = GameState.readUnsignedByte(GameState.resourceData, pos++);
		frameWidths[bankIndex] = new short[spriteCount];
		frameHeights[bankIndex] = new short[spriteCount];
		offsetY[bankIndex] = new byte[spriteCount];
		offsetX[bankIndex] = new byte[spriteCount];
		partSpriteIds[bankIndex] = new short[spriteCount][];
		partDx[bankIndex] = new byte[spriteCount][];
		partDy[bankIndex] = new byte[spriteCount][];
		for (int sprite = 0; sprite < spriteCount; sprite++) {
			frameWidths[bankIndex][sprite] = GameState.readUnsignedByte(GameState.resourceData, pos++);
			frameHeights[bankIndex][sprite] = GameState.readUnsignedByte(GameState.resourceData, pos++);
			offsetX[bankIndex][sprite] = GameState.resourceData[pos++];
			offsetY[bankIndex][sprite] = GameState.resourceData[pos++];
			short partCount = GameState.readUnsignedByte(GameState.resourceData, pos++);
			partSpriteIds[bankIndex][sprite] = new short[partCount];
			partDx[bankIndex][sprite] = new byte[partCount];
			partDy[bankIndex][sprite] = new byte[partCount];
			for (int part = 0; part < partCount; part++) {
				// Part ids index this bank's tile tables, as drawFrame uses them.
				partSpriteIds[bankIndex][sprite][part] = GameState.readUnsignedByte(GameState.resourceData, pos++);
				partDx[bankIndex][sprite][part] = GameState.resourceData[pos++];
				partDy[bankIndex][sprite][part] = GameState.resourceData[pos++];
			}
		}

		// Sequence record: a frame count, followed by a sprite index and a signed duration byte
		// for each frame.
		short frameSetCount = GameState.readUnsignedByte(GameState.resourceData, pos++);
		sequenceFrames[bankIndex] = new short[frameSetCount][];
		frameDurations[bankIndex] = new byte[frameSetCount][];
		for (int seq = 0; seq < frameSetCount; seq++) {
			short frameCount = GameState.readUnsignedByte(GameState.resourceData, pos++);
			sequenceFrames[bankIndex][seq] = new short[frameCount];
			frameDurations[bankIndex][seq] = new byte[frameCount];
			for (int frame = 0; frame < frameCount; frame++) {
				sequenceFrames[bankIndex][seq][frame] = GameState.readUnsignedByte(GameState.resourceData, pos++);
				frameDurations[bankIndex][seq][frame] = GameState.resourceData[pos++];
			}
		}

	}

	/**
	 * Needs the tables allocated by an earlier loadBank; instances still set to this bank must not
	 * advance or draw until it is reloaded.
	 */
	public static void unloadBank(int bankIndex) {
		tileSrcX[bankIndex] = null;
		tileSrcY[bankIndex] = null;
		widths[bankIndex] = null;
		heights[bankIndex] = null;
		sequenceFrames[bankIndex] = null;
		frameDurations[bankIndex] = null;
		frameWidths[bankIndex] = null;
		frameHeights[bankIndex] = null;
		offsetY[bankIndex] = null;
		offsetX[bankIndex] = null;
		partSpriteIds[bankIndex] = null;
		partDx[bankIndex] = null;
		partDy[bankIndex] = null;
	}

	public final void draw(Graphics graphics, int layerIndex) {
		if (this.hidden) {
			return;
		}

		// Each layer pass draws only the sprites assigned to that layer.
		if (this.layer != layerIndex) {
			return;
		}

		this.drawFrame(graphics);
	}

	private void drawFrame(Graphics graphics) {
		// The frame's entry is a sprite index within the bank, used for the offsets and the parts.
		short cell = sequenceFrames[this.bank][this.sequence][this.frameIndex];
		// Offsets are unsigned. Example: y 100, offsetY 20 and cameraY 30 give 50.
		int top = this.y - (offsetY[this.bank][cell] & 0xFF);
		int left = this.x - (offsetX[this.bank][cell] & 0xFF);
		left -= GameState.cameraX;
		top -= GameState.cameraY;
		// Parts are drawn last to first, so part 0 ends up on top; partDx shifts left and partDy
		// shifts top.
		for (int part = partSpriteIds[this.bank][cell].length - 1; part >= 0; --part) {
			short partSprite = partSpriteIds[this.bank][cell][part];
			// Shifts are unsigned as well: a partDx byte of -1 moves the part 255 pixels right.
			int partLeft = left + (partDx[this.bank][cell][part] & 0xFF);
			int partTop = top + (partDy[this.bank][cell][part] & 0xFF);
			// Tile width and height are masked too, so a stored byte of -56 means 200 pixels.
			GameState.drawImageRegion(graphics, (byte) this.imageIndex, tileSrcX[this.bank][partSprite], tileSrcY[this.bank][partSprite], widths[this.bank][partSprite] & 0xFF, heights[this.bank][partSprite] & 0xFF, partLeft, partTop, 0, this.bank == 20);
		}
	}

	public final void advance() {
		if (this.hidden) {
			return;
		}

		// Example: duration 3 takes three calls per frame, with the tick going from 0 to 1 to 2,
		// and the third call moves to the next frame with tick 0; durations of 0 or 1 move on
		// every call.
		if (this.frameTick < frameDurations[this.bank][this.sequence][this.frameIndex] - 1) {
			this.frameTick++;
			return;
		}

		// A frozen sprite stays on its frame with the tick at its last value.
		if (!this.frozen) {
			if (this.frameIndex < sequenceFrames[this.bank][this.sequence].length - 1) {
				this.frameIndex++;
				this.frameTick = 0;
				return;
			}
			// Without looping the last frame holds, with the tick at duration - 1, which is the
			// state isSequenceEnded tests.
			if (this.looping) {
				this.frameTick = 0;
				this.frameIndex = 0;
			}
		}
	}

	/**
	 * The frame is not range-checked, so it must exist in the new sequence.
	 */
	public final void setSequence(int sequenceIndex, int frame) {
		this.sequence = sequenceIndex;
		this.frameTick = 0;
		this.frameIndex = frame;
	}

	public final boolean isSequenceEnded() {
		// Sequence -1 is checked first so no table is indexed for it; a looping sprite never
		// reports an end.
		if (this.sequence != -1 && !this.looping && this.frameIndex >= sequenceFrames[this.bank][this.sequence].length - 1 && this.frameTick >= frameDurations[this.bank][this.sequence][this.frameIndex] - 1) {
			return true;
		}

		return false;
	}

}
