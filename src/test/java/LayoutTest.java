/*
 * Builds Layouts by hand after booting to the menu, which sets the screen size and loads the
 * strings, and checks skipping unselectable items, paging and scroll clamps, removing items,
 * cycling the frames of a kind 2 item and holding keys while a request is pending.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.toMenu();
	}

	/**
	 * Kind 2 entries get three frames "a", "b" and "c", every other kind only "a"; each layout has
	 * a single "ok" key with action 0.
	 */
	private static Layout layout(final int[] kinds) {
		final Layout layout = new Layout("test", -1);
		for (int i = 0; i < kinds.length; i++) {
			final TextBlock[] frames = { new TextBlock("a", 100, 0), new TextBlock("b", 100, 0), new TextBlock("c", 100, 0) };
			layout.addEntry(kinds[i] == 2 ? frames : new TextBlock[] { frames[0] }, kinds[i], kinds[i] == 2 ? -1 : 99, 0);
		}
		layout.setKeyAction(0, "ok", 0, 0);
		return layout;
	}

	@Test
	public void selectionSkipsItemsOfKindZero() {
		// Only items 1 and 3 can be selected, so the first selection is 1; a second DOWN stays on
		// 3 because the selection does not wrap.
		final Layout layout = layout(new int[] { 0, 1, 0, 1, 0 });
		assertEquals(1, layout.selected);
		layout.onKey(2);
		assertEquals(3, layout.selected);
		layout.onKey(2);
		assertEquals(3, layout.selected);
		layout.onKey(1);
		assertEquals(1, layout.selected);
	}

	@Test
	public void pagingKeepsTheSelectionInViewAndClampsTheScroll() throws Exception {
		final int[] kinds = new int[30];
		java.util.Arrays.fill(kinds, 1);
		final Layout layout = layout(kinds);
		for (int i = 0; i < 40; i++) {
			layout.onKey(2);
		}
		assertEquals(29, layout.selected);
		final int listHeight = ((Integer) Phone.field(layout, "listHeight")).intValue();
		// Thirty rows of text height h take 30 * (h + 6) - 2 pixels, so the last scroll position
		// is that bottom less listHeight.
		final int bottom = 30 * (new TextBlock("a", 100, 0).height + 4 + 2) - 2;
		assertEquals(bottom - listHeight, Phone.field(layout, "scrollY"));
		// Forty UP presses are more than enough to reach item 0, where the scroll clamps to 0.
		for (int i = 0; i < 40; i++) {
			layout.onKey(1);
		}
		assertEquals(0, layout.selected);
		assertEquals(Integer.valueOf(0), Phone.field(layout, "scrollY"));
	}

	@Test
	public void removingTheSelectedItemSelectsANeighbourOrNone() throws Exception {
		final Layout layout = layout(new int[] { 0, 1, 1 });
		// Removing item 1 moves the old item 2 into index 1 and it stays selected; once only the
		// kind 0 item is left, nothing can be selected.
		layout.removeItem(1);
		assertEquals(1, layout.selected);
		layout.removeItem(1);
		assertEquals(-1, layout.selected);
		assertEquals(1, ((java.util.Vector) Phone.field(layout, "items")).size());
	}

	@Test
	public void aKindTwoItemWrapsBothWays() {
		// Frames run 0..2: LEFT from 0 wraps to 2, RIGHT from 2 wraps to 0 and FIRE steps forward
		// to 1.
		final Layout layout = layout(new int[] { 2 });
		layout.onKey(3);
		assertEquals(2, layout.getFrameIndex(0));
		layout.onKey(4);
		assertEquals(0, layout.getFrameIndex(0));
		layout.onKey(5);
		assertEquals(1, layout.getFrameIndex(0));
	}

	@Test
	public void keysWaitUntilTheLastRequestHasBeenHandled() throws Exception {
		final Layout layout = layout(new int[] { 1, 1, 1 });
		// Holding the lock keeps the loop from handling what FIRE queued, so the DOWN that follows
		// is ignored.
		synchronized (GameController.dispatcher) {
			layout.onKey(5);
			layout.onKey(2);
			assertEquals(0, layout.selected);
		}
		// Once the lock is released the loop handles the request, and DOWN moves the selection
		// again.
		Thread.sleep(200);
		layout.onKey(2);
		assertEquals(1, layout.selected);
	}
}
