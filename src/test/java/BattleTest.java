import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Stage 0 from a new game: the battle's jobs 1 to 7. */
public class BattleTest {
	private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
			FIRE = Emulator.FIRE, LSOFT = Emulator.LEFT_SOFT, RSOFT = Emulator.RIGHT_SOFT;
	private Emulator game;

	@After
	public void stopGame() {
		if (game != null) {
			game.stop();
		}
	}

	private String cursor() {
		return game.num("cursorCol") + "," + game.num("cursorRow");
	}

	/** The cell under the cursor sprite: the scroll plus its place in the view. */
	private String view() {
		return (game.num("movePixelX") + game.num("animPixelX")) / 24 + "," + (game.num("movePixelY") + game.num("animPixelY")) / 24;
	}

	private void move(int code) throws Exception {
		String from = cursor();
		game.hold(code, () -> !cursor().equals(from));
	}

	private void cursorOn(Object unit) throws Exception {
		game.waitFor("the panel", () -> game.gc("lastPiece") == unit && game.flag("hasTarget"), 5000);
	}

	/** Jumps to a unit with the right soft key (read while held) and opens its action ring. */
	private void select(Object unit) throws Exception {
		game.hold(RSOFT, () -> cursor().equals(game.get(unit, "col") + "," + game.get(unit, "row")));
		cursorOn(unit);
		game.press(FIRE);
		assertEquals(3, game.gc("state"));
		assertSame(unit, game.gc("currentUnit"));
	}

	private void closeDialog(String text) throws Exception {
		assertTrue(game.flag("dialogOpen"));
		assertEquals(text, game.gc("message"));
		game.waitFor("the dialog's 100 ms", () -> game.num("stateTimer") > 150, 2000);
		game.press(RSOFT);
		assertFalse(game.flag("dialogOpen"));
	}

	private void waitState(int state) throws Exception {
		game.waitFor("state " + state, () -> game.num("state") == state, 10000);
	}

	/** Chooses the facing and checks that the unit is done. */
	private void face(Object unit, int code) throws Exception {
		waitState(9);
		game.press(code);
		assertEquals(0, game.gc("state"));
		assertFalse((Boolean) game.get(unit, "active"));
		assertTrue((Boolean) game.get(game.sprite(unit), "flipY"));
	}

	@Test
	public void newGameLoadsTheStageScrollsTheIntroAndOpensOnTheFirstUnit() throws Exception {
		game = Emulator.toMenu(RSOFT);
		game.press(LEFT);
		game.call(game.canvas(), "keyPressed", FIRE);
		// The script's cmd 1 runs in the frame that reads the key.
		game.waitFor("the loading screen", () -> game.screen() == 5 && game.flag("hasProgress")
				&& game.get(game.canvas(), "pendingText") != null, 2000);
		game.call(game.canvas(), "keyReleased", FIRE);
		assertEquals(0, game.gc("stageIndex"));
		assertTrue(game.flag("storyScrolling"));
		game.waitFor("the intro", () -> game.screen() == 4, 5000);
		assertNotNull(game.gc("bgImage"));
		assertNotNull(game.gc("portraitImage"));
		assertNotNull(game.gc("bgmPlayer"));
		assertEquals(2, ((String[]) game.gc("storyLines")).length);
		// The map: rock (28) at (0,8), forest (35) at (1,9).
		assertEquals(28, ((int[][]) game.gc("baseTiles"))[8][0]);
		assertEquals(35, ((int[][]) game.gc("baseTiles"))[9][1]);
		// 刘邦 and 樊哙 on side 0; four bandits and, until the opening, the hidden 伏兵 on side 1.
		assertEquals(2, ((List<?>) game.gc("playerLayer")).size());
		assertEquals(5, ((List<?>) game.gc("computerLayer")).size());
		assertFalse((Boolean) game.get(game.sprite(game.unit(1, 4)), "active"));
		Object liu = game.unit(0, 0);
		assertEquals("刘邦", game.get(liu, "name"));
		assertTrue(((boolean[][]) game.get(game.gc("playerLayer"), "occupied"))[7][1]);
		assertNotNull(game.gc("viewBuffer"));
		int scroll = game.num("storyScroll");
		game.frames(3);
		assertTrue(game.num("storyScroll") < scroll);
		// The opening's speaker 匪兵 (3,3) has the cursor; the view stays on the first unit.
		game.waitFor("the intro to end", () -> game.flag("isAnimating"), 15000);
		assertEquals("3,3", cursor());
		assertEquals("1,7", view());
		game.waitFor("the portrait", () -> game.flag("isTransitioning"), 5000);
		assertEquals("1,7", view());
		game.waitForMap();
		assertEquals(4, ((List<?>) game.gc("computerLayer")).size());
		assertEquals(0, game.gc("state"));
		assertSame(game.gc("playerLayer"), game.gc("activeLayer"));
		assertEquals("1,7", cursor());
		cursorOn(liu);
	}

