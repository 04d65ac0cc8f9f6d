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
	private static final int DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, LSOFT = Emulator.LEFT_SOFT,
			RSOFT = Emulator.RIGHT_SOFT;
	private Emulator game;

	@After
	public void stopGame() {
		org.microemu.cldc.sms.Connection.paid = false;
		if (game != null) {
			game.stop();
		}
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
		game.pick(item);
		waitFor("the intro", () -> game.screen() == 4 && game.flag("storyScrolling"));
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
		waitFor(text, () -> game.flag("dialogOpen"));
		assertEquals(text, game.gc("message"));
		game.waitFor("the box's 100 ms", () -> game.num("stateTimer") > 150, 2000);
		game.press(FIRE);
	}

	/** Closes "本关结束" and waits for the next stage's own "本关结束". */
	private void endStageTo(int next) throws Exception {
		closeBox("本关结束");
		waitFor("stage " + next, () -> game.num("stageIndex") == next && game.screen() == 4 && game.flag("dialogOpen"));
	}

	/** 刘邦 left of 匪兵 A with 1 hp, facing away from it: A's attack hits for sure and defeats him. */
	private void leaderFalls(Object liu) throws Exception {
		pause(true);
		call("movePiece", 1, 2, 3);
		game.put(liu, "hp", 1);
		game.call(game.sprite(liu), "setAnimation", 7, true);
		pause(false);
		game.press(LSOFT);
		game.press(FIRE);
		long end = System.currentTimeMillis() + 60000;
		while (!game.flag("retryPromptOpen") && System.currentTimeMillis() < end) {
			if (game.flag("panelOpen")) {
				game.press(FIRE);
			}
			Thread.sleep(50);
		}
		assertTrue("重 玩 本 关?", game.flag("retryPromptOpen"));
		assertEquals(6, game.screen());
	}

	private void pauseItem(int item) throws Exception {
		assertTrue("the game menu", game.flag("pauseMenuOpen"));
		while (game.num("pauseSelection") != item) {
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
		Object liu = game.unit(0, 0);
		game.put(liu, "level", 5);
		game.put(liu, "exp", 42);
		clearStage0();
		closeBox("本关结束");
		assertTrue("the transition", game.flag("returning"));
		waitFor("stage 1", () -> game.num("stageIndex") == 1 && game.screen() == 4 && game.flag("dialogOpen"));
		assertEquals("本关结束", game.gc("message"));
		// Stage 1's sprite set makes both units L0; the stage-0 values come through, hp full at L5.
		liu = game.unit(0, 0);
		assertEquals("5,42,175", game.get(liu, "level") + "," + game.get(liu, "exp") + "," + game.get(liu, "hp"));
		assertEquals(2, game.get(game.unit(0, 1), "level"));
	}

	@Test
	public void leaderLostOffersTheReplayWhichRestoresTheFirstBoxSnapshot() throws Exception {
		game = Emulator.toBattle();
		Object liu = game.unit(0, 0);
		int hp = (Integer) game.get(liu, "hp");
		int[] itemCounts = ((int[]) game.gc("itemCounts")).clone();
		leaderFalls(liu);
		game.press(LSOFT);
		waitFor("the replay", () -> game.screen() == 4 && !game.flag("retryPromptOpen") && !game.flag("hasStateData"));
		game.frames(2);
		liu = game.unit(0, 0);
		assertEquals("1,7," + hp, game.get(liu, "col") + "," + game.get(liu, "row") + "," + game.get(liu, "hp"));
		// The opening's reward and the removed 伏兵 show the snapshot (a fresh load: 3,3 and 5 enemies).
		assertArrayEquals(itemCounts, (int[]) game.gc("itemCounts"));
		assertEquals(4, ((List<?>) game.gc("computerLayer")).size());
		leaderFalls(liu);
		game.press(RSOFT);
		assertEquals(3, game.screen());
		assertFalse(game.flag("retryPromptOpen"));
	}

	@Test
	public void purchaseAfterTheLastStageBoughtFailsUnpaidAndLoadsTheNextStageWhenPaid() throws Exception {
		game = Emulator.toMenu(RSOFT);
		newGame(4);
		game.put(game.unit(0, 0), "level", 7);
		clearStage0();
		closeBox("本关结束");
		waitFor("the offer", () -> game.flag("gameWon"));
		assertEquals(6, game.screen());
		// The stand-in answers unpaid: the send fails.
		game.press(LSOFT);
		assertTrue("定购失败再次定购?", game.flag("purchaseFailed"));
		assertFalse(game.flag("gameWon"));
		game.press(LSOFT);
		assertTrue("offered again", game.flag("gameWon"));
		game.press(RSOFT);
		assertEquals(3, game.screen());
		assertFalse(game.flag("gameWon"));
		assertEquals(0, game.gc("finalStage2"));
		assertArrayEquals(new byte[] {0}, scRecord());
		// A new game after the decline starts from the stage's own levels (刘邦 L2), not the carry-over.
		newGame(4);
		assertEquals(2, game.get(game.unit(0, 0), "level"));
		clearStage0();
		closeBox("本关结束");
		waitFor("the offer", () -> game.flag("gameWon"));
		org.microemu.cldc.sms.Connection.paid = true;
		game.press(LSOFT);
		waitFor("stage 1", () -> game.num("stageIndex") == 1 && game.screen() == 4 && game.flag("dialogOpen"));
		assertArrayEquals(new byte[] {2}, scRecord());
		// Stage 2 is the next gate; its purchase adds stages 4 to 12.
		endStageTo(2);
		closeBox("本关结束");
		waitFor("the offer", () -> game.flag("gameWon"));
		assertEquals(2, game.gc("stageIndex"));
		game.press(LSOFT);
		waitFor("stage 3", () -> game.num("stageIndex") == 3 && game.screen() == 4 && game.flag("dialogOpen"));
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
		waitFor("the epilogue", () -> game.flag("epilogueOpen") && game.gc("storyLines") != null);
		assertEquals(6, game.screen());
		assertTrue(((String[]) game.gc("storyLines"))[0].startsWith("  汉元年"));
		int scroll = game.num("storyScroll");
		game.frames(3);
		assertTrue(game.num("storyScroll") < scroll);
		game.press(FIRE);
		assertEquals(3, game.screen());
		assertFalse(game.flag("epilogueOpen"));
	}

	@Test
	public void continueWithoutASaveStartsANewGameAndAfterSavingRestoresTheSave() throws Exception {
		game = Emulator.toMenu(RSOFT);
		// No "liu" yet (a fresh --rms memory): 继续 starts a new game.
		newGame(5);
		Object liu = game.unit(0, 0), fan = game.unit(0, 1);
		pause(true);
		// Saved: 樊哙 moved, hurt, with exp; 刘邦 done; items and round changed.
		call("movePiece", 2, 5, 7);
		game.put(fan, "hp", 77);
		game.put(fan, "exp", 33);
		game.put(liu, "active", false);
		game.set("GameCanvas", "itemCounts", new int[] {7, 1});
		game.set("GameCanvas", "round", 3);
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
		waitFor("the saved game", () -> game.screen() == 4 && !game.flag("hasStateData") && game.num("mapSelection") == -1);
		game.frames(2);
		liu = game.unit(0, 0);
		fan = game.unit(0, 1);
		assertEquals("5,7,77,33", game.get(fan, "col") + "," + game.get(fan, "row") + "," + game.get(fan, "hp") + "," + game.get(fan, "exp"));
		assertTrue(((boolean[][]) game.get(game.gc("playerLayer"), "occupied"))[7][5]);
		assertFalse((Boolean) game.get(liu, "active"));
		assertArrayEquals(new int[] {7, 1}, (int[]) game.gc("itemCounts"));
		assertEquals(3, game.gc("round"));
		assertEquals("伏兵 stays removed", 4, ((List<?>) game.gc("computerLayer")).size());
		assertArrayEquals(new int[] {2, 3, 6, 3}, ((int[][]) game.get("ScriptPlayer", "optionTable"))[3]);
		assertEquals(3, game.get(game.unit(1, 3), "slot"));
		assertFalse("the save is the replay snapshot", game.flag("firstRun"));
	}

	/** buildSaveData, then the reader (case 100 through startGame, as 重玩 runs it): the same bytes again. */
	@Test
	public void saveLayoutRoundTrips() throws Exception {
		game = Emulator.toBattle();
		Object fan = game.unit(0, 1), bandit = game.unit(1, 0);
		pause(true);
		// hp over 100 takes two bytes, mp over 127 wraps the byte.
		game.put(fan, "hp", 345);
		game.put(fan, "mp", 200);
		game.put(fan, "block", 5);
		game.put(fan, "level", 9);
		game.put(fan, "exp", 88);
		game.put(fan, "active", false);
		game.call(game.sprite(fan), "setAnimation", 6, true);
		game.put(game.sprite(bandit), "active", false);
		call("movePiece", 3, 9, 1);
		call("removePiece", 4);
		((int[][]) game.get("ScriptPlayer", "optionTable"))[2][0] = -1;
		game.set("GameCanvas", "itemCounts", new int[] {12, 0});
		game.set("GameCanvas", "round", 4);
		byte[] saved = (byte[]) call("buildSaveData");
		game.call(game.get(game.canvas(), "scriptPlayer"), "begin", "/5.hy");
		game.set("GameCanvas", "saveBuffer2", saved);
		call("startGame");
		pause(false);
		waitFor("the restored stage", () -> game.screen() == 4 && !game.flag("hasStateData") && !game.flag("hasProgress"));
		game.frames(2);
		pause(true);
		assertArrayEquals(saved, (byte[]) call("buildSaveData"));
		assertTrue("flipY of a done unit", (Boolean) game.get(game.sprite(game.unit(0, 1)), "flipY"));
		assertTrue("匪兵 A's cell", ((boolean[][]) game.get(game.gc("computerLayer"), "occupied"))[1][9]);
		pause(false);
	}
}
