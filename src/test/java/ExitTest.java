/*
 * Four DOWN presses from New game and FIRE on the main menu must end the loop thread within two
 * seconds.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void theMainMenusExitEndsTheGame() throws Exception {
		Phone.start();
		Phone.toMenu();
		Phone.press(Phone.DOWN, 4);
		Phone.press(Phone.FIRE);
		App.loop.join(2000);
		assertFalse(App.loop.isAlive());
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof RMIDlet);
	}
}
