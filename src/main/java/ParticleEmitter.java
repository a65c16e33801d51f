/**
 * Keeps a pool of particles in parallel arrays, with the live ones packed in indices 0 to
 * lastIndex and positions in fixed point scaled by 16384. The emit methods append particles at the
 * end and cut the count to the free capacity. update ages and moves the particles and removes dead
 * ones. All instances share one sine table, filled on the first construction.
 */
public final class ParticleEmitter {

	// ── Sine lookup table ─────────────────────────────────────────────────
	private static int sineSize;
	/**
	 * Holds about 360 times the sine of each whole degree: tracing initSineTable gives 0 at index
	 * 0, 6 at index 1 and about 360 at index 90.
	 */
	private static short[] sineTable;
	private static boolean tableReady;

	// ── Particle arrays ───────────────────────────────────────────────────
	public int[] life;
	public int[] posX;
	public int[] posY;
	public int[] velX;
	public int[] velY;

	// ── Physics parameters ────────────────────────────────────────────────
	public int accelX;
	public int accelY;
	public int fixedVelX;
	public int fixedVelY;
	public int damping;
	/**
	 * Index of the last live particle, or -1 when the pool is empty.
	 */
	public int lastIndex;
	public int capacity;
	public boolean notifyOnDeath;

	static {
		sineSize = 360;
		sineTable = new short[sineSize];
		tableReady = false;
	}

	public ParticleEmitter(final int capacity, final int accelX, final int accelY, final int fixedVelX, final int fixedVelY, final int damping, final boolean notifyOnDeath) {
		this.notifyOnDeath = notifyOnDeath;
		if (!tableReady) {
			initSineTable();
			tableReady = true;
		}
		this.life = new int[capacity];
		this.posX = new int[capacity];
		this.posY = new int[capacity];
		this.velX = new int[capacity];
		this.velY = new int[capacity];
		this.capacity = capacity;
		this.accelX = accelX;
		this.accelY = accelY;
		// Constant drift is shifted left by 8 so that update can add it straight to the velocity.
		this.fixedVelX = fixedVelX << 8;
		this.fixedVelY = fixedVelY << 8;
		this.damping = damping;
		this.lastIndex = -1;
	}

	// ── Sine table (fixed-point) ──────────────────────────────────────────
	private static void initSineTable() {
		// A stepwise sine oscillator. unit is 57, so each step turns by about one degree (1/57
		// radian). accum starts at 360 × 57, so the output peaks near 360.
		int unit = 100000 * sineSize / 2 / 314159;
		int accum = sineSize * unit;
		int angle = 0;
		for (int i = 0; i < sineSize; ++i) {
			final int sin = angle / unit;
			accum -= sin;
			angle += accum / unit;
			sineTable[i] = (short) sin;
		}
	}

	// ── Emission ──────────────────────────────────────────────────────────
	/**
	 * Emit particles in a circle around (x, y).
	 *
	 * @param count     Number of particles to emit.
	 * @param x         Centre X.
	 * @param y         Centre Y.
	 * @param minSpeed  Base speed.
	 * @param speedVar  Random speed variance (0 = none).
	 * @param minLife   Base lifetime.
	 * @param lifeVar   Random lifetime variance (0 = none).
	 */
	public final void emitRing(final int count, final int x, final int y,
			final int minSpeed, final int speedVar,
			final int minLife, final int lifeVar) {
		int n = count;
		// With capacity 10 and 7 live particles (lastIndex 6), a request for 5 is cut to 3. When
		// the pool is full, n is 0 and nothing is emitted.
		if (1 + n + this.lastIndex > this.capacity) {
			n = this.capacity - this.lastIndex - 1;
		}
		final int cx = x * 16384;
		final int cy = y * 16384;
		for (int i = 0; i < n; ++i) {
			// Headings are evenly spaced: 4 particles get 0, 90, 180 and 270. The index 90 degrees
			// on gives the cosine used for velY.
			final int angle = 360 * i / n;
			final int perpAngle = (angle + 90 >= 360) ? (angle + 90 - 360) : (angle + 90);
			// If the random value is negative, the remainder is negative too, so speed can fall
			// below minSpeed as well as rise to just under minSpeed + speedVar. Lifetimes work the
			// same way.
			final int speed = (speedVar != 0) ? (minSpeed + nextRandom() % speedVar) : minSpeed;
			++this.lastIndex;
			this.life[this.lastIndex] = ((lifeVar != 0) ? (minLife + nextRandom() % lifeVar) : minLife);
			this.posX[this.lastIndex] = cx;
			this.posY[this.lastIndex] = cy;
			this.velX[this.lastIndex] = speed * sineTable[angle];
			this.velY[this.lastIndex] = speed * sineTable[perpAngle];
		}
	}

