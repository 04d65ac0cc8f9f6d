import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The stage flow of issue 5: stage end and carry-over, leader lost, purchase, epilogue, save and
 * continue. Script ids: 刘邦 1, 樊哙 2; enemies 匪兵 A 3 (3,3), 二头目 4, 力士 5, 匪兵 B 6; 伏兵 7 (sprite 11) leaves in
 * the opening. Gate stages 1, 2, 3 and 11 have no enemy, so they end on their first player turn.
 */
public class StageFlowTest {
	private static final int LEFT = Emulator.LEFT, DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, LSOFT = Emulator.LEFT_SOFT,
			RSOFT = Emulator.RIGHT_SOFT;
	private Emulator game;

	@After
	public void stopGame() {
		org.microemu.cldc.sms.Connection.paid = false;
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

	private Object unit(int side, int i) {
		return ((List<?>) gc(side == 0 ? "layerA" : "fogLayer")).get(i);
	}

	private Object sprite(Object unit) {
		return ((Object[]) game.get("Sprite", "sprites"))[(Integer) of(unit, "index")];
	}

	private Object call(String method, Object... args) {
		return game.call(game.canvas(), method, args);
	}

	private void pause(boolean on) throws InterruptedException {
		game.set("GameCanvas", "paused", on);
		Thread.sleep(150);
	}

	private void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
		game.waitFor(what, condition, 30000);
	}

	/** From the main menu: a new game (item 4, or 5 without a save), the intro skipped, the opening closed. */
	private void newGame(int item) throws Exception {
		while (num("menuSelection") != item) {
			game.press(LEFT);
		}
		game.press(FIRE);
		waitFor("the intro", () -> game.screen() == 4 && flag("busy2"));
		game.press(LSOFT);
		game.waitForMap();
	}

	/** Removes the four enemies on the paused map; the next player-turn frame ends the stage. */
	private void clearStage0() throws Exception {
		pause(true);
		for (int id = 3; id <= 6; id++) {
			call("removePiece", id);
		}
		pause(false);
	}

	/** Waits for the box, closes it with FIRE once its 100 ms have passed. */
	private void closeBox(String text) throws Exception {
		waitFor(text, () -> flag("dialogOpen"));
		assertEquals(text, gc("message"));
		game.waitFor("the box's 100 ms", () -> num("stateTimer") > 150, 2000);
		game.press(FIRE);
	}

	/** Closes "本关结束" and waits for the next stage's own "本关结束". */
	private void endStageTo(int next) throws Exception {
		closeBox("本关结束");
		waitFor("stage " + next, () -> num("stageIndex") == next && game.screen() == 4 && flag("dialogOpen"));
	}

	/** 刘邦 left of 匪兵 A with 1 hp, facing away from it: A's attack hits for sure and defeats him. */
	private void leaderFalls(Object liu) throws Exception {
		pause(true);
		call("movePiece", 1, 2, 3);
		game.put(liu, "hp", 1);
		game.call(sprite(liu), "setAnimation", 7, true);
		pause(false);
		game.press(LSOFT);
		game.press(FIRE);
		long end = System.currentTimeMillis() + 60000;
		while (!flag("isLocked") && System.currentTimeMillis() < end) {
			if (flag("active")) {
				game.press(FIRE);
			}
			Thread.sleep(50);
		}
		assertTrue("重 玩 本 关?", flag("isLocked"));
		assertEquals(6, game.screen());
	}

	private void pauseItem(int item) throws Exception {
		assertTrue("the game menu", flag("muted"));
		while (num("pauseSelection") != item) {
			game.press(DOWN);
		}
		game.press(FIRE);
	}

