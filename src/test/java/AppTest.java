import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppTest {

	@Test
	public void startReachesTheMainMenu() throws Exception {
		final Layout menu = Phone.startToMenu();
		assertEquals(ResourceLoader.getString(11), Phone.label(1));
		assertEquals(0, menu.selected);
		assertTrue(BaseCanvas.screenWidth > 0);
	}
}