	@Test
	public void cursorScrollsTheViewShowsUnitsJumpsAndOpensTheStatusScreen() throws Exception {
		game = Emulator.toBattle();
		assertEquals(67, game.gc("cameraY"));
		move(RIGHT);
		assertFalse("no unit at (2,7), no panel", game.flag("hasTarget"));
		move(RIGHT);
		for (int i = 0; i < 4; i++) {
			move(UP);
		}
		Object bandit = game.unit(1, 0);
		cursorOn(bandit);
		assertEquals("3,3", cursor());
		assertEquals(0, game.gc("cameraY"));
		game.press('0');
		assertTrue(game.flag("statusScreenOpen"));
		assertSame(bandit, game.gc("hoverUnit"));
		assertEquals(game.get(bandit, "description"), String.join("", (String[]) game.gc("detailLines")));
		game.press(RSOFT);
		assertFalse(game.flag("statusScreenOpen"));
		// The nearest own unit that can still act.
		game.hold(RSOFT, () -> !cursor().equals("3,3"));
		assertEquals("4,3", cursor());
		cursorOn(game.unit(0, 1));
		// A scroll left between cells by a step change (12, then 8) snaps to its cell.
		game.set("GameCanvas", "paused", true);
		Thread.sleep(100);
		game.set("GameCanvas", "heldFrames", (byte) 0);
		int row = game.num("moveRow");
		game.set("GameCanvas", "movePixelY", row * 24 + 12);
		for (int i = 0; i < 3; i++) {
			game.call(game.canvas(), "updateScroll");
		}
		assertEquals(row * 24, game.gc("movePixelY"));
	}

	@Test
	public void selectShowsTheRangeWalksThePathAndCancelUndoesTheMove() throws Exception {
		game = Emulator.toBattle();
		Object liu = game.unit(0, 0);
		game.press(FIRE);
		assertEquals(3, game.gc("state"));
		game.press(FIRE);
		assertEquals(1, game.gc("state"));
		// 刘邦 (moveRange 5) has 4 to spend from (1,7); rock (0,8) is closed, forest costs 2.
		byte[][] range = (byte[][]) game.gc("rangeMap");
		assertArrayEquals(new byte[] {-1, 3, 2, 1, 0, -1, -1, -1, -1, -1}, range[8]);
		assertArrayEquals(new byte[] {0, 1, 0, 0, -1, -1, -1, -1, -1, -1}, range[9]);
		move(RIGHT);
		move(RIGHT);
		List<?> path = (List<?>) game.get(game.canvas(), "path");
		assertEquals(3, path.size());
		assertArrayEquals(new byte[] {7, 1}, (byte[]) path.get(2));
		game.press(FIRE);
		game.waitFor("a step of the walk", () -> game.num("state") == 2 && game.num("pixelX") > 24 && game.num("pixelX") < 72, 2000);
		assertFalse("the trail", ((List<?>) game.gc("effects")).isEmpty());
		waitState(3);
		assertEquals(3, game.get(liu, "col"));
		boolean[][] held = (boolean[][]) game.get(game.gc("playerLayer"), "occupied");
		assertTrue(held[7][3]);
		assertFalse(held[7][1]);
		// Each trail mark is drawn, the first one too: hitImage's frame 0 (white) in a 13x10 clip.
		game.set("GameCanvas", "paused", true);
		Thread.sleep(100);
		Image shot = Image.createImage(176, 220);
		Graphics g = shot.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		game.set("GameCanvas", "screenGraphics", g);
		game.set("GameCanvas", "effects", new Vector<>(Arrays.asList(
				new int[] {game.num("cameraX") - game.num("offsetX") + 50, game.num("cameraY") - game.num("offsetY") + 50, 0})));
		game.call(game.canvas(), "paintScene");
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, 56, 56, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		game.set("GameCanvas", "paused", false);
		game.frames(2);
		game.press(RSOFT);
		assertEquals(1, game.gc("state"));
		assertEquals(1, game.get(liu, "col"));
		assertTrue(held[7][1]);
		assertFalse(held[7][3]);
		game.press(RSOFT);
		assertEquals(3, game.gc("state"));
		game.press(RSOFT);
		assertEquals(0, game.gc("state"));
	}

