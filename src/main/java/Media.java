/**
 * Sound. Nothing in this code starts one, so stopping has nothing to stop.
 */
public final class Media {

	public static final Media audio = new Media();

	private Media() {
	}

	/**
	 * Does nothing; any caller may call it at any time.
	 */
	public final void stop() {
	}
}
