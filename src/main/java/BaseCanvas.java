import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen. App's one lcdui Canvas shows the current screen: it hands it the keys as
 * game numbers (onKey), the elapsed time (tick), then paints it (paint) and draws its two soft-key
 * labels in the bottom row.
 */
public abstract class BaseCanvas {

	/**
	 * Set by App from the full-screen Canvas before any screen class loads.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Soft-key labels: slot 0 left, slot 1 right; null shows nothing.
	 */
	final String[] softKeyLabels = new String[2];

	public void onKey(final int key) {
	}

	/**
	 * dt is the milliseconds since the loop's previous pass.
	 */
	public void tick(final int dt) {
	}

	public void paint(final Graphics g) {
	}

	/**
	 * Called by App each time the screen is shown.
	 */
	public void reset() {
	}

	public void unsupportedEvent(final int keycode, final int type, final char ch) {
	}

	/**
	 * The loop repaints the whole current screen on every pass, so there is nothing to mark.
	 */
	public void invalidate(final int flags) {
	}

	public final void setSoftKeyLabel(final String label, final int slot) {
		this.softKeyLabels[slot] = label;
	}
}