	@Test
	public void ringOffersAttackSkillsItemsAndRestEachEndingWithTheFacing() throws Exception {
		game = Emulator.toBattle();
		Object liu = game.unit(0, 0), fan = game.unit(0, 1), bandit = game.unit(1, 0), chief = game.unit(1, 1);
		game.press(FIRE);
		// 刘邦 (L2) has learned only 回复 (row 0) and 赤霄斩 (row 1).
		game.press(LEFT);
		assertEquals(6, game.gc("state"));
		game.press(DOWN);
		game.press(DOWN);
		assertEquals(1, game.gc("selectedSkill"));
		assertArrayEquals(new String[] {"给敌方40点伤害"}, (String[]) game.gc("detailLines"));
		game.press(FIRE);
		closeDialog("敌人不在攻击范围内");
		game.press(UP);
		game.put(liu, "mp", 5);
		game.press(FIRE);
		closeDialog("技能点数不足");
		game.press(RSOFT);
		game.press(RIGHT);
		assertEquals(7, game.gc("state"));
		// 3 each, plus 1 to 6 each from the opening's reward (random).
		int[] itemCounts = ((int[]) game.gc("itemCounts")).clone();
		assertTrue(itemCounts[0] >= 4 && itemCounts[0] <= 9 && itemCounts[1] >= 4 && itemCounts[1] <= 9);
		game.press(FIRE);
		assertEquals(4, game.gc("state"));
		assertSame(liu, game.gc("target"));
		game.press(FIRE);
		face(liu, LEFT);
		assertArrayEquals("a 火腿 used", new int[] {itemCounts[0] - 1, itemCounts[1]}, (int[]) game.gc("itemCounts"));
		// The right soft key skips 刘邦, who is done. 樊哙's range stops at the bandit's cell.
		select(fan);
		assertEquals(-1, ((byte[][]) game.gc("rangeMap"))[3][3]);
		// The bandit faces left: 樊哙 at its back hits for sure.
		game.press(UP);
		assertSame(bandit, game.gc("target"));
		assertEquals(100, game.gc("hitChance"));
		game.press(RSOFT);
		assertEquals(3, game.gc("state"));
		// 强袭 reaches 二头目 two cells right and the bandit one left.
		game.press(LEFT);
		game.press(FIRE);
		assertSame(chief, game.gc("target"));
		game.press(UP);
		assertSame(bandit, game.gc("target"));
		game.press(UP);
		assertSame(chief, game.gc("target"));
		game.press(RSOFT);
		// Rest; with both units done the enemy side takes the turn after the facing.
		game.press(DOWN);
		waitState(9);
		game.press(RIGHT);
		assertSame(game.gc("computerLayer"), game.gc("activeLayer"));
	}

