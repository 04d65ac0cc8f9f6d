import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** The stage-0 script (make_resources.py SCRIPT) and the interpreter. Ids: 刘邦 1, 樊哙 2, 匪兵 A 3, B 6, 伏兵 7. */
public class ScriptTest {
	private static final int LEFT = Emulator.LEFT, UP = Emulator.UP, DOWN = Emulator.DOWN,
			FIRE = Emulator.FIRE, LSOFT = Emulator.LEFT_SOFT, RSOFT = Emulator.RIGHT_SOFT;
	private Emulator game;

	@After
	public void stopGame() {
		if (game != null) {
			game.stop();
		}
	}

	private Object sp(String field) {
		return game.get("ScriptPlayer", field);
	}

	private String cell(Object unit) { // col,row
		return game.get(unit, "col") + "," + game.get(unit, "row");
	}

	/** grid[0][0] and its layer-B byte */
	private String cellAt00() {
		return ((int[][]) game.gc("overlayTiles"))[0][0] + "," + ((byte[]) game.gc("cellBytes"))[1];
	}

	private String text() {
		return String.join("", (String[]) game.gc("detailLines"));
	}

	private void at(int section, int command) {
		game.set("ScriptPlayer", "scriptIndex", (short) section);
		game.set("ScriptPlayer", "commandIndex", (short) command);
	}

	private String pc() {
		return sp("scriptIndex") + "," + sp("commandIndex") + "," + sp("stackTop");
	}

	/** New game; the round-1 row runs the opening on the first map frame, during the intro. */
	private void newGame() throws Exception {
		game.pick(4);
		game.waitFor("the opening's first panel", () -> game.screen() == 4 && game.flag("storyScrolling") && game.flag("messagePending"), 10000);
		// halt() runs a gc before the index steps on: let the frame end.
		game.frames(2);
	}

	private void waitPanel() throws Exception {
		game.waitFor("a panel", () -> game.flag("panelOpen"), 30000);
	}

