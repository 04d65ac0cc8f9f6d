import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable
{
	public static boolean	paused			= false;
	public static long		stateTime		= 0L;
	private static long		stateTimer		= 0L;
	public static Graphics	graphics;
	public static int		levelDifficulty	= 2;

	public static int counter = 0;

	public static final Font FONT_SMALL = Font.getFont(Font.FACE_PROPORTIONAL,
		Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static boolean	enableMusic	= false;
	public static boolean	playMusic	= false;
	public static Player	musicPlayer;
	public static Player	bgmPlayer	= null;

	public static boolean	battleFlag			= false;
	public static boolean	battleOverFlag		= false;
	public static boolean	isSendLoseToServer	= false;
	public static int		effectTargetPieceID	= -1;
	public static int		effectEffectID		= -1;

	private static int		level			= 1;
	private static boolean	confirmed		= false;
	private static boolean	missionFailed	= false;
	private static Unit		currSelPiece;
	private static Unit		lastSelPiece	= null;

	public static boolean	actionCompleted	= true;

	private static int[]	prop			= {3, 3};

	public static int[][]	grid;
	public static boolean	optionFlag		= false;
	public static int		optionValue		= 1;
	public static int		cursorCol;
	public static int		cursorRow;
	public static int		lastX;
	public static int		lastY;
	private static byte[]	cellBytes;
	private static int		mapWidth;
	private static Random	random			= new Random();
	private static byte[]	recordData;
	private static boolean	loadedFromSave	= false;
	private static String[]	detailLines;
	private static String	message;
	private static int		holdCounter;
	private static boolean	fading			= false;
	private static boolean	dialogOpen		= false;
	private static boolean	effectPending	= false;

	public static boolean	robotRound		= false;

	private static int		dialogHeight	= 0;
	private static boolean	snapshotPending	= true;
	private static byte[]	snapshotData;
	public static Grid		firstLayer;
	public static Grid		secondLayer;
	public static Grid		activeLayer;
	public static Grid		enemyLayer;
	public String			statusText;
	public static boolean	resumed			= false;
	public static int		stage;
	public static int		countdown		= 30;
	private static int[]	s_freeIDs;
	private static int		s_freeCount		= 0;

/**
 * Reads a compact length: one byte if the high bit is clear, otherwise two bytes.
 */
public static short readCompactShort(DataInputStream dis) throws Exception
{
	// A clear high bit means the value fits in the low seven bits (0 to 127). A set high bit makes
	// those seven bits the high byte of a 15-bit value, so 0x81 0x05 gives (1 << 8) + 5 = 261.
	int b = dis.readUnsignedByte();
	if ((b & 0x80) == 0)
		return (short) (b & 0x7f);

	return (short) (((b & 0x7f) << 8) + readUnsignedByte(dis));
}

/**
 * Reads the size of one segment from an offset table and skips to its data.
 */
public static int readSegmentSpan(DataInputStream dis, int index) throws Exception
{
	// The table is read as frameCount + 1 offsets, since two neighbouring entries are read. The
	// final skips therefore land just past the table, at the start of the segment data.
	int frameCount = readCompactShort(dis);

	dis.skip(index * 2);

	// [offset, offset + 1]
	int frameOffset = readUnsignedShort(dis);
	int offset = readUnsignedShort(dis);
	// For example, offsets 10 and 25 give a 15-byte segment that starts 10 bytes after the table.
	int size = offset - frameOffset;										// next offset
	dis.skip((frameCount - index - 1) * 2);
	dis.skip(frameOffset);

	return size;
}

private static int clamp(int v, int min, int max)
{
	// The max is tested first, so when min > max the result is max.
	if (v > max)
	{
		return max;
	}
	if (v < min)
	{
		return min;
	}

	return v;
}

/**
 * [min, max]
 */
private static int randomBetween(int a, int b)
{
	// Both ends are inclusive and their order does not matter: (1, 6) and (6, 1) both give 1 to 6.
	if (b == a)
	{
		return a;
	}

	if (b < a)
	{
		int temp = a;
		a = b;
		b = temp;
	}

	int next = random.nextInt();
	if (next < 0)
		next = -next;

	next %= b - a + 1;

	return a + next;
}

/**
 * Integer base-2 logarithm found by binary search over powers of two.
 */
private static int log2Floor(int x)
{
	int r;
	int y;
	// Narrows the range by halves: x = 1000 passes 256 (r = 8), fails 4096 and 1024, then passes
	// 512, giving 9. Zero and negative input give 0.
	if (x >= 65536)
	{
		r = 16;
		y = 16777216;
	}
	else
	{
		r = 0;
		y = 256;
	}

	if (x >= y)
	{
		r += 8;
		y = y << 4;
	}
	else
	{
		y = y >> 4;
	}

	if (x >= y)
	{
		r += 4;
		y = y << 2;
	}
	else
	{
		y = y >> 2;
	}

	if (x >= y)
	{
		r += 2;
		y = y << 1;
	}
	else
	{
		y = y >> 1;
	}

	if (x >= y)
	{
		r++;
	}
	return r;
}

// fixed-point square root (8 fractional bits) by Newton iteration
private static int integerSqrt(int x)
{
	if (x == 0)
	{
		return x;
	}

	int r0 = x;
	while (true)
	{
		// Input and result are 8.8 fixed point: Newton's step toward r * r == x * 256. An input of
		// 65536 (256.0) is aimed at 4096 (16.0).
		int r1 = (r0 + (x / r0 << 8)) >> 1;
		// Stops once a step moves by less than one whole unit (256), and returns the estimate from
		// before that step.
		if (((r0 >= r1) ? r0 - r1 : r1 - r0) < 1 << 8)
		{
			break;
		}

		r0 = r1;
	}

	return r0;
}

private static byte[] buildSaveData()
{
	// Layout: stage, unit count, 12 bytes per unit (enemy units before active ones), prop[0],
	// prop[1], level, the free-id count and its ids, then the effect count and 4 bytes per effect.
	// Every value is cut to one byte.
	byte[] saveData = new byte[600];

	int saveData_index = 0;
	saveData[saveData_index++] = (byte) stage;

	saveData[saveData_index++] = (byte) (enemyLayer.size() + activeLayer.size());					//成员数量

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Unit ch = (Unit) enemyLayer.elementAt(i);

		saveData[saveData_index++] = (byte) ch.actorIndex;
		saveData[saveData_index++] = (ch.marked) ? (byte) 1 : (byte) 0;
		saveData[saveData_index++] = (byte) ch.col;
		saveData[saveData_index++] = (byte) ch.row;
		saveData[saveData_index++] = (byte) ch.kind;
		saveData[saveData_index++] = (byte) ch.rank;
		// The score is split in two bytes, so 1234 is stored as 12 and 34.
		saveData[saveData_index++] = (byte) (ch.score / 100);
		saveData[saveData_index++] = (byte) (ch.score % 100);
		saveData[saveData_index++] = (byte) ch.health;
		saveData[saveData_index++] = (byte) ch.power;

		saveData[saveData_index++] = (byte) Actor.actors[ch.actorIndex].pose;
		saveData[saveData_index++] = (Actor.actors[ch.actorIndex].active) ? (byte) 1 : (byte) 0;
	}


	for (int i = 0; i < activeLayer.size(); i++)
	{
		Unit ch = (Unit) activeLayer.elementAt(i);

		saveData[saveData_index++] = (byte) ch.actorIndex;
		saveData[saveData_index++] = (ch.marked) ? (byte) 1 : (byte) 0;
		saveData[saveData_index++] = (byte) ch.col;
		saveData[saveData_index++] = (byte) ch.row;
		saveData[saveData_index++] = (byte) ch.kind;
		saveData[saveData_index++] = (byte) ch.rank;
		saveData[saveData_index++] = (byte) (ch.score / 100);
		saveData[saveData_index++] = (byte) (ch.score % 100);

		saveData[saveData_index++] = (byte) ch.health;
		saveData[saveData_index++] = (byte) ch.power;
		saveData[saveData_index++] = (byte) Actor.actors[ch.actorIndex].pose;
		saveData[saveData_index++] = (Actor.actors[ch.actorIndex].active) ? (byte) 1 : (byte) 0;
	}



	saveData[saveData_index++] = (byte) prop[0];
	saveData[saveData_index++] = (byte) prop[1];
	saveData[saveData_index++] = (byte) level;

	saveData[saveData_index++] = (byte) s_freeCount;
	for (int i = 0; i < s_freeCount; i++)
	{
		saveData[saveData_index++] = (byte) s_freeIDs[i];
	}

	// The count is not known until the loop ends, so its byte is reserved here and filled in
	// afterwards. Entries whose first value is -1 are skipped.
	int effect_index = saveData_index++;
	int effectCount = 0;
	for (int i = 0; i < ScreenManager.count; i++)
	{
		if (ScreenManager.entries[i][0] != -1)
		{
			saveData[saveData_index++] = (byte) ScreenManager.entries[i][0];
			saveData[saveData_index++] = (byte) ScreenManager.entries[i][1];
			saveData[saveData_index++] = (byte) ScreenManager.entries[i][2];
			saveData[saveData_index++] = (byte) ScreenManager.entries[i][3];

			effectCount++;
		}
	}
	saveData[effect_index] = (byte) effectCount;

	return saveData;
}

private void saveToRecordStore()
{
	try
	{
		// Deleting the store first leaves the new save as its only record, id 1, which is the
		// record loadFromRecordStore reads. A missing store throws, and that is ignored.
		RecordStore.deleteRecordStore("liu");
	}
	catch (RecordStoreException rse) { }

	try
	{
		RecordStore rs = RecordStore.openRecordStore("liu", true);

		byte[] save = buildSaveData();

		rs.addRecord(save, 0, save.length);
		rs.closeRecordStore();

		GameCanvas.setMessage("存储完毕");
	}
	catch (RecordStoreException ex)
	{
	}
}

private static Unit findPieceById(int pieceID)
{
	// active pieces
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Unit ch = (Unit) activeLayer.elementAt(i);
		if (ch.actorIndex == pieceID)
		{
			return ch;
		}
	}

	// enemy pieces
	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Unit ch = (Unit) enemyLayer.elementAt(i);
		if (ch.actorIndex == pieceID)
		{
			return ch;
		}
	}

	return null;
}

