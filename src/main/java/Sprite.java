/*
 * Loads map sprites from the /4.hy resource and draws them over a scrolling view. loadSpriteSet
 * reads every sprite of a segment, while loadSingleSprite keeps only one in slot 0. readSprite
 * decodes each record, snaps its position to a 24-pixel grid and registers unit sprites as pieces
 * with GameCanvas. After linkAnimations binds each sprite to its Renderer, drawAll culls against a
 * 176 by 208 view and draws in depth order, and advanceFrame steps the animation that supplies
 * tileId.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	/**
	 * spriteCount gives the number of slots in use and bounds every loop over this array.
	 */
	public static Sprite[] sprites;
	public static int spriteCount;
	public int rendererIndex;
	public Renderer renderer;
	public int x;
	public int y;
	public int leftOffset;
	public int topOffset;
	public int rightOffset;
	public int bottomOffset;
	public boolean onScreen;
	/**
	 * Layer 2 sprites are drawn unsorted before the rest; any other value goes through the y sort.
	 */
	public int layer = 3;
	public boolean flipX;
	public int tileId;
	public boolean active;
	/**
	 * Per-frame buffer of visible sprites sorted by y; its first visibleCount entries are valid
	 * after drawAll.
	 */
	public static Sprite[] drawOrder;
	public static int visibleCount;
	/**
	 * loadSpriteSet reads this from the segment data; loadSingleSprite replaces it with the single
	 * bit for its sprite's rendererIndex.
	 */
	public static int rendererMask;
	public int animId;
	public int frameIndex;
	public int ticks;
	/**
	 * When false, an animation holds its last frame instead of restarting.
	 */
	public boolean looping = true;
	/**
	 * Set once the last frame has run and cleared only by setAnimation.
	 */
	public boolean finished;
	public int mirrorMode = 0;
	public boolean flipY = false;
	public boolean solid;
	public boolean isUnit;
	
	/**
	 * Draws at the given screen position with a caller-chosen tile, unlike drawAt, which subtracts
	 * the view offset and uses the current tileId.
	 */
	public final void draw(Graphics graphics, int offsetX, int offsetY, int tile) {
		renderer.draw(graphics, offsetX, offsetY, this.flipX, this.solid, tile,
				0, true, this.mirrorMode, this.flipY);
	}

	/**
	 * Other sprites are stepped over by mirroring readSprite's layout: two leading bytes, two
	 * compact shorts, twelve bytes of position and offsets, then a length-prefixed parameter
	 * block; the leading int is read and discarded.
	 */
	public static void loadSingleSprite(int segment, int selectedSprite) {
		try {
			DataInputStream stream = new DataInputStream(
					"/4.hy".getClass().getResourceAsStream("/4.hy"));
			GameCanvas.readSegmentSpan(stream, segment);
			GameCanvas.readInt(stream);
			spriteCount = GameCanvas.readCompactShort(stream);
			sprites = new Sprite[1];
			drawOrder = new Sprite[1];
			for (int i = 0; i < spriteCount; i++) {
				if (i == selectedSprite) {
					Sprite curSprite = new Sprite();
					sprites[0] = curSprite;
					curSprite.readSprite(stream, i);
					rendererMask = 1 << curSprite.rendererIndex;
				} else {
					stream.skip(2L);
					GameCanvas.readCompactShort(stream);
					GameCanvas.readCompactShort(stream);
					stream.skip(12L);
					stream.skip(GameCanvas.readUnsignedByte(stream));
				}
			}
			// The loop needs the file's count; afterwards only slot 0 is in use.
			spriteCount = 1;
			stream.close();
		} catch (Exception err) {
			ErrorLogger.logError(err);
		}
	}

	/**
	 * Exceptions are ignored here, unlike loadSingleSprite, which logs them.
	 */
	public static void loadSpriteSet(int segment) {
		try {
			DataInputStream stream = new DataInputStream(
					"/4.hy".getClass().getResourceAsStream("/4.hy"));
			GameCanvas.readSegmentSpan(stream, segment);
			rendererMask = GameCanvas.readInt(stream);
			readSprites(stream);
			stream.close();
			Runtime.getRuntime().gc();
			Thread.yield();
		} catch (Exception err) {
		}
	}

	private static void readSprites(DataInputStream stream) throws Exception {
		spriteCount = GameCanvas.readCompactShort(stream);
		sprites = new Sprite[spriteCount];
		drawOrder = new Sprite[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			Sprite sprite = new Sprite();
			sprites[i] = sprite;
			sprite.readSprite(stream, i);
			Runtime.getRuntime().gc();
		}
	}

	private void readSprite(DataInputStream stream, int spriteIndex)
			throws Exception {
		// The first byte is read and ignored.
		GameCanvas.readUnsignedByte(stream);
		this.rendererIndex = GameCanvas.readUnsignedByte(stream);
		this.animId = GameCanvas.readCompactShort(stream);
		int flags = GameCanvas.readCompactShort(stream);
		// Flag bits: 1 flipX, 2 solid, 4 isUnit, 8 active.
		this.flipX = (flags & 1) != 0;
		this.solid = (flags & 2) != 0;
		this.isUnit = (flags & 4) != 0;
		this.active = (flags & 8) != 0;
		this.x = GameCanvas.readShort(stream);
		int xMod;
		int col;
		// Rounds x to the nearest column centre 12 + 24 * col, a remainder of exactly 12 rounding
		// down: x = 50 gives 38 % 24 = 14, so col 2 and x 60, while x = 48 gives remainder 12, col
		// 1 and x 36.
		if ((xMod = (this.x - 12) % 24) != 0) {
			if (xMod > 12) {
				col = (this.x - 12) / 24 + 1;
			} else {
				col = (this.x - 12) / 24;
			}
		} else {
			col = (this.x - 12) / 24;
		}
		this.x = col * 24 + 12;
		this.y = GameCanvas.readShort(stream);
		int yMod;
		int row;
		// Rows snap the same way around 24 + 24 * row: y = 61 gives 37 % 24 = 13, so row 2 and y
		// 72.
		if ((yMod = (this.y - 24) % 24) != 0) {
			if (yMod > 12) {
				row = (this.y - 24) / 24 + 1;
			} else {
				row = (this.y - 24) / 24;
			}
		} else {
			row = (this.y - 24) / 24;
		}
		this.y = row * 24 + 24;
		this.rightOffset = GameCanvas.readShort(stream);
		this.bottomOffset = GameCanvas.readShort(stream);
		this.leftOffset = GameCanvas.readShort(stream);
		this.topOffset = GameCanvas.readShort(stream);
		int paramLen = GameCanvas.readUnsignedByte(stream);
		// When present, the parameter block is read as six shorts; sprites flagged as units
		// register a Figure at their grid cell.
		if (paramLen > 0) {
			short side = GameCanvas.readShort(stream);
			int mirror = GameCanvas.readShort(stream);
			short scriptId = GameCanvas.readShort(stream);
			short characterId = GameCanvas.readShort(stream);
			short portraitIndex = GameCanvas.readShort(stream);
			short level = GameCanvas.readShort(stream);
			// Side 0 sets mirrorMode 1 and side 1 sets 0; other sides keep the current mode, and a
			// mirror value of 1 forces 0.
			switch (side) {
			case 0:
				this.mirrorMode = 1;
				break;
			case 1:
				this.mirrorMode = 0;
				break;
			}
			if (mirror == 1) {
				this.mirrorMode = 0;
			}
			// The Figure gets the grid column and row, not pixel coordinates.
			if (this.isUnit) {
				GameCanvas.addPiece(side, new Figure(spriteIndex, col,
						row, characterId, scriptId, portraitIndex, side, level));
			}
		} else {
			stream.skip(paramLen);
		}
	}

	/**
	 * Call this after the sprites and Renderer.renderers are both loaded; it resolves each
	 * sprite's renderer by rendererIndex.
	 */
	public static void linkAnimations() {
		for (int i = 0; i < spriteCount; i++) {
			sprites[i].renderer = Renderer.renderers[sprites[i].rendererIndex];
		}
	}

	/**
	 * The whole box, x and y plus the four offsets, must lie inside the 176 by 208 view, so a
	 * partly visible sprite is culled.
	 */
	private void updateVisibility(int viewX, int viewY) {
		this.onScreen = (this.x + this.leftOffset >= viewX
				&& this.x + this.rightOffset <= viewX + 176
				&& this.y + this.topOffset >= viewY && this.y + this.bottomOffset <= viewY + 208);
	}

	private void drawAt(Graphics graphics, int viewX, int viewY) {
		this.renderer.draw(graphics, this.x - viewX, this.y - viewY,
				this.flipX, this.solid, this.tileId, 0, true, this.mirrorMode, this.flipY);
	}

	public final void drawFrame(Graphics graphics, int frameX, int frameY) {
		this.renderer.draw(graphics, frameX, frameY, this.flipX, solid, 5, 0, true,
				this.mirrorMode, this.flipY);
	}

	/**
	 * Only active sprites are considered, and visibility is recomputed on every call.
	 */
	public static void drawAll(Graphics graphics, int viewX, int viewY) {
		visibleCount = 0;
		for (int i = 0; i < spriteCount; i++) {
			Sprite sprite;
			if ((sprite = sprites[i]).active) {
				sprite.updateVisibility(viewX, viewY);
				if (!sprite.onScreen) {
					continue;
				}
				// Layer 2 sprites are drawn immediately, beneath the rest. The others are
				// insertion-sorted by ascending y so lower sprites draw on top; at equal y a later
				// sprite goes first, so the cursor (0) and the effects, loaded before the units and
				// given the y of the unit they mark, draw over it. drawOrder is sized to
				// spriteCount, so it cannot overflow.
				if (sprite.layer != 2) {
					int insertPos;
					for (insertPos = 0; insertPos < visibleCount
							&& drawOrder[insertPos].y < sprite.y; insertPos++) {
					}
					for (int j = visibleCount; j > insertPos; j--) {
						drawOrder[j] = drawOrder[j - 1];
					}
					drawOrder[insertPos] = sprite;
					visibleCount++;
				} else {
					sprite.drawAt(graphics, viewX, viewY);
				}
			}
		}
		// The sorted sprites draw last, over every layer 2 sprite.
		for (int i = 0; i < visibleCount; i++) {
			drawOrder[i].drawAt(graphics, viewX, viewY);
		}
	}

	/**
	 * Restarts from frame 0 when the animation changes or force is set; the same animId without
	 * force keeps the current frame.
	 */
	public final void setAnimation(int animId, boolean force) {
		if (!force && this.animId == animId) {
			return;
		}
		this.animId = animId;
		this.frameIndex = 0;
		this.tileId = this.renderer.getFrameTile(this.animId, 0);
		this.ticks = 0;
		this.finished = false;
	}

	/**
	 * Acts on the Renderer shared by index, so every sprite using it is affected.
	 */
	public static void stopAnimation(int spriteIndex) {
		Renderer.renderers[sprites[spriteIndex].rendererIndex]
				.stop();
	}

	/**
	 * Has no effect for sprites with mirrorMode 0.
	 */
	public static void startAnimation(int spriteIndex) {
		if (sprites[spriteIndex].mirrorMode != 0) {
			Renderer.renderers[sprites[spriteIndex].rendererIndex]
					.start();
		}
	}

	/**
	 * Each frame lasts its duration in calls: with duration 3, the third call after a frame change
	 * moves on; past the last frame it wraps to 0 when looping, otherwise stays on the last frame,
	 * and sets finished either way.
	 */
	public final void advanceFrame() {
		if (++this.ticks < this.renderer.getFrameDuration(this.animId,
				this.frameIndex)) {
			return;
		}
		this.frameIndex++;
		if (this.frameIndex >= this.renderer.getFrameCount(this.animId)) {
			this.finished = true;
			this.frameIndex = this.looping ? 0 : this.frameIndex - 1;
		}
		this.tileId = this.renderer.getFrameTile(this.animId, this.frameIndex);
		this.ticks = 0;
	}
}
