import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the README starts it, in MicroEmulator headless, and reaches the game's classes
 * through the MIDlet class loader MicroEmulator loads them with (only that loader finds the game's
 * resources). Keys go to the canvas as the phone's key codes. Methods are called through method
 * handles: after a few calls Method.invoke generates an accessor class, which the MIDlet class
 * loader cannot define.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	final MIDlet midlet;
	private final ClassLoader loader;

	private Emulator(MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	static Emulator start() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "GameMidlet"});
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			MIDlet now = MIDletBridge.getCurrentMIDlet();
			if (now != null && now != before && now.getClass().getName().equals("GameMidlet")) {
				return new Emulator(now);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Starts the game and answers the sound prompt with the given soft key. */
	static Emulator toMenu(int soundKey) throws Exception {
		Emulator game = start();
		game.waitFor("the sound prompt", () -> game.screen() == 1, 30000);
		game.press(soundKey);
		game.waitFor("the main menu", () -> game.screen() == 3, 2000);
		return game;
	}

	/** Starts a new game (menu item 4), skips the intro and waits for the player's turn on the map. */
	static Emulator toBattle() throws Exception {
		Emulator game = toMenu(RIGHT_SOFT);
		game.press(LEFT);
		game.press(FIRE);
		game.waitFor("the intro", () -> game.screen() == 4 && (Boolean) game.get("GameCanvas", "storyScrolling"), 5000);
		game.press(LEFT_SOFT);
		game.waitForMap();
		return game;
	}

	/**
	 * Waits for the map (the end of the reveal clears the transition pattern), closes the stage-0
	 * opening (two speech panels, then a box), puts the cursor back on 刘邦 at (1,7) with the right
	 * soft key and waits for his panel, 600 ms after which the cursor moves.
	 */
	void waitForMap() throws InterruptedException {
		waitFor("the map", () -> !(Boolean) get("GameCanvas", "storyScrolling") && (Integer) get("GameCanvas", "mapSelection") == -1,
				15000);
		closePanel();
		closePanel();
		waitFor("the box", () -> (Boolean) get("GameCanvas", "dialogOpen"), 15000);
		frames(3);
		// While the box is open the key reaches only the box, not the map.
		while ((Boolean) get("GameCanvas", "dialogOpen")) {
			press(FIRE);
		}
		// Held, the key jumps between the units once a frame: it may pass 刘邦 before it is let go.
		while (!cursorAt(1, 7)) {
			hold(RIGHT_SOFT, () -> cursorAt(1, 7));
		}
		waitFor("the cursor", () -> (Long) get("GameCanvas", "stateTimer") > 700 && (Boolean) get("GameCanvas", "hasTarget")
				&& cursorAt(1, 7), 5000);
	}

	private boolean cursorAt(int col, int row) {
		return (Integer) get("GameCanvas", "cursorCol") == col && (Integer) get("GameCanvas", "cursorRow") == row;
	}

	/**
	 * Waits for a speech panel and pages it with the fire key until it closes. It presses only while
	 * the panel waits for the key (panelClosing is set by the press after the last page): a later press
	 * would reach what the script opens next, e.g. close its box at once (setMessage does not reset
	 * stateTimer), and the map's handleInput too.
	 */
	void closePanel() throws InterruptedException {
		waitFor("a panel", () -> (Boolean) get("GameCanvas", "panelOpen"), 30000);
		while (!(Boolean) get("GameCanvas", "panelClosing") && (Boolean) get("GameCanvas", "panelOpen")) {
			// A page counts once its text has scrolled into place.
			waitFor("the page", () -> (Integer) get("GameCanvas", "textScroll")
					== (Integer) get("GameCanvas", "messagePage") * 2 * (Integer) get("GameCanvas", "lineHeight"), 5000);
			press(FIRE);
		}
		waitFor("the panel to close", () -> !(Boolean) get("GameCanvas", "panelOpen"), 5000);
	}

	void stop() {
		set("GameCanvas", "running", false);
	}

	Object get(String className, String field) {
		try {
			return field(className, field).get(null);
		} catch (Exception err) {
			throw new AssertionError(err);
		}
	}

	Object get(Object target, String field) {
		try {
			Field f = target.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception err) {
			throw new AssertionError(err);
		}
	}

	void set(String className, String field, Object value) {
		try {
			field(className, field).set(null, value);
		} catch (Exception err) {
			throw new AssertionError(err);
		}
	}

	void put(Object target, String field, Object value) {
		try {
			Field f = target.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(target, value);
		} catch (Exception err) {
			throw new AssertionError(err);
		}
	}

	/** Calls a method of the target's class, static or not, by name and argument count. */
	Object call(Object target, String method, Object... args) {
		try {
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(method) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						MethodHandle h = MethodHandles.lookup().unreflect(m);
						return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
					}
				}
			}
			throw new NoSuchMethodException(method);
		} catch (Throwable err) {
			throw new AssertionError(err);
		}
	}

	private Field field(String className, String name) throws Exception {
		Field f = loader.loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object gc(String field) {
		return get("GameCanvas", field);
	}

	int num(String field) {
		return ((Number) gc(field)).intValue();
	}

	boolean flag(String field) {
		return (Boolean) gc(field);
	}

	/** A unit of side 0 (the player's, playerLayer) or side 1 (computerLayer). */
	Object unit(int side, int i) {
		return ((java.util.List<?>) gc(side == 0 ? "playerLayer" : "computerLayer")).get(i);
	}

	Object sprite(Object unit) {
		return ((Object[]) get("Sprite", "sprites"))[(Integer) get(unit, "index")];
	}

	Object canvas() {
		return get(midlet, "canvas");
	}

	int screen() {
		return (Integer) get("GameCanvas", "screen");
	}

	int frame() {
		return (int) (long) (Long) get("GameCanvas", "elapsedTime");
	}

	void frames(int count) throws InterruptedException {
		int end = frame() + count;
		waitFor(count + " frames", () -> frame() >= end, 5000 + count * 200);
	}

	/**
	 * On the battle screen waits until the view has settled (the battle reads keys only then),
	 * then holds the key until a painted frame has taken it and lets it go once a frame has seen it
	 * up. The loop counts a frame even when its paint has not run yet, so the key state is waited
	 * on, not a number of frames: keysPrevDown holds the keys of the last paint, and resetKeys
	 * (a screen that took the key) clears keysDown.
	 */
	void press(int keyCode) throws InterruptedException {
		waitFor("the view to settle", () -> screen() != 4 || settled("animPixelX", "animCol") && settled("animPixelY", "animRow")
				&& settled("movePixelX", "moveCol") && settled("movePixelY", "moveRow"), 2000);
		int bit = (Integer) call(canvas(), "keyCodeToBit", keyCode);
		waitFor("the key up", () -> (num("keysPrevDown") & bit) == 0, 5000);
		call(canvas(), "keyPressed", keyCode);
		waitFor("the key taken", () -> (num("keysPrevDown") & bit) != 0 || (num("keysDown") & bit) == 0, 5000);
		call(canvas(), "keyReleased", keyCode);
		waitFor("the key up", () -> (num("keysPrevDown") & bit) == 0, 5000);
		frames(1);
	}

	/** Moves the main menu's cursor to the item and takes it. */
	void pick(int item) throws InterruptedException {
		while (num("menuSelection") != item) {
			press(num("menuSelection") > item ? LEFT : RIGHT);
		}
		press(FIRE);
	}

	private boolean settled(String pixel, String cell) {
		return (Integer) get("GameCanvas", pixel) == 24 * (Integer) get("GameCanvas", cell);
	}

	/** Holds the key until the condition holds, for keys the game reads while held. */
	void hold(int keyCode, BooleanSupplier until) throws InterruptedException {
		call(canvas(), "keyPressed", keyCode);
		waitFor("key " + keyCode, until, 5000);
		call(canvas(), "keyReleased", keyCode);
		frames(1);
	}

	void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}
}
