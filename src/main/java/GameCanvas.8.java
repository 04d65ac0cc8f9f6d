import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable 
{
	public ScreenManager app;

	public static boolean paused = false;

	public static long elapsedTime = 0;
	private long frameDelta;
	private static long stateTimer = 0;
	
	public static Graphics screenGraphics;

	public static int difficulty = 2;

	public static int state = 0;
	public static int counter2;

	private static Image bgImage;
	private static Image iconImage;
	private static Image buttonImage;
	private static Image buttonImageAlt;
	private static Image portraitImage;
	public static boolean busy2;

	private static String[] creditLines;
	
	
	public static final Font smallFont = Font.getFont(64, 0, 8);

	public static boolean loaded = false;
	
	public static boolean musicOn = false;
	public static Player musicPlayer;
	public static Player bgmPlayer = null;
	
	private static int menuIndex = 0;
	private static boolean isAnimating = false;
	private static boolean isTransitioning = false;
	
	public static  boolean battleMode = false;
	
	public static boolean pendingUpdate = false;
	
	public static boolean gameOver2 = false;

	public int currentTeam;
	
	private int phase2 = 0;
	
	private boolean redrawNeeded = true;
	private static int stage = 1;



	private static boolean[][] occupied;

	

	private static byte[] saveBuffer;
	private static byte[] loadBuffer;
	private static int saveIndex;
	private static boolean hasPendingLoad = false;
	private static boolean bossKilled = false;
	private static boolean isLocked = false;
	private static int mapSelection;
	
	private static int[] ammo = { 3, 3 };
	private static Vector candidates;
	public Vector path = new Vector();
	public static byte[][] terrain;
	public static int[][] elevation;
	public static int[][] grid;
	public static byte[] rawMapData;
	public static boolean arrived = false;
	public static int phase = 1;
	public static int stepSize = 1;
	public static int cursorCol;
	public static int cursorRow;
	public static int animCol;
	public static int animPixelX;
	public static int animRow;
	public static int animPixelY;
	public static int offsetX;
	public static int offsetY;
	public static int pixelX;
	public static int pixelY;
	public static int moveCol;
	public static int moveRow;
	public static int movePixelX;
	public static int movePixelY;
	private static byte playerLevel;
	private static byte[] cellBytes;
	private static int mapWidth;
	private static int mapHeight;
	private static int cameraX;
	private static int cameraY;
	private static byte[] savedData;
	private static boolean hasStateData = false;
	private static String message;
	private static boolean fading = false;
	private static boolean dialogOpen = false;
	private static boolean cancelMove = false;
	public static boolean bonusRound = false;
	public static Grid layerA;
	public static Grid fogLayer;
	public static Grid activeLayer;
	public static Grid enemyLayer;
	public String pendingText;
	public static boolean hasProgress = false;
	
	public static int stageIndex;
	
	public static int frameDelay = 30;
	
	private static int[] freedIds;
	private static int freedCount = 0;
	private static boolean active = false;
	
	public long animTimer = 0;
	public int animFrame = 0;
	private static Vector effects;

	

	
	// Draws the loading screen and performs one loading step per call; frameDelay doubles as the progress bar width.
	private void runLoadingStep() 
	{
		// Both players are stopped so the previous stage's music does not keep playing during
		// loading.
		try 
		{
			musicPlayer.stop();

			if(bgmPlayer != null)
				bgmPlayer.stop();
		} 
		catch (MediaException e) {}
		
		screenGraphics.setClip(0, 0, 176, 224);

		DrawUtil.drawRegion(screenGraphics, buttonImage, 0, 0, 16, 16, 0, 20, 185);
		DrawUtil.drawRegion(screenGraphics, buttonImage, 0, 0, 16, 16, 8192, 140, 185);
		DrawUtil.drawRegion(screenGraphics, buttonImageAlt, 0, 0, 16, 16, 8192, 20, 185);

		// The alternate button image moves right as the bar grows.
		DrawUtil.drawRegion(screenGraphics, buttonImageAlt, 0, 0, 16, 16, 0, (frameDelay + 20) + 16, 185);

		screenGraphics.setClip(0, 0, 176, 224);

		screenGraphics.setColor(0xFFEFA5);

		screenGraphics.drawString("楚汉之刘邦灭秦", 176 / 2, 110, Graphics.BOTTOM | Graphics.HCENTER);
				
		screenGraphics.setColor(0x373A18);
		screenGraphics.fillRect(36, 187, 104, 1);
		screenGraphics.setColor(0x939254);
		screenGraphics.fillRect(36, 188, 104, 1);

		screenGraphics.setColor(0x373A18);
		screenGraphics.fillRect(36, 198, 104, 1);
		screenGraphics.setColor(0x939254);
		screenGraphics.fillRect(36, 197, 104, 1);

		screenGraphics.setColor(0x1A3D05);
		screenGraphics.fillRect(36, 189, frameDelay, 1);
		screenGraphics.setColor(0x99D675);
		screenGraphics.fillRect(36, 190, frameDelay, 1);
		screenGraphics.setColor(0xB5EE92);
		screenGraphics.fillRect(36, 191, frameDelay, 2);
		screenGraphics.setColor(0x99D675);
		screenGraphics.fillRect(36, 193, frameDelay, 1);
		screenGraphics.setColor(0x719B58);
		screenGraphics.fillRect(36, 194, frameDelay, 3);
		screenGraphics.setColor(0x1A3D05);
		screenGraphics.fillRect(36, 196, frameDelay, 1);
		
		// frameDelay is both the loading step and the bar width. Each call runs only the step for
		// the current width and then sets the next one: 30, 50, 70, 100. Case 100 leaves it
		// unchanged.
		switch (frameDelay) 
		{
		case 30:
			phase2 = 0;
			redrawNeeded = true;
			bonusRound = false;
			path.removeAllElements();
			dialogOpen = false;
			message = "";
			menuIndex = 0;
			stage = 1;
			mapSelection = -1;
			bossKilled = false;
			isLocked = false;
			gameOver2 = false;
			pendingUpdate = false;
			freedCount = 0;
			effects = new Vector();
			candidates = new Vector();
			// Text is wrapped to 165 pixels of the small font.
			creditLines = wrapText(pendingText, 165, smallFont, 'A');
			stateTimer = 0;
			
			String trackPath = "";
			
			switch (stageIndex) 
			{
			case 0:
				portraitImage = loadImageFromPack("1.dat", 10);
				bgImage = loadImageFromPack("1.dat", 14);
				trackPath = "/bgm1.mid";
				break;
			case 1:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm2.mid";
				break;
			case 2:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm3.mid";
				break;
			case 3:
				portraitImage = loadImageFromPack("1.dat", 45);
				bgImage = loadImageFromPack("1.dat", 46);
				trackPath = "/bgm4.mid";
				break;
			case 4:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm3.mid";
				break;
			case 5:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm2.mid";
				break;
			case 6:
				portraitImage = loadImageFromPack("1.dat", 47);
				bgImage = loadImageFromPack("1.dat", 49);
				trackPath = "/bgm1.mid";
				break;
			case 7:
				bgImage = loadImageFromPack("1.dat", 51);
				trackPath = "/bgm1.mid";
				break;
			case 8:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm3.mid";
				break;
			case 9:
				portraitImage = loadImageFromPack("1.dat", 48);
				bgImage = loadImageFromPack("1.dat", 50);
				trackPath = "/bgm4.mid";
				break;
			case 10:
				bgImage = loadImageFromPack("1.dat", 44);
				trackPath = "/bgm1.mid";
				break;
			case 11:
				bgImage = loadImageFromPack("1.dat", 44);
				iconImage = loadImageFromPack("1.dat", 15);
				trackPath = "/bgm4.mid";
				break;
			}
			
			try 
			{
				// A loop count of -1 repeats the track indefinitely; it is only started at the
				// last step if music is on.
				bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream(trackPath), "audio/midi");

				bgmPlayer.setLoopCount(-1);
			} 
			catch (IOException e) {} 
			catch (MediaException e) {}
			
			frameDelay = 50;
			break;
		case 50:
			loadMapResource(stageIndex);

			int index = 0;
			terrain = new byte[mapHeight][mapWidth];

			occupied = new boolean[mapHeight][mapWidth];
			elevation = new int[mapHeight][mapWidth];
			grid = new int[mapHeight][mapWidth];
			
			for (int row = 0; row < mapHeight; row++) 
			{
				for (int col = 0; col < mapWidth; col++) 
				{
					terrain[row][col] = -1;


					// Each cell takes two consecutive bytes, elevation then grid, so cellBytes
					// must hold at least mapWidth * mapHeight * 2 bytes.
					elevation[row][col] = decodeSignedByte(cellBytes[index]);
					grid[row][col] = decodeSignedByte(cellBytes[index + 1]);
					index += 2;
				}
			}

			frameDelay = 70;
			break;
		case 70:
			layerA = new Grid(false, mapHeight, mapWidth);
			fogLayer = new Grid(true, mapHeight, mapWidth);

			activeLayer = layerA;
			enemyLayer = fogLayer;
			// fogLayer holds the enemy side and is the initial enemyLayer, while layerA starts
			// active.
			fogLayer.enemySide = true;

			
			computeScrollBounds();
			initViewBuffer();

			

			Actor.loadStage(stageIndex);

		
			// One slot for every unit in both layers, so each removed id can be recorded.
			freedIds = new int[layerA.size() + fogLayer.size()];
			DrawUtil.init(Actor.stageData);

			
			Unit ld;
			// The camera starts on the first unit of the active layer, so that layer must not be
			// empty.
			centerCamera((ld = (Unit) activeLayer.elementAt(0)).col, ld.row);
			
			frameDelay = 100;

			break;
		case 100:
			

			saveIndex = 0;


			setSubState(0);
			Actor.reset();
			// Sized for one count byte plus three bytes per layerA unit, the same layout that
			// loadBuffer is read with.
			saveBuffer = new byte[layerA.size() * 3 + 1];
			saveBuffer[saveIndex] = (byte) layerA.size();
			saveIndex++;
			if (busy2)
				setupTransition(busy2, -2);
			setState(4);
			hasProgress = false;

			
			if (hasPendingLoad) 
			{
				hasPendingLoad = false;

				int i = 0;
				// loadBuffer holds a count byte, then three bytes per unit: slot, level,
				// experience. When no unit matches the slot, its two remaining bytes are still
				// skipped so later entries stay aligned.
				byte count = loadBuffer[i];
				for (int j = 0; j < count; j++) 
				{
					i++;
					if ((ld = findPieceBySlot(loadBuffer[i])) != null) 
					{
						i++;
						ld.level = loadBuffer[i];
						ld.updateStats();
						

						i++;
						ld.experience = loadBuffer[i];
					} 
					else {
						i++;
						i++;
					}
				}
			}

			if (hasStateData) 
			{
				hasStateData = false;
				layerA.clearOccupancy(mapHeight, mapWidth);
				fogLayer.clearOccupancy(mapHeight, mapWidth);
				int i = 1;
				// savedData skips byte 0 and reads the unit count from byte 1. Each unit then
				// takes twelve bytes: id, alive flag, column, row, level, experience, two health
				// bytes, morale, energy, animation and visibility. The offsets below must match
				// that order exactly.
				byte pieceCount = savedData[i];
				for (int j = 0; j < pieceCount; j++) 
				{
					i++;
					Unit unit = findPieceById(savedData[i]);
					i++;
					if (savedData[i] == 0) {
						unit.alive = false;
						Actor.actors[unit.id].defeated = true;
					} else {
						unit.alive = true;
					}
					i++;
					unit.col = (int)savedData[i];
					// Same anchor as the cursor: horizontal cell centre, bottom edge.
					Actor.actors[unit.id].screenX = unit.col * 24 + 12;
					i++;
					unit.row = (int)savedData[i];
					Actor.actors[unit.id].screenY = unit.row * 24 + 24;
					
					(unit.side == 0 ? layerA : fogLayer).occupied[(int)savedData[i]][(int)savedData[i - 1]] = true;
					i++;
					unit.level = savedData[i];
					i++;
					unit.experience = savedData[i];
					i++;
					// Health is split across two bytes as hundreds and remainder, e.g. 3 and 45
					// give 345.
					unit.health = savedData[i] * 100 + savedData[i + 1];
					i++;
					i++;
					unit.morale = savedData[i];
					i++;
					// stored as a signed byte, read back as 0..255
					unit.energy = savedData[i] >= 0 ? (int)savedData[i] : savedData[i] + 256;
					i++;
					Actor.actors[unit.id].setAnimation((int)savedData[i], true);
					i++;
					if (savedData[i] == 0) 
					{
						Actor.actors[unit.id].visible = false;
					} else 
					{
						Actor.actors[unit.id].visible = true;
					}
				}
				// After the units come the two ammo values and the stage, then a count of removed
				// unit ids, then a count of four-byte records.
				i++;
				ammo[0] = savedData[i];
				i++;
				ammo[1] = savedData[i];
				i++;
				stage = savedData[i];
				i++;
				byte count2 = savedData[i];

				for (int j = 0; j < count2; j++) 
				{
					i++;
					removeUnit(savedData[i]);
				}
				i++;
				byte pieceCount2 = savedData[i];

				
				for (int j = 0; j < pieceCount2; j++) 
				{
					i++;
					byte recordFirst = savedData[i];
					i++;
					byte recordSecond = savedData[i];
					i++;
					byte recordThird = savedData[i];
					i++;
					byte recordFourth = savedData[i];

					
					addUnitRecord(recordFirst, recordSecond, recordThird, recordFourth);
				}
			}

			try 
			{
				if (musicOn)
					bgmPlayer.start();
				else
					bgmPlayer.stop();
			} catch (Exception e) {}
		}
	}
	
	// The pack holds entries of a five-digit ASCII length followed by that many bytes; skips count entries and decodes the next one.
	private Image loadImageFromPack(String path, int count)
	{
		Image image = null;
		byte[] bytes = null;

		int length = 0;
		InputStream inputStream = null;
		byte[] countBuffer = new byte[5];

		try
		{
			inputStream = getClass().getResourceAsStream(path);
			for (int i = 0; i < count; i++)
			{
				inputStream.read(countBuffer);
				inputStream.skip(Integer.parseInt(new String(countBuffer)));
			}
			inputStream.read(countBuffer);
			length = Integer.parseInt(new String(countBuffer));

			bytes = new byte[length];
			inputStream.read(bytes);
			permuteBytes(bytes, length);
			image = Image.createImage(bytes, 0, length);
			System.gc();
			inputStream.close();
		}
		catch (Exception exception)
		{

		}

		return image;
	}
	
	

	/**
	 * The record is written at recordCount and applied before the count is incremented, so index
	 * recordCount still refers to the new row.
	 */
	private void addUnitRecord(int id, int kind, int value, int extra) {
		ScreenManager.records[ScreenManager.recordCount][0] = id;
		ScreenManager.records[ScreenManager.recordCount][1] = kind;
		ScreenManager.records[ScreenManager.recordCount][2] = value;
		ScreenManager.records[ScreenManager.recordCount][3] = extra;
		switch (kind) {
		case 2:
		case 3:
			setUnitStateById(value, ScreenManager.recordCount);
			break;
		// Kind 4 makes this record's index the current team.
		case 4:
			currentTeam = ScreenManager.recordCount;
			break;
		}
		app.applyRecord(ScreenManager.records[ScreenManager.recordCount][3], true);
		ScreenManager.recordCount++;
	}

	/**
	 * Both layers are searched; if the id appears in both, the enemyLayer match is the one
	 * removed. An unknown id changes nothing.
	 */
	private static void removeUnit(int id) {
		Unit unit = null;
		Grid layer = null;
		int i;
		for (i = 0; i < activeLayer.size(); i++) {
			Unit ld;
			if ((ld = (Unit) activeLayer.elementAt(i)).id == id) {
				unit = ld;
				layer = activeLayer;
			}
		}
		for (i = 0; i < enemyLayer.size(); i++) {
			Unit ld;
			if ((ld = (Unit) enemyLayer.elementAt(i)).id == id) {
				unit = ld;
				layer = enemyLayer;
			}
		}
		if (unit != null) {

			

			Actor.actors[unit.id].visible = false;
			layer.removeElement(unit);
			freedIds[freedCount] = unit.id;
			freedCount++;
			layer.occupied[unit.row][unit.col] = false;
		}
	}

	// Maps a packed map byte to its cell value.
	private static int decodeSignedByte(byte value) {
		int result = 0;
		if (value > 64)
			result = value - 64;
		if (value < 0 && value > -64)
			result = 64 - -value;
		if (value < -64)
			result = 128 - -value;
		if (value > 0 && value < 64)
			result = value;
		return result;
	}

	/**
	 * The view is seven cells across with the cursor kept at cell 3 unless it is near a map edge.
	 * With mapWidth 20 and cursorCol 18, animCol is 5. Cells are 24 pixels.
	 */
	private static void centerCamera(int x, int y) {
		cursorCol = x;
		cursorRow = y;
		animCol = 3;
		int clampedX;
		if (cursorCol < 3) {
			clampedX = cursorCol;
			animCol = clampedX;
		} else if (cursorCol > mapWidth - 4) {
			clampedX = cursorCol - (mapWidth - 7);
			animCol = clampedX;
		}
		animRow = 3;
		int clampedY;
		if (cursorRow < 3) {
			clampedY = cursorRow;
			animRow = clampedY;
		} else if (cursorRow > mapHeight - 4) {
			clampedY = cursorRow - (mapHeight - 7);
			animRow = clampedY;
		}
		animPixelX = animCol * 24;
		animPixelY = animRow * 24;
		// At an edge moveCol keeps its previous value here; updateScroll sets the edge scroll.
		if (cursorCol >= 3 && cursorCol <= mapWidth - 4) {
			moveCol = cursorCol - 3;
		}
		if (cursorRow >= 3 && cursorRow <= mapHeight - 4) {
			moveRow = cursorRow - 3;
		}
		movePixelX = moveCol * 24;
		movePixelY = moveRow * 24;
	}

	private static void updateScroll() {
		// The camera is frozen while any animation or transition is running.
		if (busy2 || isAnimating || isTransitioning) {
			return;
		}
		
		{
			// Scroll speed depends on the state: phase moves the cursor sprite and stepSize moves
			// the map.
			if (state == 0)
			{
				if (playerLevel > 2) 
				{
					phase = 8;
					stepSize = 12;
				} else 
				{
					phase = 4;
					stepSize = 8;
				}
			}
			
			if (state == 2)
			{
				phase = 12;
				stepSize = 4;
			}
			
			if (state == 2 && cancelMove)
			{
				phase = 12;
				stepSize = 4;
			}
		}
		
		
		if (state == 3)
		{
			phase = 8;
			stepSize = 8;
		}
		if (state == 4)
		{
			phase = 24;
			stepSize = 8;
		}
		
		
		
		
		if (cursorCol < 0)
			cursorCol = 0;
		if (cursorCol > mapWidth - 1)
			cursorCol = mapWidth - 1;
		if (cursorRow < 0)
			cursorRow = 0;
		if (cursorRow > mapHeight - 1)
			cursorRow = mapHeight - 1;
		animCol = 3;

		int colOffset;
		if (cursorCol < 3) 
		{
			colOffset = cursorCol;
			animCol = colOffset;
		} else if (cursorCol > mapWidth - 4) 
		{
			colOffset = cursorCol - (mapWidth - 7);
			animCol = colOffset;
		}

		animRow = 3;
		int rowOffset;
		if (cursorRow < 3) 
		{
			rowOffset = cursorRow;
			animRow = rowOffset;
		} else if (cursorRow > mapHeight - 4) 
		{
			rowOffset = cursorRow - (mapHeight - 7);
			animRow = rowOffset;
		}
		// Snap to the target once within 4 pixels so a step that does not divide the remaining
		// distance cannot overshoot back and forth.
		if (Math.abs(moveCol * 24 - movePixelX) < 4 && Math.abs(moveRow * 24 - movePixelY) < 4) {
			movePixelX = moveCol * 24;
			movePixelY = moveRow * 24;
		}
		if (Math.abs(animCol * 24 - animPixelX) < 4 && Math.abs(animRow * 24 - animPixelY) < 4) {
			animPixelX = animCol * 24;
			animPixelY = animRow * 24;
		}
		if (animPixelX != animCol * 24) {
			animPixelX = animPixelX < animCol * 24 ? animPixelX + phase : animPixelX - phase;
		}
		if (animPixelY != animRow * 24) {
			animPixelY = animPixelY < animRow * 24 ? animPixelY + phase : animPixelY - phase;
		}
		if (cursorCol < 3)
			moveCol = 0;
		// Near the far edge the scroll stops at mapWidth - 7, e.g. 13 on a 20-wide map, so the
		// last seven columns stay on screen.
		if (cursorCol > mapWidth - 4)
			moveCol = mapWidth - 7;
		if (cursorRow < 3)
			moveRow = 0;
		if (cursorRow > mapHeight - 4)
			moveRow = mapHeight - 7;
		if (cursorCol >= 3 && cursorCol <= mapWidth - 4) {
			moveCol = cursorCol - 3;
		}
		if (cursorRow >= 3 && cursorRow <= mapHeight - 4) {
			moveRow = cursorRow - 3;
		}
		if (movePixelX != moveCol * 24) {
			Math.abs(moveCol * 24 - movePixelX);
			movePixelX = movePixelX < moveCol * 24 ? movePixelX + stepSize : movePixelX - stepSize;
		}
		if (movePixelY != moveRow * 24) {
			Math.abs(moveRow * 24 - movePixelY);
			movePixelY = movePixelY < moveRow * 24 ? movePixelY + stepSize : movePixelY - stepSize;
		}
		// arrived is set only when both the cursor sprite and the map scroll have reached their
		// targets.
		if (animPixelX - animCol * 24 == 0 && animPixelY - animRow * 24 == 0 && movePixelX
				- moveCol * 24 == 0 && movePixelY - moveRow * 24 == 0) {
			if (fading) {
				active = true;
			}
			arrived = true;
		}

		cameraX = movePixelX + offsetX;

		cameraY = movePixelY + offsetY;

		// Actor 0 follows the cursor: +12 centres it horizontally in the cell and +24 puts it on
		// the cell's bottom edge.
		Actor.actors[0].screenX = animPixelX + cameraX + 12;
		Actor.actors[0].screenY = animPixelY + cameraY + 24;
	}
	
	private void updateEffects()
	{		
		if (Actor.actors[3].finished == true)
			Actor.actors[3].visible = false;
		
		animTimer += frameDelta;
		
		// Every 60 ms tick, state 2 adds an effect at pixelX, pixelY with a counter starting at
		// -2.
		if (animTimer > 60)
		{
			animTimer = 0;
				
			if (state == 2)
			{
				int[] effectDataArray = {pixelX, pixelY, -2};
				effects.addElement(effectDataArray);
			}

			animFrame++;

			// Counters advance every second tick, so an effect is dropped after six advances, when
			// its counter reaches 4.
			if (animFrame == 2)
			{
				if (effects.size() > 0)
				{
					for (int i = 0; i < effects.size(); i++)
					{
						int[] effectDataArray = (int[]) effects.elementAt(i);
						effectDataArray[2]++;
						if (effectDataArray[2] == 4)
						{
							effects.removeElementAt(i);
						}
					}
				}
			}

			animFrame %= 2;
		}

	}
}
