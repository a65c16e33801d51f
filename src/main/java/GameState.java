import javax.microedition.lcdui.Graphics;

/**
 * The state shared with the play code, and Layout's listener: it draws the menus' title and shows
 * the locale in use on the language item.
 */
public final class GameState {

	public static int pendingAction;
	/**
	 * The stage whose result page action 18 shows, 1..9.
	 */
	public static int stage;
	public static boolean armed;
	public static boolean saveEnabled;
	public static boolean dirty;

	/**
	 * Draws the title frame 3 centred at the top of the 60-pixel header.
	 */
	public final void paintSlot(final Graphics g, final int slot) {
		// The minus binds before the shift, so y is (60 - v) / 2; a value of 20 gives 20.
		ResourceLoader.drawFrame(BaseCanvas.screenWidth >> 1, 60 - ResourceLoader.getFrameValue(3, 3) >> 1, 3, g);
	}

	/**
	 * In the Options menu, slot 1, the language item (item 0) shows the locale in use.
	 */
	public final void onLayoutLoaded(final Layout layout, final int slot) {
		// slot is the menu number passed by Layout.load.
		if (slot == 1) {
			layout.setFrameIndex(0, ResourceLoader.getLocale());
		}
	}
}
