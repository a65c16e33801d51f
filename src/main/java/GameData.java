import java.util.Random;

/**
 * Figures of the game in play, read by the result pages, and the random source.
 */
public final class GameData {

	public static final Random rng = new Random();

	/**
	 * Stage 7's dots: x,y pairs on a 64 by 128 field, and their colours.
	 */
	public static final int[] points = { 5, 12, 17, 40, 29, 8, 41, 66, 53, 21, 60, 97, 11, 84, 35, 115, 47, 52, 23, 101, 58, 3, 2, 126 };
	public static final int[] colors = { 0xFFFFFF, 0xFFE080, 0x80C0FF };

	public static int score;
	public static int hits;
	public static int misses;
	public static int combo;
	public static int level;
	public static int lives;
	public static int bonus;

	public static int chapter;
	public static boolean pendingIntro;
	public static int pendingScreen;

	/**
	 * The last particle that died in a notifying emitter: its position in pixels, its vertical
	 * speed and its index.
	 */
	public static int targetX;
	public static int targetY;
	public static int targetSpeed;
	/**
	 * Stays -1 until some particle has been reported.
	 */
	public static int targetIndex = -1;

	private GameData() {
	}

	/**
	 * A number from min to max, both included.
	 */
	public static final int nextRandom(final int min, final int max, final Random random) {
		// The mask clears the sign bit, so the remainder is never negative. max must be at least
		// min. For example, 3..5 gives 3 + n % 3.
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	/**
	 * Takes the position in the emitter's units, 16384 to a pixel.
	 */
	public static final void trackTarget(final int x, final int y, final int speed, final int index) {
		// The division truncates toward zero; for example, 163840 gives 10.
		targetX = x / 16384;
		targetY = y / 16384;
		targetSpeed = speed;
		targetIndex = index;
	}
}
