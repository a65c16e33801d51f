import javax.microedition.lcdui.Graphics;

/**
 * Drawing and key helpers shared by the boxes.
 */
public final class Ui {

	/**
	 * When set, the next close key of a ScrollBox is taken even if it is one it would ignore.
	 */
	public static boolean skipNext;

	private Ui() {
	}

	/**
	 * The loop repaints the whole screen on every pass, so there is nothing more to ask for.
	 */
	public static final void refresh() {
	}

	public static final void drawBorder(final int x, final int y, final int w, final int h, final Graphics g) {
		g.setColor(0xCCCCCC);
		// drawRect covers w+1 by h+1 pixels, so one is taken off each side to keep the border
		// within w by h.
		g.drawRect(x, y, w - 1, h - 1);
	}
}