	@Test
	public void openingRunsEachCommandWhereTheScriptUsesIt() throws Exception {
		game = Emulator.toMenu(RSOFT);
		newGame();
		Object liu = game.unit(0, 0), a = game.unit(1, 0), b = game.unit(1, 3), x = game.unit(1, 4);
		assertEquals("63,-1", cellAt00());
		// Section 0 wrote rows 0, 1 (round 1, fired and cleared); the opening rows 2, 3 and the slots.
		assertEquals("[[1, 4, 0, 6], [0, 1, 1, 1], [1, 2, 3, 2], [2, 3, 6, 3]]",
				Arrays.deepToString(Arrays.copyOf((int[][]) sp("optionTable"), 4)));
		assertEquals("4,2,3", sp("recordCount") + "," + game.get(a, "slot") + "," + game.get(b, "slot"));
		// Halted after its first cmd 2; the panel waits for the camera, frozen in the intro.
		assertEquals("1,3,0", pc());
		assertFalse((Boolean) sp("running"));
		assertTrue(game.flag("messagePending") && !game.flag("panelOpen"));
		assertEquals("匪兵：哪里走！", text());
		assertEquals(0, game.gc("messagePagesLeft"));
		assertFalse("the 伏兵 is hidden", (Boolean) game.get(game.sprite(x), "active"));
		assertNull(((Object[]) sp("scripts"))[5]);
		assertArrayEquals(new int[] {3, 3}, (int[]) game.gc("itemCounts"));
		// One page; a five-line text (same speaker, the game's call) pages two lines a key.
		game.call(game.canvas(), "showPieceMessage", 3, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
		assertEquals(5, ((String[]) game.gc("detailLines")).length);
		game.press(LSOFT);
		waitPanel();
		assertSame("the speaker's portrait", a, game.gc("currentUnit"));
		assertEquals(0, game.gc("state"));
		for (int page = 1; page <= 2; page++) {
			while ((Integer) game.gc("messagePage") != page) {
				game.press(FIRE);
			}
			assertEquals(2 - page, game.gc("messagePagesLeft"));
			assertTrue(game.flag("panelOpen"));
		}
		game.closePanel();
		game.waitFor("cmd 8, 5, 6", () -> game.flag("scriptedMove") && !(Boolean) sp("running"), 10000);
		assertTrue((Boolean) game.get(game.sprite(x), "active"));
		assertTrue("cmd 8 falls through to 9", game.flag("bonusRound"));
		assertSame(x, game.gc("currentUnit"));
		assertEquals("9,2", cell(x));
		while (game.flag("scriptedMove")) {
			assertFalse("the script waits for the walk", (Boolean) sp("running"));
			Thread.sleep(5);
		}
		assertEquals("7,2", cell(x));
		assertEquals("180,72,3", game.get(game.sprite(x), "x") + "," + game.get(game.sprite(x), "y") + "," + game.get(game.sprite(x), "animId"));
		// cmd 9 then 2: spoken by the current player, it adds N 火腿 and M 老酒.
		waitPanel();
		assertSame(x, game.gc("currentUnit"));
		Matcher m = Pattern.compile("伏兵：粮草归你们了,得到火腿([1-6])个, 老酒([1-6])瓶").matcher(text());
		assertTrue(text(), m.matches());
		int ham = Integer.parseInt(m.group(1)), wine = Integer.parseInt(m.group(2));
		assertArrayEquals(new int[] {3 + ham, 3 + wine}, (int[]) game.gc("itemCounts"));
		game.closePanel();
		// 10, -1 (passes), -2 4 (-1 fails and skips 5[1,0,11], -5 5, -6 0, -3), 11, 7.
		game.waitFor("the box", () -> game.flag("dialogOpen"), 10000);
		assertEquals("击败所有敌人", game.gc("message"));
		assertEquals("0,-65", cellAt00());
		assertEquals("1,7", cell(liu));
		assertNotNull(((Object[]) sp("scripts"))[5]);
		assertNull(((Object[]) sp("scripts"))[0]);
		// -3 returned to the command after the call: 11 removed the 伏兵.
		assertFalse(((List<?>) game.gc("computerLayer")).contains(x));
		assertFalse((Boolean) game.get(game.sprite(x), "active"));
		game.waitFor("the snapshot", () -> !game.flag("firstRun"), 5000);
		assertEquals("1,13,0", pc());
		byte[] save = (byte[]) game.gc("saveBuffer2");
		assertEquals("stage 0, 6 units", "0,6", save[0] + "," + save[1]);
		// After the units: itemCounts, round 1, one freed sprite (11), the 4 rows.
		assertArrayEquals(new byte[] {(byte) (3 + ham), (byte) (3 + wine), 1, 1, 11, 4, 1, 4, 0, 6, 0, 1, 1, 1, 1, 2, 3,
				2, 2, 3, 6, 3}, Arrays.copyOfRange(save, 74, 96));
	}

	@Test
	public void dialogsOffSkipTheSpeechButNotTheRewardOrTheBox() throws Exception {
		game = Emulator.toMenu(RSOFT);
		game.pick(3);
		game.press(DOWN);
		game.press(FIRE);
		game.press(RSOFT);
		assertTrue("对话 关", game.flag("dialogsOff"));
		newGame();
		Object a = game.unit(1, 0), x = ((Object[]) game.get("Sprite", "sprites"))[11];
		// The opening ran at once: cmd 2 and 6 did not halt, only the box.
		assertEquals("1,13,0", pc());
		assertTrue(game.flag("dialogOpen"));
		assertEquals("击败所有敌人", game.gc("message"));
		assertEquals("moved to (7,2), removed", "180,72,false", game.get(x, "x") + "," + game.get(x, "y") + "," + game.get(x, "active"));
		assertEquals(4, ((List<?>) game.gc("computerLayer")).size());
		// The one panel is the reward, spoken by the last speaker, 匪兵 A (cmd 6 set no player).
		game.press(LSOFT);
		waitPanel();
		assertSame(a, game.gc("currentUnit"));
		assertTrue(text(), text().startsWith("伏兵：粮草归你们了,得到火"));
		// The box shows under it (its first frame took the snapshot); one key closes both.
		assertTrue(game.flag("dialogOpen"));
		assertFalse(game.flag("firstRun"));
		game.closePanel();
		assertEquals("1,13,0", pc());
	}

	@Test
	public void defeatAndApproachEventsRunTheirSections() throws Exception {
		game = Emulator.toBattle();
		Object liu = game.unit(0, 0), fan = game.unit(0, 1), a = game.unit(1, 0), b = game.unit(1, 3);
		game.set("GameCanvas", "paused", true);
		Thread.sleep(100);
		game.put(a, "hp", 1);
		game.set("GameCanvas", "cursorCol", 4);
		game.set("GameCanvas", "cursorRow", 3);
		game.set("GameCanvas", "paused", false);
		game.waitFor("the cursor on 樊哙", () -> game.gc("lastPiece") == fan && game.flag("hasTarget"), 5000);
		game.press(FIRE);
		assertEquals(3, game.gc("state"));
		game.press(UP);
		// A faces left: 樊哙 at its back hits for sure.
		assertEquals("4,100", game.gc("state") + "," + game.gc("hitChance"));
		assertSame(a, game.gc("target"));
		game.press(FIRE);
		waitPanel();
		assertEquals(8, game.gc("state"));
		assertSame("the portrait's", a, game.gc("target"));
		assertEquals("匪兵：我不行了……", text());
		assertEquals("[-1, 2, 3, 2],-1", Arrays.toString(((int[][]) sp("optionTable"))[2]) + "," + game.get(a, "slot"));
		game.closePanel();
		game.waitFor("the resumed script", () -> !game.flag("scriptResumePending"), 5000);
		game.frames(2);
		assertEquals("-4 ended the section before its move", "1,7", cell(liu));
		assertEquals("2,4,0", pc());
		game.waitFor("the facing", () -> (Integer) game.gc("state") == 9, 10000);
		game.press(LEFT);
		// 回合结束, the game menu's first item.
		game.press(LSOFT);
		game.press(FIRE);
		waitPanel();
		assertSame(b, game.gc("currentUnit"));
		assertEquals("匪兵：杀啊！", text());
		assertEquals("[-1, 3, 6, 3],-1", Arrays.toString(((int[][]) sp("optionTable"))[3]) + "," + game.get(b, "slot"));
		game.closePanel();
		game.waitFor("round 2", () -> game.flag("dialogOpen") && "第 2 回合".equals(game.gc("message")), 60000);
	}

	/** On the paused intro (the opening halted at its first panel). 5.hy's one variable is 1. */
	@Test
	public void interpreterConditionsCallsReturnsAndRecords() throws Exception {
		game = Emulator.toMenu(RSOFT);
		newGame();
		game.set("GameCanvas", "paused", true);
		Thread.sleep(100);
		Object app = game.get(game.canvas(), "scriptPlayer"), a = game.unit(1, 0), b = game.unit(1, 3);
		// Literals 0, 1, 2 against variable 0 (type 10), for ops 10 to 16: == != < > <= >=, other.
		StringBuilder ops = new StringBuilder();
		for (int op = 10; op <= 16; op++) {
			ops.append(' ');
			for (int left = 0; left <= 2; left++) {
				ops.append((Boolean) game.call(app, "evaluateCondition", 11, left, op, 10, 0) ? 'T' : 'F');
			}
		}
		assertEquals(" FTF TFT TFF FFT TTF FTT FFF", ops.toString());
		assertTrue("variable on the left: 1 > 0", (Boolean) game.call(app, "evaluateCondition", 10, 0, 13, 11, 0));
		// A failed condition adds its jump (advance() adds 1 more); a passed one leaves the index.
		short[][][] scripts = (short[][][]) sp("scripts");
		game.call(app, "loadSection", 4, true);
		at(4, 0); // V == 2, jump 1
		game.call(app, "skipBranch");
		assertEquals("4,1,0", pc());
		at(1, 9); // V == 1, jump 1
		game.call(app, "skipBranch");
		assertEquals("1,9,0", pc());
		// ANDed: V == 1 passes, 5 < 3 fails, jump 2. Section 5 becomes {that, cmd 9}.
		scripts[5] = new short[][] {{-1, 2, 10, 0, 10, 11, 1, 11, 5, 12, 11, 3, 2}, {9, 0}};
		at(5, 0);
		game.call(app, "skipBranch");
		assertEquals("5,2,0", pc());
		// -2 4 at (1,10) pushes (1,10) and starts 4; its -3 returns to the command after the call.
		at(1, 10);
		game.call(app, "executeCommand");
		assertEquals("4,0,1", pc());
		assertArrayEquals(new short[] {1, 10}, ((short[][]) sp("returnStack"))[0]);
		at(4, 4);
		game.call(app, "executeCommand");
		assertEquals("1,11,0", pc());
		// Falling off the end of a called section (5, after cmd 9) returns there too.
		((short[]) sp("params"))[0] = 5;
		at(1, 10);
		game.call(app, "pushReturn");
		assertEquals("5,0,1", pc());
		at(5, 1);
		game.call(app, "executeCommand");
		assertEquals("1,11,0", pc());
		// With an empty stack -3 halts where it is.
		game.set("ScriptPlayer", "running", true);
		at(4, 4);
		game.call(app, "executeCommand");
		assertEquals("4,4,0", pc());
		assertFalse((Boolean) sp("running"));
		// cmd 3 writes row recordCount; kinds 2, 3 bind the unit's slot to it, kind 4 sets stageEndRecord.
		game.set("ScriptPlayer", "recordCount", 7);
		for (int[] c : new int[][] {{1, 0}, {1, 1}, {0, 0}}) { // 3[1,2,3,2] 3[2,3,6,3] 3[1,4,0,6]
			at(c[0], c[1]);
			game.call(app, "executeCommand");
		}
		assertEquals("[[1, 2, 3, 2], [2, 3, 6, 3], [1, 4, 0, 6]]",
				Arrays.deepToString(Arrays.copyOfRange((int[][]) sp("optionTable"), 7, 10)));
		assertEquals("7,8,9,10", game.get(a, "slot") + "," + game.get(b, "slot") + "," + game.get(game.canvas(), "stageEndRecord") + ","
				+ sp("recordCount"));
		// At most 10 rows: an 11th throws inside the command, which neither writes nor steps on.
		at(1, 0);
		game.call(app, "executeCommand");
		assertEquals("1,0,0", pc());
		assertEquals("7,10", game.get(a, "slot") + "," + sp("recordCount"));
		// A released section is loaded again when run: 4 runs to its -3, which halts.
		game.call(app, "releaseSection", 4);
		assertNull(scripts[4]);
		game.call(app, "jumpToScript", 4);
		game.call(app, "run");
		assertNotNull(scripts[4]);
		assertEquals("4,4,0", pc());
	}
}
