/*
 * Drives the result pages shown when a stage ends. Each page is reached by setting GameState.stage
 * and dispatching event 18 to the running game, then keys are pressed through the headless phone
 * until the main menu returns. The setup starts the phone and reaches the menu once for the class,
 * so each test must leave the game back on the menu for the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResultTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.toMenu();
	}

	/**
	 * Shows the stage's result page as the play code does when a stage ends.
	 */
	private static void showResult(final int stage) throws Exception {
		GameState.stage = stage;
		Bootstrap.dispatch(18, null);
		// The wait lets the page wipe run out, since keys pressed during one are ignored.
		Phone.waitFor(GameScreen.class);
		Phone.settle();
	}

	@Test
	public void aStagesPageLeadsBackToTheMainMenu() throws Exception {
		showResult(1);
		assertEquals(ResourceLoader.getString(124), Phone.pageText());
		assertEquals(ResourceLoader.getString(3), Phone.label(0));
		Phone.press(Phone.FIRE);
		Phone.waitFor(Layout.class);
	}

	@Test
	public void stageTwosSecondVisitKeepsNoBlinkFromTheFirst() throws Exception {
		showResult(2);
		synchronized (GameController.dispatcher) {
			// The first visit's blink is caught with its overlay shown, then the stage comes back.
			while (((Integer) Phone.field(GameScreen.class, "progress")).intValue() != 1) {
				((GameScreen) App.current).tick(81);
			}
			Bootstrap.dispatch(18, null);
			assertEquals(Integer.valueOf(0), Phone.field(GameScreen.class, "progress"));
			// A new game counts the visits from none again, as the other stages' pages expect.
			Bootstrap.dispatch(2, null);
		}
		// SOFT_RIGHT leaves the page for the main menu once the new wipe has finished.
		Phone.settle();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(Layout.class);
	}

	@Test
	public void stageSixCountsItsVisitsWithTheScoreThenTheFigures() throws Exception {
		// Score and bonus are set before the page is shown, so its later steps show these figures.
		GameData.score = 4321;
		GameData.bonus = 987;
		showResult(6);
		assertEquals(ResourceLoader.getString(167), Phone.pageText());
		Phone.press(Phone.FIRE);
		Phone.settle();
		assertTrue(Phone.pageText().indexOf("4321") >= 0);
		Phone.press(Phone.FIRE);
		Phone.settle();
		assertTrue(Phone.pageText().indexOf("987") >= 0);
		Phone.press(Phone.FIRE);
		Phone.waitFor(Layout.class);
		assertEquals(false, GameState.saveEnabled);
	}

	@Test
	public void stageEightOffersARetryOrTheMenu() throws Exception {
		showResult(8);
		assertEquals(ResourceLoader.getString(4), Phone.label(0));
		assertEquals(ResourceLoader.getString(5), Phone.label(1));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(Layout.class);
		// Cleared so the assertion below shows that pressing FIRE on stage eight's page sets it.
		GameState.dirty = false;
		showResult(8);
		Phone.press(Phone.FIRE);
		Phone.waitFor(Layout.class);
		assertTrue(GameState.dirty);
		assertEquals(1, GameState.pendingAction);
	}

	@Test
	public void newGameAfterAStagesPageRunsTheStory() throws Exception {
		showResult(7);
		// FIRE is pressed, at most five times, until the pages give way to the menu.
		for (int i = 0; i < 5 && App.current instanceof GameScreen; i++) {
			Phone.press(Phone.FIRE);
			Phone.settle();
		}
		final Layout menu = (Layout) Phone.waitFor(Layout.class);
		// Moving up as many times as the selected index reaches the first entry, which starts a
		// new game.
		Phone.press(Phone.UP, menu.selected);
		Phone.press(Phone.FIRE);
		Phone.waitFor(GameScreen.class);
		Phone.settle();
		assertEquals(ResourceLoader.getString(53), Phone.pageText());
		Phone.press(Phone.FIRE);
		Phone.settle();
		assertEquals(ResourceLoader.getString(54), Phone.pageText());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(Layout.class);
	}
}