	private byte[] scRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("sc", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void stageClearedCarriesLevelsAndExperienceIntoTheNextStage() throws Exception {
		game = Emulator.toMenu(RSOFT);
		game.set("GameCanvas", "finalStage2", 15);
		newGame(4);
		Object liu = unit(0, 0);
		game.put(liu, "level", 5);
		game.put(liu, "exp", 42);
		clearStage0();
		closeBox("本关结束");
		assertTrue("the transition", flag("returning"));
		waitFor("stage 1", () -> num("stageIndex") == 1 && game.screen() == 4 && flag("dialogOpen"));
		assertEquals("本关结束", gc("message"));
		// Stage 1's sprite set makes both units L0; the stage-0 values come through, hp full at L5.
		liu = unit(0, 0);
		assertEquals("5,42,175", of(liu, "level") + "," + of(liu, "exp") + "," + of(liu, "hp"));
		assertEquals(2, of(unit(0, 1), "level"));
	}

	@Test
	public void leaderLostOffersTheReplayWhichRestoresTheFirstBoxSnapshot() throws Exception {
		game = Emulator.toBattle();
		Object liu = unit(0, 0);
		int hp = (Integer) of(liu, "hp");
		int[] ammo = ((int[]) gc("ammo")).clone();
		leaderFalls(liu);
		game.press(LSOFT);
		waitFor("the replay", () -> game.screen() == 4 && !flag("isLocked") && !flag("hasStateData"));
		game.frames(2);
		liu = unit(0, 0);
		assertEquals("1,7," + hp, of(liu, "startValue") + "," + of(liu, "startMorale") + "," + of(liu, "hp"));
		// The opening's reward and the removed 伏兵 show the snapshot (a fresh load: 3,3 and 5 enemies).
		assertArrayEquals(ammo, (int[]) gc("ammo"));
		assertEquals(4, ((List<?>) gc("fogLayer")).size());
		leaderFalls(liu);
		game.press(RSOFT);
		assertEquals(3, game.screen());
		assertFalse(flag("isLocked"));
	}

	@Test
	public void purchaseAfterTheLastStageBoughtFailsUnpaidAndLoadsTheNextStageWhenPaid() throws Exception {
		game = Emulator.toMenu(RSOFT);
		newGame(4);
		game.put(unit(0, 0), "level", 7);
		clearStage0();
		closeBox("本关结束");
		waitFor("the offer", () -> flag("gameWon"));
		assertEquals(6, game.screen());
		// The stand-in answers unpaid: the send fails.
		game.press(LSOFT);
		assertTrue("定购失败再次定购?", flag("purchaseFailed"));
		assertFalse(flag("gameWon"));
		game.press(LSOFT);
		assertTrue("offered again", flag("gameWon"));
		game.press(RSOFT);
		assertEquals(3, game.screen());
		assertFalse(flag("gameWon"));
		assertEquals(0, gc("finalStage2"));
		assertArrayEquals(new byte[] {0}, scRecord());
		// A new game after the decline starts from the stage's own levels (刘邦 L2), not the carry-over.
		newGame(4);
		assertEquals(2, of(unit(0, 0), "level"));
		clearStage0();
		closeBox("本关结束");
		waitFor("the offer", () -> flag("gameWon"));
		org.microemu.cldc.sms.Connection.paid = true;
		game.press(LSOFT);
		waitFor("stage 1", () -> num("stageIndex") == 1 && game.screen() == 4 && flag("dialogOpen"));
		assertArrayEquals(new byte[] {2}, scRecord());
		// Stage 2 is the next gate; its purchase adds stages 4 to 12.
		endStageTo(2);
		closeBox("本关结束");
		waitFor("the offer", () -> flag("gameWon"));
		assertEquals(2, gc("stageIndex"));
		game.press(LSOFT);
		waitFor("stage 3", () -> num("stageIndex") == 3 && game.screen() == 4 && flag("dialogOpen"));
		assertArrayEquals(new byte[] {15}, scRecord());
	}

	@Test
	public void clearingTheFinalStageScrollsTheEpilogueUntilAKey() throws Exception {
		game = Emulator.toMenu(RSOFT);
		game.set("GameCanvas", "finalStage2", 15);
		newGame(4);
		clearStage0();
		endStageTo(1);
		endStageTo(2);
		endStageTo(3);
		endStageTo(11);
		closeBox("本关结束");
		waitFor("the epilogue", () -> flag("gameOver2") && gc("creditLines") != null);
		assertEquals(6, game.screen());
		assertTrue(((String[]) gc("creditLines"))[0].startsWith("  汉元年"));
		int scroll = num("menuIndex");
		game.frames(3);
		assertTrue(num("menuIndex") < scroll);
		game.press(FIRE);
		assertEquals(3, game.screen());
		assertFalse(flag("gameOver2"));
	}

	@Test
	public void continueWithoutASaveStartsANewGameAndAfterSavingRestoresTheSave() throws Exception {
		game = Emulator.toMenu(RSOFT);
		// No "liu" yet (a fresh --rms memory): 继续 starts a new game.
		newGame(5);
		Object liu = unit(0, 0), fan = unit(0, 1);
		pause(true);
		// Saved: 樊哙 moved, hurt, with exp; 刘邦 done; items and round changed.
		call("movePiece", 2, 5, 7);
		game.put(fan, "hp", 77);
		game.put(fan, "exp", 33);
		game.put(liu, "active", false);
		game.set("GameCanvas", "ammo", new int[] {7, 1});
		game.set("GameCanvas", "stage", 3);
		pause(false);
		game.press(LSOFT);
		pauseItem(1);
		closeBox("存储完毕");
		game.put(fan, "hp", 5);
		// 主菜单, then 继续.
		game.press(LSOFT);
		pauseItem(4);
		assertEquals(3, game.screen());
		game.press(FIRE);
		waitFor("the saved game", () -> game.screen() == 4 && !flag("hasStateData") && num("mapSelection") == -1);
		game.frames(2);
		liu = unit(0, 0);
		fan = unit(0, 1);
		assertEquals("5,7,77,33", of(fan, "startValue") + "," + of(fan, "startMorale") + "," + of(fan, "hp") + "," + of(fan, "exp"));
		assertTrue(((boolean[][]) of(gc("layerA"), "occupied"))[7][5]);
		assertFalse((Boolean) of(liu, "active"));
		assertArrayEquals(new int[] {7, 1}, (int[]) gc("ammo"));
		assertEquals(3, gc("stage"));
		assertEquals("伏兵 stays removed", 4, ((List<?>) gc("fogLayer")).size());
		assertArrayEquals(new int[] {2, 3, 6, 3}, ((int[][]) game.get("ScriptPlayer", "optionTable"))[3]);
		assertEquals(3, of(unit(1, 3), "slot"));
		assertFalse("the save is the replay snapshot", flag("firstRun"));
	}

	/** buildSaveData, then the reader (case 100 through startGame, as 重玩 runs it): the same bytes again. */
	@Test
	public void saveLayoutRoundTrips() throws Exception {
		game = Emulator.toBattle();
		Object fan = unit(0, 1), bandit = unit(1, 0);
		pause(true);
		// hp over 100 takes two bytes, mp over 127 wraps the byte.
		game.put(fan, "hp", 345);
		game.put(fan, "mp", 200);
		game.put(fan, "morale", 5);
		game.put(fan, "level", 9);
		game.put(fan, "exp", 88);
		game.put(fan, "active", false);
		game.call(sprite(fan), "setAnimation", 6, true);
		game.put(sprite(bandit), "active", false);
		call("movePiece", 3, 9, 1);
		call("removePiece", 4);
		((int[][]) game.get("ScriptPlayer", "optionTable"))[2][0] = -1;
		game.set("GameCanvas", "ammo", new int[] {12, 0});
		game.set("GameCanvas", "stage", 4);
		byte[] saved = (byte[]) call("buildSaveData");
		game.call(game.get(game.canvas(), "app"), "begin", "/5.hy");
		game.set("GameCanvas", "saveBuffer2", saved);
		call("startGame");
		pause(false);
		waitFor("the restored stage", () -> game.screen() == 4 && !flag("hasStateData") && !flag("hasProgress"));
		game.frames(2);
		pause(true);
		assertArrayEquals(saved, (byte[]) call("buildSaveData"));
		assertTrue("flipY of a done unit", (Boolean) of(sprite(unit(0, 1)), "flipY"));
		assertTrue("匪兵 A's cell", ((boolean[][]) of(gc("fogLayer"), "occupied"))[1][9]);
		pause(false);
	}
}
