import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless device, in this JVM and with the system
 * class loader, so that a test reads the same App the MIDlet runs. Surefire gives each test class
 * its own JVM.
 */
final class Phone {

	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	private Phone() {
	}

	/**
	 * Starts the MIDlet and answers when the main menu is shown (a key ends the intro early).
	 */
	static Layout startToMenu() throws InterruptedException {
		Headless.main(new String[] { "--appclassloader", "system", "RMIDlet" });
		waitFor(IntroScreen.class);
		press(-5);
		return (Layout) waitFor(Layout.class);
	}

	/**
	 * A key as MicroEmulator's device hands it to the Canvas.
	 */
	static void press(final int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	static void press(final int keyCode, final int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			press(keyCode);
			idle();
		}
	}

	/**
	 * Answers the current screen once it is of the type, within ten seconds.
	 */
	static BaseCanvas waitFor(final Class type) throws InterruptedException {
		for (int i = 0; i < 500 && !type.isInstance(App.current); i++) {
			Thread.sleep(20);
		}
		if (!type.isInstance(App.current)) {
			throw new AssertionError("expected " + type.getName() + ", showing " + App.current);
		}
		return App.current;
	}

	/**
	 * Waits a few passes of the loop, so that keys and actions sent before are handled.
	 */
	static void idle() throws InterruptedException {
		Thread.sleep(200);
	}

	static String label(final int slot) {
		return App.current.softKeyLabels[slot];
	}

	static int gameAction(final int keyCode) {
		return App.canvas.getGameAction(keyCode) == Canvas.FIRE ? 5 : 0;
	}
}
