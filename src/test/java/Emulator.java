import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the README starts it, in MicroEmulator headless, and reaches the game's classes
 * through the MIDlet class loader MicroEmulator loads them with (only that loader finds the game's
 * resources). Keys go to the canvas as the phone's key codes.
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

	Object call(Object target, String method, Object... args) {
		try {
			for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(method) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						return m.invoke(target, args);
					}
				}
			}
			throw new NoSuchMethodException(method);
		} catch (Exception err) {
			throw new AssertionError(err);
		}
	}

	private Field field(String className, String name) throws Exception {
		Field f = loader.loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object canvas() {
		return get(midlet, "canvas");
	}

	int screen() {
		return (Integer) get("GameCanvas", "difficulty");
	}

	int frame() {
		return (int) (long) (Long) get("GameCanvas", "elapsedTime");
	}

	void frames(int count) throws InterruptedException {
		int end = frame() + count;
		waitFor(count + " frames", () -> frame() >= end, 5000 + count * 200);
	}

	/** Holds the key for two frames, then lets it go. */
	void press(int keyCode) throws InterruptedException {
		call(canvas(), "keyPressed", keyCode);
		frames(2);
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