private static Unit findPieceBySlot(int actorSlot)
{
	// active pieces
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Unit ch = (Unit) activeLayer.elementAt(i);
		if (ch.slot == actorSlot)
		{
			return ch;
		}
	}

	// enemy pieces
	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Unit ch = (Unit) enemyLayer.elementAt(i);
		if (ch.slot == actorSlot)
		{
			return ch;
		}
	}

	return null;
}

private void loadFromRecordStore()
{
	if (recordStoreExists("liu"))
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("liu", false);
			recordData = rs.getRecord(1);
			// Uses the loaded bytes as the snapshot and clears snapshotPending, so drawDialog does
			// not replace them with a fresh one.
			snapshotData = recordData;
			snapshotPending = false;
			setState(5);
			resumed = true;
			// Byte 0 is the stage, as written first by buildSaveData.
			stage = recordData[0];
			statusText = "";
			countdown = 30;
			stateTimer = 0L;
			loadedFromSave = true;
		}
		catch (RecordStoreException ex)
		{
		}
		finally
		{
			try
			{
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (RecordStoreException ex)
			{
			}
		}
	}
}

private static boolean recordStoreExists(String name)
{
	// Returns null when the suite owns no stores.
	String[] names = RecordStore.listRecordStores();
	if (names != null)
	{
		for (byte i = 0; i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				return true;
			}
		}
	}
	return false;
}

