/*
 * Shows a splash canvas in which one sprite slides left and right through four turning points to
 * the screen centre and then switches to a second sprite frame. A timeout or a key press sends
 * targetId to GameController. The slider fields are static, so every instance shares them, and
 * neither reset nor setTimeout restores them.
 */
import javax.microedition.lcdui.Graphics;

public final class IntroScreen extends BaseCanvas {

	// ── Animation state ───────────────────────────────────────────────────
	private static final int[] stepThresholds = {
			BaseCanvas.screenWidth / 3 + 10,
			(BaseCanvas.screenWidth / 3 << 1) - 10,
			(BaseCanvas.screenWidth >> 1) - 10,
			BaseCanvas.screenWidth >> 1
	};
	/**
	 * On a 240 px screen the turning points are 90, 150, 110 and 120. The sprite starts at 360,
	 * moves left to 90, right to 150, left to 110 and right to 120. stage then reaches 4 and the
	 * motion stops.
	 */
	private static byte stage = 0;
	private static int sliderX = BaseCanvas.screenWidth + (BaseCanvas.screenWidth >> 1);
	private static int sliderY = BaseCanvas.screenHeight >> 1;
	private static byte direction = 0;
	private static final int trackWidth = BaseCanvas.screenWidth;

	// ── Runtime ───────────────────────────────────────────────────────────
	private int elapsed = 0;
	public int targetId = -1;
	public boolean fireOnKey = false;
	private int timeout = -1;
	/**
	 * Static, so the colour from the latest create call is used by every instance.
	 */
	private static int bgColor;

	private IntroScreen() {
	}

	// ── Static factory ────────────────────────────────────────────────────
	public static final IntroScreen create(int color) {
		IntroScreen instance = new IntroScreen();
		bgColor = color;
		return instance;
	}

	public final void setTimeout(final int timeout) {
		this.elapsed = 0;
		this.timeout = timeout;
	}

	public final void reset() {
		this.elapsed = 0;
	}

	@Override
	public final void onKey(final int key) {
		if (this.targetId != -1 && this.fireOnKey) {
			GameController.send(this.targetId, this);
		}
	}

	@Override
	public final void tick(final int dt) {
		this.elapsed += dt;
		// Once elapsed passes timeout, the send repeats on every later tick until setTimeout or
		// reset sets elapsed back to 0.
		if (this.targetId != -1 && this.timeout != -1 && this.elapsed > this.timeout) {
			GameController.send(this.targetId, this);
		}
		// The sprite moves one full screen width per 120 ms of dt, and at least 1 px per tick. For
		// 240 px and dt 20 that is 40 px.
		int step = dt * trackWidth / 120;
		if (step < 1) {
			step = 1;
		}
		if (stage <= stepThresholds.length - 1) {
			if (direction == 0) {
				sliderX -= step;
			} else {
				sliderX += step;
			}
			if (direction == 0) {
				if (sliderX <= stepThresholds[stage]) {
					direction = 1;
					++stage;
				}
			} else if (sliderX >= stepThresholds[stage]) {
				direction = 0;
				++stage;
			}
			if (stage == stepThresholds.length) {
				// Snaps to the exact centre, because the last step can overshoot the final turning
				// point.
				sliderX = BaseCanvas.screenWidth >> 1;
			}
		}
		try {
			Thread.sleep(20L);
		} catch (InterruptedException ex) {
		}
	}

	@Override
	public final void paint(final Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		if (stage == stepThresholds.length) {
			ResourceLoader.drawFrame(sliderX, sliderY, 25, g);
		} else {
			ResourceLoader.drawFrame(sliderX, sliderY, 24, g);
		}
	}
}
