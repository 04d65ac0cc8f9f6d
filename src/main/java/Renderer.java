import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation set that sprites draw with: a sheet image from 1.dat cut into equal tiles, and
 * for each animation its frames (tile, duration in game frames). Also the static drawing helpers.
 *
 * /anim.hy holds every set, all values unsigned bytes: the set count; then for each set the
 * 1.dat entry of its sheet, the tile width and height, and the animation count; then for each
 * animation its frame count and, per frame, the tile and the duration.
 */
public final class Renderer {
	public static Renderer[] renderers;
	public static int count;
	/** Graphics transforms for the flip bits 8192 (horizontal) and 16384 (vertical). */
	private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

	private Image sheet;
	private int tileWidth;
	private int tileHeight;
	private int[][] frameTiles;
	private int[][] frameDurations;
	private boolean stopped;

	/** Loads the sets whose bit is set in mask; the others stay null. */
	public static void loadImages(int mask) {
		try {
			DataInputStream stream = new DataInputStream(
					"/anim.hy".getClass().getResourceAsStream("/anim.hy"));
			count = stream.readUnsignedByte();
			renderers = new Renderer[count];
			for (int i = 0; i < count; i++) {
				Renderer set = new Renderer();
				int sheetIndex = stream.readUnsignedByte();
				set.tileWidth = stream.readUnsignedByte();
				set.tileHeight = stream.readUnsignedByte();
				int animCount = stream.readUnsignedByte();
				set.frameTiles = new int[animCount][];
				set.frameDurations = new int[animCount][];
				for (int a = 0; a < animCount; a++) {
					int frames = stream.readUnsignedByte();
					set.frameTiles[a] = new int[frames];
					set.frameDurations[a] = new int[frames];
					for (int f = 0; f < frames; f++) {
						set.frameTiles[a][f] = stream.readUnsignedByte();
						set.frameDurations[a][f] = stream.readUnsignedByte();
					}
				}
				if ((mask & (1 << i)) != 0) {
					set.sheet = GameMidlet.instance.scriptPlayer.canvas.loadImageFromPack("1.dat", sheetIndex);
					renderers[i] = set;
				}
			}
			stream.close();
		} catch (Exception err) {
			ErrorLogger.logError(err);
		}
	}

	/** transform is 0, 8192 (flip horizontal), 16384 (flip vertical) or 24576 (both). */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h,
			int transform, int x, int y) {
		g.drawRegion(img, sx, sy, w, h, TRANSFORMS[(transform >> 13) & 3], x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public static int getTransform(boolean flipH, boolean flipV) {
		return (flipH ? 8192 : 0) | (flipV ? 16384 : 0);
	}

	/**
	 * Opens the given area for drawing: the sprites drawn after the map may use all of it. It
	 * paints nothing, so the map stays visible.
	 */
	public static void setClipArea(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/**
	 * Draws a tile with its bottom centre at (x, y); a negative tile draws nothing. variant, flag,
	 * solid and mirrorMode do not change how a tile looks here.
	 */
	public void draw(Graphics g, int x, int y, boolean flipX, boolean solid, int tile,
			int variant, boolean flag, int mirrorMode, boolean flipY) {
		if (tile < 0) {
			return;
		}
		int columns = sheet.getWidth() / tileWidth;
		drawRegion(g, sheet, tile % columns * tileWidth, tile / columns * tileHeight, tileWidth,
				tileHeight, getTransform(flipX, flipY), x - tileWidth / 2, y - tileHeight);
	}

	public int getFrameTile(int anim, int frame) {
		return frameTiles[anim][frame];
	}

	/** A stopped set holds every frame. */
	public int getFrameDuration(int anim, int frame) {
		return stopped ? Integer.MAX_VALUE : frameDurations[anim][frame];
	}

	public int getFrameCount(int anim) {
		return frameTiles[anim].length;
	}

	public void start() {
		stopped = false;
	}

	public void stop() {
		stopped = true;
	}

	public void release() {
		sheet = null;
	}
}
