/*
 * Tests drive the game through the Emulator helper and read its state by field name: the start to
 * the sound prompt, the main menu cursor, the credits, help and settings screens, exit, and the
 * host's pause and resume. Each test builds its own Emulator, and stopGame stops it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the sound prompt, the main menu and its screens, and the host's pause. */
public class StartAndMenusTest {
	/**
	 * Stays null if a test fails before building its Emulator, which is why stopGame checks it.
	 */
	private Emulator game;

	@After
	public void stopGame() {
		if (game != null) {
			game.stop();
		}
	}

	/**
	 * Compares against the javax.microedition.media Player state constants, such as STARTED.
	 */
	private int musicState() {
		return ((Player) game.gc("musicPlayer")).getState();
	}

	@Test
	public void startShowsTheLogoThenLoadsAndAsksForSound() throws Exception {
		// Right after start the screen is 2 and sprite slot 0 is filled; once screen 1, the sound
		// prompt, appears, that slot must be null again.
		game = Emulator.start();
		assertEquals(2, game.screen());
		assertNotNull(((Object[]) game.get("Sprite", "sprites"))[0]);
		game.waitFor("the sound prompt", () -> game.screen() == 1, 30000);
		assertNotNull(game.gc("panelImage"));
		assertNotNull(game.gc("buttonImageAlt"));
		assertNotNull(game.gc("musicPlayer"));
		assertNull("the logo is released", ((Object[]) game.get("Sprite", "sprites"))[0]);
		// With false, openRecordStore throws if "sc" does not exist, so this also checks that
		// loading created the store with exactly one record.
		RecordStore store = RecordStore.openRecordStore("sc", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void soundPromptYesStartsTheTitleMusic() throws Exception {
		game = Emulator.toMenu(Emulator.LEFT_SOFT);
		assertTrue(game.flag("musicOn"));
		assertEquals(Player.STARTED, musicState());
	}

	@Test
	public void soundPromptNoLeavesTheMusicOff() throws Exception {
		game = Emulator.toMenu(Emulator.RIGHT_SOFT);
		assertFalse(game.flag("musicOn"));
		assertNotEquals(Player.STARTED, musicState());
	}

	@Test
	public void menuCursorWrapsBothWays() throws Exception {
		game = Emulator.toMenu(Emulator.RIGHT_SOFT);
		// The cursor starts on 5: RIGHT wraps 5 to 0 and LEFT wraps 0 back to 5.
		assertEquals(5, game.gc("menuSelection"));
		game.press(Emulator.RIGHT);
		assertEquals(0, game.gc("menuSelection"));
		game.press(Emulator.LEFT);
		assertEquals(5, game.gc("menuSelection"));
		game.press('4');
		assertEquals(4, game.gc("menuSelection"));
		game.press('6');
		assertEquals(5, game.gc("menuSelection"));
	}

	@Test
	public void creditsScrollUpwardsWrapAndGoBack() throws Exception {
		game = Emulator.toMenu(Emulator.RIGHT_SOFT);
		game.pick(1);
		assertEquals(6, game.screen());
		int scroll = game.num("creditsScroll");
		game.frames(3);
		assertTrue(game.num("creditsScroll") < scroll);
		// A scroll of -200 is past the top, and within two frames it wraps to a value above 170.
		game.set("GameCanvas", "creditsScroll", -200);
		game.frames(2);
		assertTrue(game.num("creditsScroll") > 170);
		game.press(Emulator.RIGHT_SOFT);
		assertEquals(3, game.screen());
		assertFalse(game.flag("creditsOpen"));
	}

	@Test
	public void helpTurnsThroughEveryPageAndGoesBack() throws Exception {
		game = Emulator.toMenu(Emulator.RIGHT_SOFT);
		game.pick(2);
		assertTrue(game.flag("helpOpen"));
		int pages = ((String[]) game.get("BattleDataTables", "helpTexts")).length;
		for (int page = 1; page <= pages; page++) {
			game.press(Emulator.DOWN);
			// After the last press the page wraps to 0; with three pages the presses give 1, 2, 0.
			assertEquals(page % pages, game.gc("helpPage"));
		}
		game.frames(2);
		game.press(Emulator.RIGHT_SOFT);
		assertEquals(3, game.screen());
	}

	@Test
	public void settingsToggleMusicAndDialogs() throws Exception {
		game = Emulator.toMenu(Emulator.RIGHT_SOFT);
		game.pick(3);
		assertTrue(game.flag("settingsOpen"));
		// The prompt was answered with RIGHT_SOFT, so music starts off and the first FIRE turns it
		// on.
		game.press(Emulator.FIRE);
		assertTrue(game.flag("musicOn"));
		assertEquals(Player.STARTED, musicState());
		game.press(Emulator.FIRE);
		assertFalse(game.flag("musicOn"));
		assertNotEquals(Player.STARTED, musicState());
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		assertTrue("dialogs off", game.flag("dialogsOff"));
		game.press(Emulator.RIGHT_SOFT);
		assertEquals(3, game.screen());
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
		game = Emulator.toMenu(Emulator.RIGHT_SOFT);
		game.press(Emulator.RIGHT);
		// The cursor wrapped from 5 to 0, and FIRE on item 0 exits.
		game.call(game.canvas(), "keyPressed", Emulator.FIRE);
		// Waits up to 3 s for the bridge to report a different current MIDlet.
		game.waitFor("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != game.midlet, 3000);
		assertFalse(game.flag("running"));
	}

	@Test
	public void hostPauseHoldsTheLoopAndStopsTheMusic() throws Exception {
		game = Emulator.toMenu(Emulator.LEFT_SOFT);
		game.call(game.midlet, "pauseApp");
		assertTrue(game.flag("paused"));
		assertNotEquals(Player.STARTED, musicState());
		// A key pressed while paused must not advance the loop: the frame count taken 100 ms later
		// is unchanged 300 ms after that.
		game.call(game.canvas(), "keyPressed", Emulator.FIRE);
		Thread.sleep(100);
		int frame = game.frame();
		Thread.sleep(300);
		assertEquals(frame, game.frame());
		MIDletBridge.getMIDletAccess(game.midlet).startApp();
		// No key state survives the pause, so the FIRE pressed while paused leaves nothing held.
		assertEquals(0, game.gc("keysDown"));
		game.frames(2);
		// From 5, LEFT gives 4, which shows input works again after resume.
		game.press(Emulator.LEFT);
		assertEquals(4, game.gc("menuSelection"));
		game.call(game.canvas(), "hideNotify");
		assertTrue(game.flag("paused"));
	}
}
