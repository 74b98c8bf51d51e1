import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the real CMIDlet in MicroEmulator's headless device at 208x208, the way a phone starts it:
 * each start gets a class loader of its own, so the game's statics are fresh as in a new run, and the
 * record stores live in files under {@code home}, so a second start reads what the first one saved.
 * The game's classes come through MicroEmulator's MIDlet class loader, as from the suite's jar, so
 * that its resource look-ups reach the jar's root.
 * Keys go through the canvas's keyPressed/keyReleased, the game's own frame thread runs, and the
 * test reads the game's state by name, or its screen.
 */
final class Emulator {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int KEY0 = '0', KEY5 = '5';

	private final URLClassLoader loader;
	private final ClassLoader midletLoader;

	Emulator(File home) throws Exception {
		System.setProperty("user.home", home.getPath());
		List<URL> urls = new ArrayList<URL>();
		File classes = null;
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (path.endsWith(File.separator + "classes")) {
				classes = new File(path);
			} else if (!path.endsWith("test-classes")) {
				urls.add(new File(path).toURI().toURL());
			}
		}
		loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[] {
				"--resizableDevice", "208", "208", "--rms", "file", "--propertiesjad",
				new File(classes.getParentFile(), "canvas-game.jad").getPath(), "--appclasspath", classes.getPath(), "CMIDlet" });
		midletLoader = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null).getClass()
				.getClassLoader();
	}

	private Class<?> load(String className) throws ClassNotFoundException {
		return className.startsWith("org.") ? loader.loadClass(className) : midletLoader.loadClass(className);
	}

	/** The game's canvas. */
	Object game() {
		return get("CMIDlet", "game");
	}

	/** A static field of one of the game's classes. */
	Object get(String className, String field) {
		try {
			return field(load(className), field).get(null);
		} catch (Exception e) {
			throw new IllegalStateException(className + "." + field, e);
		}
	}

	/** A field of an object of the game. */
	Object get(Object target, String field) {
		try {
			return field(target.getClass(), field).get(target);
		} catch (Exception e) {
			throw new IllegalStateException(field, e);
		}
	}

	void set(Object target, String field, Object value) {
		try {
			field(target.getClass(), field).set(target, value);
		} catch (Exception e) {
			throw new IllegalStateException(field, e);
		}
	}

	/** Object i of the stage: 0-2 are the units. */
	Object object(int index) {
		return ((Object[]) get("LevelMap", "objects"))[index];
	}

	/** An object's horizontal map position. */
	int x(Object object) {
		return ((Number) get(get(object, "anim"), "x")).intValue();
	}

	/** An object's vertical map position. */
	int y(Object object) {
		return ((Number) get(get(object, "anim"), "y")).intValue();
	}

	/** A static field of GameState, as a number. */
	int num(String field) {
		return ((Number) get("GameState", field)).intValue();
	}

	boolean flag(String field) {
		return ((Boolean) get("GameState", field)).booleanValue();
	}

	void set(String className, String field, Object value) {
		try {
			field(load(className), field).set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(className + "." + field, e);
		}
	}

	/** Calls a method of the game by name on an object, or on a class when target is a class name. */
	Object call(Object target, String method, Object... args) {
		try {
			Class<?> type = target instanceof String ? load((String) target) : target.getClass();
			for (Class<?> c = type; c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(method) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						return m.invoke(target instanceof String ? null : target, args);
					}
				}
			}
			throw new NoSuchMethodException(method);
		} catch (Exception e) {
			throw new IllegalStateException(method, e);
		}
	}

	/** Presses and releases a key, held long enough for the frame loop to see it. */
	void press(int keyCode) {
		hold(keyCode, 3);
	}

	void hold(int keyCode, int frames) {
		call(game(), "keyPressed", keyCode);
		frames(frames);
		call(game(), "keyReleased", keyCode);
		frames(2);
	}

	/** The menu screen shown, or -1 outside the menus. */
	int menu() {
		return num("screenState") == 3 ? num("screenRequest") : -1;
	}

	/** Waits for a menu screen, failing the test if it does not open. */
	void expectScreen(int id) {
		if (!waitFor(15000, () -> menu() == id)) {
			throw new AssertionError("screen " + id + " expected, screen " + menu() + " state " + num("screenState"));
		}
	}

	/** First start: the language list and the sound question (sound off), to the main menu. */
	void toMainMenu() {
		expectScreen(0);
		press(FIRE);
		expectScreen(1);
		press(DOWN);
		press(FIRE);
		expectScreen(2);
	}

	/** From the main menu, plays one stage from stage select, as if the stages up to it were unlocked. */
	void playStage(int stage) {
		set("GameState", "unlockedStages", (byte) (stage + 1));
		press(DOWN);
		press(FIRE);
		expectScreen(3);
		for (int i = 0; i < stage; i++) {
			press(DOWN);
		}
		press(FIRE);
		expectScreen(17);
		press(FIRE);
		if (!waitFor(20000, () -> num("screenState") == 2)) {
			throw new AssertionError("stage " + stage + " did not start");
		}
	}

	/** Lets the game's own frame thread run for about n frames. */
	void frames(int n) {
		int end = num("frameCount") + n;
		for (int slices = 0; num("frameCount") < end && slices < n * 25; slices++) {
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits up to the given time for a condition on the running game. */
	boolean waitFor(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** What the device's display shows now. */
	BufferedImage screen() {
		Object common = get("org.microemu.app.Common", "instance");
		Object context = get(common, "emulatorContext");
		Object image = call(call(context, "getDisplayComponent"), "getDisplayImage");
		return (BufferedImage) call(image, "getImage");
	}

	/** Ends the game's threads. */
	void close() {
		set("GameState", "stopRequested", Boolean.TRUE);
		sleep(200);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
