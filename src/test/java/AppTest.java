/*
 * Starts the MIDlet once for the whole class, keeps the first screen it shows and times how long
 * the intro stays before the main menu. It then checks start-up, the key numbers, pause and
 * resume, and App.clipTo. Tests that swap the current screen do it while holding
 * GameController.dispatcher, the lock the loop holds for each pass, so the swap never lands in the
 * middle of a pass.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class AppTest {

	private static BaseCanvas first;
	private static Layout menu;
	private static long introMillis;

	@BeforeClass
	public static void start() throws Exception {
		first = Phone.start();
		Phone.waitFor(IntroScreen.class);
		// The clock starts once IntroScreen is current, so introMillis covers only the intro and
		// not the loading bar.
		final long shown = System.currentTimeMillis();
		menu = Phone.toMenu();
		introMillis = System.currentTimeMillis() - shown;
	}

	@Test
	public void startShowsTheLoadingBarThenTheIntroThenTheMainMenu() {
		assertTrue(first instanceof ProgressBar);
		assertEquals(7, ((ProgressBar) first).id);
		// a key ends the intro before its 3 s timeout
		assertTrue(introMillis < 2000);
		// On the main menu the left soft key shows string 12 and the right one string 11.
		assertEquals(ResourceLoader.getString(12), menu.softKeyLabels[0]);
		assertEquals(ResourceLoader.getString(11), menu.softKeyLabels[1]);
		assertEquals(176, BaseCanvas.screenWidth);
	}

	@Test
	public void keysReachTheScreenAsTheNumbersItReads() throws Exception {
		final Phone.Recorder screen = new Phone.Recorder();
		// The loop cannot be between onKey, tick and paint while current changes.
		synchronized (GameController.dispatcher) {
			App.showCanvas(screen);
		}
		// SOFT_RIGHT and SOFT_LEFT come out as 6 and 7, '1' as 10 + 1 = 11, '5' as 15 and -8 as
		// 31; '#' adds no entry, so eleven presses give ten numbers.
		final int[] codes = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_LEFT, '1', '5', -8, '#' };
		for (int i = 0; i < codes.length; i++) {
			Phone.press(codes[i]);
		}
		final int[] expected = { 1, 2, 3, 4, 5, 6, 7, 11, 15, 31 };
		// Checking the count first catches a key that was dropped as well as one that was added.
		assertEquals(expected.length, screen.keys.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((Integer) screen.keys.elementAt(i)).intValue());
		}
	}

	@Test
	public void pauseStopsTheLoopAndResumeCarriesOn() throws Exception {
		final Phone.Recorder screen = new Phone.Recorder();
		synchronized (GameController.dispatcher) {
			App.showCanvas(screen);
		}
		MIDletBridge.getMIDletAccess().pauseApp();
		// Lets any pass already running finish before the tick count is sampled.
		Thread.sleep(100);
		final int ticks = screen.ticks;
		Phone.press(Phone.FIRE);
		Thread.sleep(200);
		// While paused the loop skips whole passes, so no tick comes and the queued FIRE is not
		// handed on.
		assertEquals(ticks, screen.ticks);
		assertEquals(0, screen.keys.size());
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(200);
		assertTrue(screen.ticks > ticks);
		// The press queued during the pause is delivered after resume, exactly once.
		assertEquals(1, screen.keys.size());
	}

	@Test
	public void clipToClipsWithinTheSavedClipAndRestoresItWhenNothingIsLeft() {
		final Graphics g = Image.createImage(40, 40).getGraphics();
		final int[] saved = new int[4];
		g.setClip(2, 2, 10, 10);
		// The saved clip spans 2..12; the rectangle 8..18 cuts it to 8..12, so width and height
		// are 4.
		assertTrue(App.clipTo(g, 8, 8, 10, 10, saved));
		assertArrayEquals(new int[] { 2, 2, 10, 10 }, saved);
		assertArrayEquals(new int[] { 8, 8, 4, 4 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
		g.setClip(2, 2, 10, 10);
		// 20..25 lies wholly outside 2..12, so nothing is left and the saved clip comes back.
		assertFalse(App.clipTo(g, 20, 20, 5, 5, saved));
		assertArrayEquals(new int[] { 2, 2, 10, 10 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
	}
}