	/**
	 * Emit particles in a directional spray from (x, y).
	 *
	 * @param count      Number of particles.
	 * @param x          Origin X.
	 * @param y          Origin Y.
	 * @param minSpeed   Base speed.
	 * @param speedVar   Speed variance.
	 * @param minAngle   Centre angle (degrees).
	 * @param angleVar   Angular spread (degrees).
	 * @param minLife    Base lifetime.
	 * @param lifeVar    Lifetime variance.
	 */
	public final void emitSpray(final int count, final int x, final int y,
			final int minSpeed, final int speedVar,
			final int minAngle, final int angleVar,
			final int minLife, final int lifeVar) {
		int n = count;
		if (1 + n + this.lastIndex > this.capacity) {
			n = this.capacity - this.lastIndex - 1;
		}
		final int cx = x * 16384;
		final int cy = y * 16384;
		for (int i = 0; i < n; ++i) {
			// The offset is a remainder of angleVar / 2 + 1, so it stays within ±angleVar / 2 when
			// the random value can be negative. One wrap of 360 each way keeps the angle a valid
			// table index; for example 350 ± 20 turns 370 into 10.
			int a = angleVar / 2 + 1;
			a = minAngle + nextRandom() % a;
			a -= ((a >= 360) ? 360 : 0);
			final int finalAngle = a + ((a < 0) ? 360 : 0);
			final int perpAngle = (finalAngle + 90 >= 360) ? (finalAngle - 270) : (finalAngle + 90);
			final int speed = (speedVar != 0) ? (minSpeed + nextRandom() % speedVar) : minSpeed;
			++this.lastIndex;
			this.life[this.lastIndex] = ((lifeVar != 0) ? (minLife + nextRandom() % lifeVar) : minLife);
			this.posX[this.lastIndex] = cx;
			this.posY[this.lastIndex] = cy;
			this.velX[this.lastIndex] = speed * sineTable[finalAngle];
			this.velY[this.lastIndex] = speed * sineTable[perpAngle];
		}
	}

	/**
	 * Emit particles in a jet from a rectangular source toward a target.
	 */
	public final void emitJet(final int count, final int minX, final int minY,
			final int maxX, final int maxY,
			final int startFrame, final int endFrame, final int animSpeed,
			final int targetDy,
			final int minSpeed, final int maxSpeed,
			final int minLife, final int lifeVar, final boolean straight) {
		int n = count;
		if (1 + n + this.lastIndex > this.capacity) {
			n = this.capacity - this.lastIndex - 1;
		}
		final int rangeW = maxX - minX;
		final int rangeH = maxY - minY;
		for (int i = 0; i < n; ++i) {
			// Start points are spread over the rectangle, edges included.
			final int sx = minX + Math.abs(nextRandom() % (rangeW + 1));
			final int sy = minY + Math.abs(nextRandom() % (rangeH + 1));
			// The target is straight above or below the start, so dx is 0 and each particle moves
			// only vertically at speed × table[90]. dist equals the absolute value of targetDy,
			// which must be nonzero for the divisions.
			final int tx = sx;
			final int ty = sy + targetDy;
			final int speed = GameData.nextRandom(minSpeed, maxSpeed, GameData.rng);
			final int spd = speed * sineTable[90];
			final int dx = tx - sx;
			final int dy = ty - sy;
			final int dist = sqrt(dx * dx + dy * dy);
			++this.lastIndex;
			this.life[this.lastIndex] = ((lifeVar != 0) ? GameData.nextRandom(minLife, minLife + lifeVar, GameData.rng) : minLife);
			this.posX[this.lastIndex] = sx * 16384;
			this.posY[this.lastIndex] = sy * 16384;
			this.velX[this.lastIndex] = spd * dx / dist;
			this.velY[this.lastIndex] = spd * dy / dist;
		}
	}

	// ── Per-frame update ──────────────────────────────────────────────────
	public final void update(final int dt) {
		// A dead particle is replaced by the last live one and i steps back, so the moved particle
		// is also updated in this pass. Particle order is not kept.
		for (int i = 0; i < this.lastIndex + 1; ++i) {
			final int ttl = this.life[i] - dt;
			if (ttl < 1) {
				if (this.notifyOnDeath) {
					// Reports the death with the fixed-point position, velY shifted right by 15
					// and the slot index, which another particle takes over right after.
					GameData.trackTarget(this.posX[i], this.posY[i], this.velY[i] >> 15, i);
				}
				if (i == this.lastIndex) {
					--this.lastIndex;
				} else {
					this.life[i] = this.life[this.lastIndex];
					this.posX[i] = this.posX[this.lastIndex];
					this.posY[i] = this.posY[this.lastIndex];
					this.velX[i] = this.velX[this.lastIndex];
					this.velY[i] = this.velY[this.lastIndex];
					--this.lastIndex;
					--i;
				}
			} else {
				this.life[i] = ttl;
				if (this.damping != 0) {
					// Each step removes damping × dt / 16384 of the velocity, so damping 82 with
					// dt 20 removes about 10%.
					this.velX[i] -= (this.velX[i] * this.damping * dt >> 14);
					this.velY[i] -= (this.velY[i] * this.damping * dt >> 14);
				}
				this.velX[i] += this.accelX * dt;
				this.velY[i] += this.accelY * dt;
				// Position moves by (velocity + drift) × dt / 16.
				this.posX[i] += (this.velX[i] + this.fixedVelX) * dt >> 4;
				this.posY[i] += (this.velY[i] + this.fixedVelY) * dt >> 4;
			}
		}
	}

	// ── Helpers ───────────────────────────────────────────────────────────
	// Integer square root, one result bit per step.
	public static final int sqrt(int a) {
		int result = 0;
		int bit = 32768;
		int shift = 15;
		do {
			// trial is (2 × result + bit) × bit, which is how much the square grows when bit is
			// added, so bits are decided from the top down. For sqrt(10), 4 is taken at bit 2,
			// leaving 6, then 5 is taken at bit 1, giving a result of 3.
			final int trial = (result << 1) + bit << shift--;
			if (a >= trial) {
				result += bit;
				a -= trial;
			}
			bit >>= 1;
		} while (bit != 0);
		return result;
	}

	private static int nextRandom() {
		return GameData.rng.nextInt();
	}
}
