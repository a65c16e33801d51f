/**
 * The table of action numbers. send queues an action for the loop thread; Bootstrap.dispatch
 * hands one on at once. Both end in handle.
 */
public final class GameController extends App {

	public static final GameController dispatcher = new GameController();

	/**
	 * The one page screen: story, help and result pages.
	 */
	private static GameScreen pages;

	private GameController() {
	}

	/**
	 * It locks the same object the loop holds for a whole pass, so it never runs while a screen
	 * ticks or paints.
	 */
	public final synchronized void handle(final int action, final Object data) {
		switch (action) {
		// Cases that break end by showing the page screen; cases that return show their own screen
		// or none.
		case 2: // new game: the story pages, with no stage ended yet
			GameState.stage = 0;
			openPages().clearState();
			pages.restart();
			break;
		case 3: // help: the page cycle
			openPages().enter();
			break;
		case 4: // about, over the menu that asked for it
			final TextBlock[] text = { new TextBlock(ResourceLoader.getString(15), BaseCanvas.screenWidth - 24, 0) };
			// data must be the screen the about box returns to.
			showCanvas(new ScrollBox(text, BaseCanvas.screenHeight, (BaseCanvas) data, ResourceLoader.getString(14)));
			return;
		case 5: // language: the locale of the item's frame, then the strings and the menu again
			final Layout layout = (Layout) data;
			// data must be the language Layout; the frame index of its selected item is the locale
			// number.
			ResourceLoader.setLocale(layout.getFrameIndex(layout.selected));
			ResourceLoader.loadSingle(0);
			showCanvas(Layout.load(1));
			return;
		case 6: // exit
			exit();
			return;
		case 7: // loading done: the intro slide
			final IntroScreen intro = IntroScreen.create(0x000000);
			intro.setTimeout(3000);
			intro.fireOnKey = true;
			intro.targetId = 21;
			showCanvas(intro);
			return;
		case 18: // the result page of GameState.stage
			openPages().showResult();
			break;
		case 17:
		case 20:
		case 21:
		case 22:
		case 25: // the main menu; the page art goes
			// This releases the page art; openPages loads it again when the pages next open.
			ResourceLoader.releaseGroup(1);
			showCanvas(Layout.load(0));
			return;
		default:
			return;
		}
		showCanvas(pages);
	}

	private static GameScreen openPages() {
		ResourceLoader.loadGroup(1);
		// Only one page screen is ever built. Later opens reuse it and call clearState themselves
		// where they need to.
		if (pages == null) {
			pages = new GameScreen();
			pages.clearState();
		}
		return pages;
	}
}
