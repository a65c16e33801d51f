import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless device, in this JVM and with the system
 * class loader, so that a test reads the same App the MIDlet runs. Surefire gives each test class
 * its own JVM.
 */
final class Phone {

	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	private Phone() {
	}

	/**
	 * Starts the MIDlet as MicroEmulator does and answers the first screen.
	 */
	static BaseCanvas start() {
		// Loading the MIDlet through the system class loader is what makes App.current here the
		// same static field the MIDlet writes.
		Headless.main(new String[] { "--appclassloader", "system", "RMIDlet" });
		return App.current;
	}

	/**
	 * Waits for the intro, ends it with a key and answers the main menu.
	 */
	static Layout toMenu() throws InterruptedException {
		waitFor(IntroScreen.class);
		press(FIRE);
		return (Layout) waitFor(Layout.class);
	}

	/**
	 * A key as MicroEmulator's device hands it to the Canvas, then a few passes of the loop.
	 */
	static void press(final int keyCode) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// The sleep gives the game loop time to take the key, so the next press or check sees its
		// effect.
		Thread.sleep(200);
	}

	static void press(final int keyCode, final int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/**
	 * Answers the current screen once it is of the type, within ten seconds.
	 */
	static BaseCanvas waitFor(final Class type) throws InterruptedException {
		// 500 polls of 20 ms give the ten-second limit.
		for (int i = 0; i < 500 && !type.isInstance(App.current); i++) {
			Thread.sleep(20);
		}
		// The loop ends either on a match or on the limit, so the type is checked again to tell
		// the two apart.
		if (!type.isInstance(App.current)) {
			throw new AssertionError("expected " + type.getName() + ", showing " + App.current);
		}
		return App.current;
	}

	/**
	 * Lets a page wipe run out; keys are ignored during one.
	 */
	static void settle() throws InterruptedException {
		Thread.sleep(900);
	}

	static String label(final int slot) {
		return App.current.softKeyLabels[slot];
	}

	static Object field(final Object owner, final String name) throws Exception {
		// A Class as owner reads a static field; Field.get ignores its argument for static fields.
		final Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * The text of the page that GameScreen shows, its lines joined by spaces.
	 */
	static String pageText() throws Exception {
		// Only the first block's lines are read; no lines give an empty string.
		final String[] lines = ((TextBlock[]) field(GameScreen.class, "blocks"))[0].lines;
		final StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			text.append(i == 0 ? "" : " ").append(lines[i]);
		}
		return text.toString();
	}

	/**
	 * A screen that records the keys and ticks the loop hands it.
	 */
	static final class Recorder extends BaseCanvas {
		final Vector keys = new Vector();
		/**
		 * Volatile because the loop thread increments this while a test thread reads it.
		 */
		volatile int ticks;

		public void onKey(final int key) {
			this.keys.addElement(new Integer(key));
		}

		public void tick(final int dt) {
			this.ticks++;
		}
	}
}