	@Test
	public void attackHitsDealsDamageGivesExperienceAndRemovesTheDefeated() throws Exception {
		game = Emulator.toBattle();
		Object fan = game.unit(0, 1), bandit = game.unit(1, 0);
		select(fan);
		// From its back the hit chance is 100; with 10 hp left the 55 of damage defeats it.
		game.put(bandit, "hp", 10);
		game.press(UP);
		game.press(FIRE);
		game.waitFor("the number", () -> game.flag("attackStarted"), 5000);
		assertFalse("a hit", game.flag("attackMissed"));
		assertEquals(55, game.gc("damage"));
		assertEquals(10, game.get(bandit, "hp"));
		waitState(8);
		assertEquals(10 - 55, game.get(bandit, "hp"));
		assertEquals(6 + 15, game.get(fan, "exp"));
		assertEquals(3, ((List<?>) game.gc("computerLayer")).size());
		assertFalse(((List<?>) game.gc("computerLayer")).contains(bandit));
		assertFalse(((boolean[][]) game.get(game.gc("computerLayer"), "occupied"))[3][3]);
		// The defeat runs script section 2: its panel holds the blink.
		game.waitFor("the panel", () -> game.flag("panelOpen"), 5000);
		assertTrue((Boolean) game.get(game.sprite(bandit), "active"));
		game.closePanel();
		game.waitFor("the blink", () -> !(Boolean) game.get(game.sprite(bandit), "active"), 3000);
		game.waitFor("the blink", () -> (Boolean) game.get(game.sprite(bandit), "active"), 3000);
		face(fan, LEFT);
		assertFalse((Boolean) game.get(game.sprite(bandit), "active"));
	}

	@Test
	public void endOfTurnLetsTheEnemyPlayThenStartsRoundTwo() throws Exception {
		game = Emulator.toBattle();
		game.press(LSOFT);
		assertTrue(game.flag("pauseMenuOpen"));
		assertEquals(0, game.gc("pauseSelection"));
		game.press(FIRE);
		assertFalse(game.flag("pauseMenuOpen"));
		assertSame(game.gc("computerLayer"), game.gc("activeLayer"));
		// 匪兵 (6,8) coming near runs script section 3: its panel holds the turn.
		game.waitFor("the panel", () -> game.flag("panelOpen"), 60000);
		assertSame(game.unit(1, 3), game.gc("currentUnit"));
		game.closePanel();
		game.waitFor("round 2", () -> game.flag("dialogOpen"), 60000);
		assertEquals(2, game.gc("round"));
		assertSame(game.gc("playerLayer"), game.gc("activeLayer"));
		// The bandit at 樊哙's back hits him for sure.
		assertTrue((Integer) game.get(game.unit(0, 1), "hp") < 140);
		for (Object u : (List<?>) game.gc("computerLayer")) {
			assertTrue((Boolean) game.get(u, "active"));
			assertFalse((Boolean) game.get(game.sprite(u), "flipY"));
		}
		closeDialog("第 2 回合");
		// The player's turn again: the game menu opens, and 退出游戏 (up from row 0) ends the game.
		game.press(LSOFT);
		game.press(UP);
		assertEquals(5, game.gc("pauseSelection"));
		game.call(game.canvas(), "keyPressed", FIRE);
		game.waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != game.midlet, 3000);
		assertFalse(game.flag("running"));
	}

	@Test
	public void gameMenuSavesTogglesMusicShowsHelpAndReturnsToTheMainMenu() throws Exception {
		game = Emulator.toBattle();
		game.press(LSOFT);
		game.press(DOWN);
		game.press(FIRE);
		assertFalse(game.flag("pauseMenuOpen"));
		RecordStore store = RecordStore.openRecordStore("liu", false);
		byte[] save = store.getRecord(1);
		store.closeRecordStore();
		assertEquals("stage 0, 6 units", "0,6", save[0] + "," + save[1]);
		closeDialog("存储完毕");
		game.press(LSOFT);
		assertTrue(game.flag("pauseMenuOpen"));
		game.press(DOWN);
		game.press(FIRE);
		assertTrue(game.flag("musicOn"));
		assertEquals("音乐 开", ((String[]) game.gc("menuLabels"))[2]);
		assertEquals(Player.STARTED, ((Player) game.gc("bgmPlayer")).getState());
		game.press(FIRE);
		assertFalse(game.flag("musicOn"));
		game.press(DOWN);
		game.press(FIRE);
		assertEquals(6, game.screen());
		game.press(RSOFT);
		assertEquals(4, game.screen());
		assertTrue(game.flag("pauseMenuOpen"));
		game.press(DOWN);
		game.press(FIRE);
		assertEquals(3, game.screen());
		assertNull(game.gc("playerLayer"));
		assertNull(((Object[]) game.get("Sprite", "sprites"))[5]);
	}
}