private static void selectPieceById(int actorID)
{

	for (int i = 0; i < activeLayer.size(); i++)
	{
		Unit ch = (Unit) activeLayer.elementAt(i);

		if (ch.id == actorID)
		{
			cursorCol = ch.col;
			cursorRow = ch.row;
			currSelPiece = ch;
			lastSelPiece = currSelPiece;
			return;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Unit ch = (Unit) enemyLayer.elementAt(i);

		if (ch.id == actorID)
		{
			cursorCol = ch.col;
			cursorRow = ch.row;
			currSelPiece = ch;
			lastSelPiece = currSelPiece;
			return;
		}
	}
}

public static void showPieceMessage(int actorID, String s1)
{
	// In a robot round the current selection is used instead of actorID, so currSelPiece must
	// already be set.
	selectPieceById((!robotRound) ? actorID : currSelPiece.id);

	if (robotRound)
	{
		int huoTui = randomBetween(1, 6);
		int weapon2 = randomBetween(1, 6);
		s1 += (",得到火腿" + huoTui + "个" +
			", 老酒" + weapon2 + "瓶");

		prop[0] += huoTui;
		prop[1] += weapon2;
	}

	detailLines = wrapText(s1, 115, FONT_SMALL, 'A');
	// Five wrapped lines give 2.
	holdCounter = (detailLines.length - 1) / 2;
	fading = (robotRound || !enableMusic);
}

public static void setMessage(String message)
{
	dialogOpen = true;
	GameCanvas.message = message;
}

public static void setPieceActive(int pieceID, int pieceActive)
{
	Unit ch = null;
	// The loops do not stop at the first match. A match in the enemy layer replaces one found in
	// the active layer.
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Unit ch2 = (Unit) activeLayer.elementAt(i);
		if (ch2.id == pieceID)
		{
			ch = ch2;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Unit ch2 = (Unit) enemyLayer.elementAt(i);
		if (ch2.id == pieceID)
		{
			ch = ch2;
		}
	}

	if (ch == null)
	{
		return;
	}

	Actor.actors[ch.actorIndex].active = (pieceActive != 0);
}

public static void removePiece(int pieceID)
{
	Unit ch = null;
	Grid l = null;
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Unit ch2 = (Unit) activeLayer.elementAt(i);
		if (ch2.id == pieceID)
		{
			ch = ch2;
			l = activeLayer;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Unit ch2 = (Unit) enemyLayer.elementAt(i);
		if (ch2.id == pieceID)
		{
			ch = ch2;
			l = enemyLayer;
		}
	}

	if (ch == null)
	{
		return;
	}

	Actor.actors[ch.actorIndex].active = false;
	l.removeElement(ch);
	// The freed actor index goes back to the pool. Occupancy is cleared on the layer the piece
	// came from.
	s_freeIDs[s_freeCount++] = ch.actorIndex;

	l.occupied[ch.row][ch.col] = false;
}

public static void movePiece(int pieceID, int newCol, int newRow)
{
	Unit ch = null;
	Grid l = null;
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Unit ch2 = (Unit) activeLayer.elementAt(i);
		if (ch2.id == pieceID)
		{
			ch = ch2;
			l = activeLayer;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Unit ch2 = (Unit) enemyLayer.elementAt(i);
		if (ch2.id == pieceID)
		{
			ch = ch2;
			l = enemyLayer;
		}
	}

	if (ch == null)
	{
		return;
	}

	// The old cell is kept in lastX and lastY before it is overwritten.
	lastX = ch.col;
	lastY = ch.row;
	ch.col = newCol;
	ch.row = newRow;
	// Clearing before setting means a move onto the same cell still leaves it occupied.
	l.occupied[lastY][lastX] = false;
	l.occupied[ch.row][ch.col] = true;

	// cells are 24 pixels; the actor stands at the bottom centre of its cell
	Actor.actors[ch.actorIndex].pixelX = ch.col * 24 + 12;
	// col 3, row 2 puts the actor at pixel (84, 72).
	Actor.actors[ch.actorIndex].pixelY = ch.row * 24 + 24;
}

public static void setCell(int col, int row, int newTile)
{
	grid[row][col] = newTile;
	// Each cell holds two bytes. Col 2, row 1 on a 10-wide map writes byte 25.
	cellBytes[(row * mapWidth + col) * 2 + 1] = (byte) 191;
}

public static void queuePieceEffect(int pieceID, int targetPieceID, int effectID)
{
	for (int i = 0; i < activeLayer.size(); i++)
	{
		Unit ch = (Unit) activeLayer.elementAt(i);
		if (ch.id == pieceID)
		{
			currSelPiece = ch;
		}
	}

	for (int i = 0; i < enemyLayer.size(); i++)
	{
		Unit ch = (Unit) enemyLayer.elementAt(i);
		if (ch.id == pieceID)
		{
			currSelPiece = ch;
		}
	}

	effectEffectID = effectID;
	effectTargetPieceID = targetPieceID;
	effectPending = true;
}

private void drawDialog()
{
	if (effectPending)
	{
		playEffect(effectTargetPieceID, effectEffectID);
	}

	if (dialogOpen)
	{
		// A snapshot is taken only the first time a dialog opens while snapshotPending is set.
		if (snapshotPending)
		{
			snapshotPending = false;
			snapshotData = buildSaveData();
		}

		actionCompleted = true;

		// the box opens a little more each frame
		dialogHeight = dialogHeight < 10 ? dialogHeight + 2 : 25;
		graphics.setClip(0, 91, 176, dialogHeight);
		graphics.setColor(4530196);
		graphics.fillRect(0, 91, 176, 2);
		graphics.setColor(5141617);
		graphics.fillRect(0, 93, 176, 1);
		graphics.setColor(5141617);
		graphics.fillRect(0, 94, 176, 20);
		graphics.setColor(4530196);
		graphics.fillRect(0, 114, 176, 2);
		graphics.setColor(4530196);
		graphics.fillRect(0, 92, 2, 7 + dialogHeight);
		graphics.setColor(4530196);
		graphics.fillRect(174, 92, 2, 7 + dialogHeight);
		graphics.setColor(16777215);
		graphics.setFont(FONT_SMALL);
		// Anchor 17 is HCENTER | TOP, so the text is centred on x 88.
		graphics.drawString(message, 88, 95, 17);

		// Keys close the dialog only once stateTimer is past 100.
		if ((isKeyPressed(262144) || isKeyPressed(65568)) && stateTimer > 100L)
		{
			dialogOpen = false;
			if (missionFailed)
			{
				if (stage == 11)
				{
					isSendLoseToServer = true;
				}
				restartStage(false, 0);
				confirmed = true;
				stateTimer = 0L;
			}
		}
	}
}

public static void addPiece(int layerIndex, Unit piece)
{
	Grid layer;
	// Only 0 and 1 name a layer. Any other index drops the piece.
	switch (layerIndex)
	{
		case 0:
			layer = firstLayer;
			break;
		case 1:
			layer = secondLayer;
			break;
		default:
			return;
	}
	layer.add(piece);
}

private static synchronized boolean sendSms(String aText, String sn)
{
	// Any failure while opening, building or sending returns false.
	boolean ok = true;
	try
	{
		String url = "sms://" + sn;
		MessageConnection sc = (MessageConnection) Connector.open(url);
		TextMessage txt = (TextMessage) sc.newMessage("text");
		txt.setPayloadText(aText);
		sc.send(txt);
		sc.close();
	}
	catch (Exception e)
	{
		e.printStackTrace();
		ok = false;
	}
	return ok;
}
}
