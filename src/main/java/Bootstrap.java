public final class Bootstrap {

	private Bootstrap() {
	}

	/**
	 * Initialise the static resource loader and layout storage arrays.
	 */
	public static final void initAll() {
		ResourceLoader.init();
		// Must run before any Layout.load, which reads the per-slot arrays first.
		Layout.initStorage();
	}

	/**
	 * Create and return a new GameState.
	 */
	public static final GameState createListener() {
		return new GameState();
	}

	/**
	 * Dispatch a game action.
	 */
	public static final void dispatch(final int action, final Object data) {
		GameController.dispatcher.handle(action, data);
	}
}
