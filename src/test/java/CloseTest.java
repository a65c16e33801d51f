/*
 * Destroying the MIDlet from the main menu must end App's loop thread within two seconds and leave
 * no RMIDlet current.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CloseTest {

	@Test
	public void closingTheMidletEndsTheLoop() throws Exception {
		Phone.start();
		Phone.toMenu();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		App.loop.join(2000);
		assertFalse(App.loop.isAlive());
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof RMIDlet);
	}
}
