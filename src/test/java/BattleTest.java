import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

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

	private Object gc(String field) {
		return game.get("GameCanvas", field);
	}

	private int num(String field) {
		return ((Number) gc(field)).intValue();
	}

	private boolean flag(String field) {
		return (Boolean) gc(field);
	}

	private Object of(Object target, String field) {
		return game.get(target, field);
	}

	private String cursor() {
		return num("cursorCol") + "," + num("cursorRow");
	}

	/** The cell under the cursor sprite: the scroll plus its place in the view. */
	private String view() {
		return (num("movePixelX") + num("animPixelX")) / 24 + "," + (num("movePixelY") + num("animPixelY")) / 24;
	}

	private Object unit(int side, int i) {
		return ((List<?>) gc(side == 0 ? "layerA" : "fogLayer")).get(i);
	}

	private Object sprite(Object unit) {
		return ((Object[]) game.get("Sprite", "sprites"))[(Integer) of(unit, "index")];
	}

	private void move(int code) throws Exception {
		String from = cursor();
		game.hold(code, () -> !cursor().equals(from));
	}

	private void cursorOn(Object unit) throws Exception {
		game.waitFor("the panel", () -> gc("lastPiece") == unit && flag("hasTarget"), 5000);
	}

	/** Jumps to a unit with the right soft key (read while held) and opens its action ring. */
	private void select(Object unit) throws Exception {
		game.hold(RSOFT, () -> cursor().equals(of(unit, "startValue") + "," + of(unit, "startMorale")));
		cursorOn(unit);
		game.press(FIRE);
		assertEquals(3, gc("state"));
		assertSame(unit, gc("player"));
	}

	private void closeDialog(String text) throws Exception {
		assertTrue(flag("dialogOpen"));
		assertEquals(text, gc("message"));
		game.waitFor("the dialog's 100 ms", () -> num("stateTimer") > 150, 2000);
		game.press(RSOFT);
		assertFalse(flag("dialogOpen"));
	}

	private void waitState(int state) throws Exception {
		game.waitFor("state " + state, () -> num("state") == state, 10000);
	}

	/** Chooses the facing and checks that the unit is done. */
	private void face(Object unit, int code) throws Exception {
		waitState(9);
		game.press(code);
		assertEquals(0, gc("state"));
		assertFalse((Boolean) of(unit, "active"));
		assertTrue((Boolean) of(sprite(unit), "flipY"));
	}

	@Test
	public void newGameLoadsTheStageScrollsTheIntroAndOpensOnTheFirstUnit() throws Exception {
		game = Emulator.toMenu(RSOFT);
		game.press(LEFT);
		game.call(game.canvas(), "keyPressed", FIRE);
		// The script's cmd 1 runs in the frame that reads the key.
		game.waitFor("the loading screen", () -> game.screen() == 5 && flag("hasProgress")
				&& of(game.canvas(), "pendingText") != null, 2000);
		game.call(game.canvas(), "keyReleased", FIRE);
		assertEquals(0, gc("stageIndex"));
		assertTrue(flag("busy2"));
		game.waitFor("the intro", () -> game.screen() == 4, 5000);
		assertNotNull(gc("bgImage"));
		assertNotNull(gc("portraitImage"));
		assertNotNull(gc("bgmPlayer"));
		assertEquals(2, ((String[]) gc("creditLines")).length);
		// The map: rock (28) at (0,8), forest (35) at (1,9).
		assertEquals(28, ((int[][]) gc("elevation"))[8][0]);
		assertEquals(35, ((int[][]) gc("elevation"))[9][1]);
		// 刘邦 and 樊哙 on side 0; four bandits and, until the opening, the hidden 伏兵 on side 1.
		assertEquals(2, ((List<?>) gc("layerA")).size());
		assertEquals(5, ((List<?>) gc("fogLayer")).size());
		assertFalse((Boolean) of(sprite(unit(1, 4)), "active"));
		Object liu = unit(0, 0);
		assertEquals("刘邦", of(liu, "name"));
		assertTrue(((boolean[][]) of(gc("layerA"), "occupied"))[7][1]);
		assertNotNull(gc("viewBuffer"));
		int scroll = num("menuIndex");
		game.frames(3);
		assertTrue(num("menuIndex") < scroll);
		// The opening's speaker 匪兵 (3,3) has the cursor; the view stays on the first unit.
		game.waitFor("the intro to end", () -> flag("isAnimating"), 15000);
		assertEquals("3,3", cursor());
		assertEquals("1,7", view());
		game.waitFor("the portrait", () -> flag("isTransitioning"), 5000);
		assertEquals("1,7", view());
		game.waitForMap();
		assertEquals(4, ((List<?>) gc("fogLayer")).size());
		assertEquals(0, gc("state"));
		assertSame(gc("layerA"), gc("activeLayer"));
		assertEquals("1,7", cursor());
		cursorOn(liu);
	}

	@Test
	public void cursorScrollsTheViewShowsUnitsJumpsAndOpensTheStatusScreen() throws Exception {
		game = Emulator.toBattle();
		assertEquals(67, gc("cameraY"));
		move(RIGHT);
		assertFalse("no unit at (2,7), no panel", flag("hasTarget"));
		move(RIGHT);
		for (int i = 0; i < 4; i++) {
			move(UP);
		}
		Object bandit = unit(1, 0);
		cursorOn(bandit);
		assertEquals("3,3", cursor());
		assertEquals(0, gc("cameraY"));
		game.press('0');
		assertTrue(flag("busy"));
		assertSame(bandit, gc("hoverUnit"));
		assertEquals(of(bandit, "description"), String.join("", (String[]) gc("detailLines")));
		game.press(RSOFT);
		assertFalse(flag("busy"));
		// The nearest own unit that can still act.
		game.hold(RSOFT, () -> !cursor().equals("3,3"));
		assertEquals("4,3", cursor());
		cursorOn(unit(0, 1));
	}

	@Test
	public void selectShowsTheRangeWalksThePathAndCancelUndoesTheMove() throws Exception {
		game = Emulator.toBattle();
		Object liu = unit(0, 0);
		game.press(FIRE);
		assertEquals(3, gc("state"));
		game.press(FIRE);
		assertEquals(1, gc("state"));
		// 刘邦 (armorClass 5) has 4 to spend from (1,7); rock (0,8) is closed, forest costs 2.
		byte[][] range = (byte[][]) gc("terrain");
		assertArrayEquals(new byte[] {-1, 3, 2, 1, 0, -1, -1, -1, -1, -1}, range[8]);
		assertArrayEquals(new byte[] {0, 1, 0, 0, -1, -1, -1, -1, -1, -1}, range[9]);
		move(RIGHT);
		move(RIGHT);
		List<?> path = (List<?>) of(game.canvas(), "path");
		assertEquals(3, path.size());
		assertArrayEquals(new byte[] {7, 1}, (byte[]) path.get(2));
		game.press(FIRE);
		game.waitFor("a step of the walk", () -> num("state") == 2 && num("pixelX") > 24 && num("pixelX") < 72, 2000);
		assertFalse("the trail", ((List<?>) gc("effects")).isEmpty());
		waitState(3);
		assertEquals(3, of(liu, "startValue"));
		boolean[][] held = (boolean[][]) of(gc("layerA"), "occupied");
		assertTrue(held[7][3]);
		assertFalse(held[7][1]);
		game.press(RSOFT);
		assertEquals(1, gc("state"));
		assertEquals(1, of(liu, "startValue"));
		assertTrue(held[7][1]);
		assertFalse(held[7][3]);
		game.press(RSOFT);
		assertEquals(3, gc("state"));
		game.press(RSOFT);
		assertEquals(0, gc("state"));
	}

	@Test
	public void ringOffersAttackSkillsItemsAndRestEachEndingWithTheFacing() throws Exception {
		game = Emulator.toBattle();
		Object liu = unit(0, 0), fan = unit(0, 1), bandit = unit(1, 0), chief = unit(1, 1);
		game.press(FIRE);
		// 刘邦 (L2) has learned only 回复 (row 0) and 赤霄斩 (row 1).
		game.press(LEFT);
		assertEquals(6, gc("state"));
		game.press(DOWN);
		game.press(DOWN);
		assertEquals(1, gc("selectedSkill"));
		assertArrayEquals(new String[] {"给敌方40点伤害"}, (String[]) gc("detailLines"));
		game.press(FIRE);
		closeDialog("敌人不在攻击范围内");
		game.press(UP);
		game.put(liu, "mp", 5);
		game.press(FIRE);
		closeDialog("技能点数不足");
		game.press(RSOFT);
		game.press(RIGHT);
		assertEquals(7, gc("state"));
		// 3 each, plus 1 to 6 each from the opening's reward (random).
		int[] ammo = ((int[]) gc("ammo")).clone();
		assertTrue(ammo[0] >= 4 && ammo[0] <= 9 && ammo[1] >= 4 && ammo[1] <= 9);
		game.press(FIRE);
		assertEquals(4, gc("state"));
		assertSame(liu, gc("target"));
		game.press(FIRE);
		face(liu, LEFT);
		assertArrayEquals("a 火腿 used", new int[] {ammo[0] - 1, ammo[1]}, (int[]) gc("ammo"));
		// The right soft key skips 刘邦, who is done. 樊哙's range stops at the bandit's cell.
		select(fan);
		assertEquals(-1, ((byte[][]) gc("terrain"))[3][3]);
		// The bandit faces left: 樊哙 at its back hits for sure.
		game.press(UP);
		assertSame(bandit, gc("target"));
		assertEquals(100, gc("hitChance"));
		game.press(RSOFT);
		assertEquals(3, gc("state"));
		// 强袭 reaches 二头目 two cells right and the bandit one left.
		game.press(LEFT);
		game.press(FIRE);
		assertSame(chief, gc("target"));
		game.press(UP);
		assertSame(bandit, gc("target"));
		game.press(UP);
		assertSame(chief, gc("target"));
		game.press(RSOFT);
		// Rest; with both units done the enemy side takes the turn after the facing.
		game.press(DOWN);
		waitState(9);
		game.press(RIGHT);
		assertSame(gc("fogLayer"), gc("activeLayer"));
	}

	@Test
	public void attackHitsDealsDamageGivesExperienceAndRemovesTheDefeated() throws Exception {
		game = Emulator.toBattle();
		Object fan = unit(0, 1), bandit = unit(1, 0);
		select(fan);
		// From its back the hit chance is 100; with 10 hp left the 55 of damage defeats it.
		game.put(bandit, "hp", 10);
		game.press(UP);
		game.press(FIRE);
		game.waitFor("the number", () -> flag("attackStarted"), 5000);
		assertFalse("a hit", flag("canFire"));
		assertEquals(55, gc("damage"));
		assertEquals(10, of(bandit, "hp"));
		waitState(8);
		assertEquals(10 - 55, of(bandit, "hp"));
		assertEquals(6 + 15, of(fan, "exp"));
		assertEquals(3, ((List<?>) gc("fogLayer")).size());
		assertFalse(((List<?>) gc("fogLayer")).contains(bandit));
		assertFalse(((boolean[][]) of(gc("fogLayer"), "occupied"))[3][3]);
		// The defeat runs script section 2: its panel holds the blink.
		game.waitFor("the panel", () -> flag("active"), 5000);
		assertTrue((Boolean) of(sprite(bandit), "active"));
		game.closePanel();
		game.waitFor("the blink", () -> !(Boolean) of(sprite(bandit), "active"), 3000);
		game.waitFor("the blink", () -> (Boolean) of(sprite(bandit), "active"), 3000);
		face(fan, LEFT);
		assertFalse((Boolean) of(sprite(bandit), "active"));
	}

	@Test
	public void endOfTurnLetsTheEnemyPlayThenStartsRoundTwo() throws Exception {
		game = Emulator.toBattle();
		game.press(LSOFT);
		assertTrue(flag("muted"));
		assertEquals(0, gc("pauseSelection"));
		game.press(FIRE);
		assertFalse(flag("muted"));
		assertSame(gc("fogLayer"), gc("activeLayer"));
		// 匪兵 (6,8) coming near runs script section 3: its panel holds the turn.
		game.waitFor("the panel", () -> flag("active"), 60000);
		assertSame(unit(1, 3), gc("player"));
		game.closePanel();
		game.waitFor("round 2", () -> flag("dialogOpen"), 60000);
		assertEquals(2, gc("stage"));
		assertSame(gc("layerA"), gc("activeLayer"));
		// The bandit at 樊哙's back hits him for sure.
		assertTrue((Integer) of(unit(0, 1), "hp") < 140);
		for (Object u : (List<?>) gc("fogLayer")) {
			assertTrue((Boolean) of(u, "active"));
			assertFalse((Boolean) of(sprite(u), "flipY"));
		}
		closeDialog("第 2 回合");
		// The player's turn again: the game menu opens, and 退出游戏 (up from row 0) ends the game.
		game.press(LSOFT);
		game.press(UP);
		assertEquals(5, gc("pauseSelection"));
		game.call(game.canvas(), "keyPressed", FIRE);
		game.waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != game.midlet, 3000);
		assertFalse(flag("running"));
	}

	@Test
	public void gameMenuSavesTogglesMusicShowsHelpAndReturnsToTheMainMenu() throws Exception {
		game = Emulator.toBattle();
		game.press(LSOFT);
		game.press(DOWN);
		game.press(FIRE);
		assertFalse(flag("muted"));
		RecordStore store = RecordStore.openRecordStore("liu", false);
		byte[] save = store.getRecord(1);
		store.closeRecordStore();
		assertEquals("stage 0, 6 units", "0,6", save[0] + "," + save[1]);
		closeDialog("存储完毕");
		game.press(LSOFT);
		assertTrue(flag("muted"));
		game.press(DOWN);
		game.press(FIRE);
		assertTrue(flag("musicOn"));
		assertEquals("音乐 开", ((String[]) gc("menuLabels"))[2]);
		assertEquals(Player.STARTED, ((Player) gc("bgmPlayer")).getState());
		game.press(FIRE);
		assertFalse(flag("musicOn"));
		game.press(DOWN);
		game.press(FIRE);
		assertEquals(6, game.screen());
		game.press(RSOFT);
		assertEquals(4, game.screen());
		assertTrue(flag("muted"));
		game.press(DOWN);
		game.press(FIRE);
		assertEquals(3, game.screen());
		assertNull(gc("layerA"));
		assertNull(((Object[]) game.get("Sprite", "sprites"))[5]);
	}
}
