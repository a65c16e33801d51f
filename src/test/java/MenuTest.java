/*
 * Works the real main menu by key presses, one item per test: New game and its story pages, Help,
 * the language item in Options and About. All tests share the MIDlet started in start, so each one
 * must end back on a main menu for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.toMenu();
	}

	/**
	 * Each test starts on the main menu with New game selected.
	 */
	@Before
	public void onNewGame() throws Exception {
		final Layout menu = (Layout) Phone.waitFor(Layout.class);
		// UP pressed as many times as the selected index brings any selection back to item 0,
		// since the selection does not wrap.
		Phone.press(Phone.UP, menu.selected);
		assertEquals(ResourceLoader.getString(11), Phone.label(1));
		assertEquals(0, ((Layout) App.current).selected);
	}

	@Test
	public void newGameRunsTheStoryPagesBackToTheMainMenu() throws Exception {
		// New game loads group 1, so object 7 is present while the pages are shown.
		Phone.press(Phone.FIRE);
		Phone.waitFor(GameScreen.class);
		assertNotNull(ResourceLoader.getObject(7));
		final StringBuffer pages = new StringBuffer();
		Phone.settle();
		// At most twenty pages are collected; the loop ends as soon as the pages give way to
		// another screen.
		for (int i = 0; i < 20 && App.current instanceof GameScreen; i++) {
			pages.append(Phone.pageText()).append('|');
			Phone.press(Phone.FIRE);
			Phone.settle();
		}
		Phone.waitFor(Layout.class);
		// Each story string 53..59 must have appeared on some page.
		for (int id = 53; id <= 59; id++) {
			assertTrue(pages.indexOf(ResourceLoader.getString(id)) >= 0);
		}
		// The way back to the main menu releases group 1, so object 7 is gone.
		assertNull(ResourceLoader.getObject(7));
	}

	@Test
	public void helpCyclesItsPagesAndGoesBack() throws Exception {
		// One DOWN selects Help, whose right soft key shows string 2 and whose pages start with
		// string 22 and then 23.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(GameScreen.class);
		assertEquals(ResourceLoader.getString(2), Phone.label(1));
		assertEquals(ResourceLoader.getString(22), Phone.pageText());
		Phone.settle();
		Phone.press(Phone.FIRE);
		Phone.settle();
		assertEquals(ResourceLoader.getString(23), Phone.pageText());
		Phone.press(Phone.SOFT_RIGHT);
		// Help returns with its own item, index 1, selected.
		assertEquals(1, ((Layout) Phone.waitFor(Layout.class)).selected);
	}

	@Test
	public void aLanguageStepShowsOptionsInThatLanguage() throws Exception {
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIRE);
		assertEquals("Back", Phone.label(1));
		// RIGHT steps the language item to locale 1, and the Options menu shows at once in that
		// locale's strings.
		Phone.press(Phone.RIGHT);
		assertEquals("Zurück", Phone.label(1));
		assertEquals(1, ((Layout) App.current).getFrameIndex(0));
		// Two LEFT presses from 1 wrap past 0 to locale 5; FIRE then steps forward from 5 and
		// wraps to 0, back to "Back".
		Phone.press(Phone.LEFT, 2);
		assertEquals("Voltar", Phone.label(1));
		assertEquals(5, ResourceLoader.getLocale());
		Phone.press(Phone.FIRE);
		assertEquals("Back", Phone.label(1));
		Phone.press(Phone.SOFT_RIGHT);
		// Back on the main menu, Options stays selected and the strings stay in locale 0.
		assertEquals(2, ((Layout) App.current).selected);
		assertEquals("Exit", Phone.label(1));
	}

	@Test
	public void aboutScrollsOverTheMenuAndCloses() throws Exception {
		// Three DOWN presses select About, which shows a ScrollBox with string 14 as its left soft
		// key.
		Phone.press(Phone.DOWN, 3);
		final BaseCanvas menu = App.current;
		Phone.press(Phone.FIRE);
		final ScrollBox box = (ScrollBox) Phone.waitFor(ScrollBox.class);
		assertEquals(ResourceLoader.getString(14), Phone.label(0));
		Phone.press(Phone.DOWN, 2);
		final int scrolled = ((Integer) Phone.field(box, "scroll")).intValue();
		Phone.press(Phone.UP);
		assertTrue(((Integer) Phone.field(box, "scroll")).intValue() < scrolled);
		// Forty DOWN presses reach past the end of the text, and the scroll stops at maxScroll.
		Phone.press(Phone.DOWN, 40);
		assertEquals(Phone.field(box, "maxScroll"), Phone.field(box, "scroll"));
		Phone.press(Phone.SOFT_LEFT);
		// The left soft key returns to the very menu object that opened the box.
		assertSame(menu, App.current);
		Phone.press(Phone.FIRE);
		Phone.waitFor(ScrollBox.class);
		Phone.press(Phone.FIRE);
		assertTrue(App.current instanceof Layout);
		// Closing with FIRE instead ends on a Layout other than the one that opened the box.
		assertFalse(menu == App.current);
	}
}
