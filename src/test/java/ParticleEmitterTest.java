/*
 * Checks ParticleEmitter's update step, how its three emit calls fill up to the capacity and no
 * further, a jet's direction and lifetime, and its integer square root. Positions are in units of
 * 16384 to a pixel, the same units GameData.trackTarget divides out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParticleEmitterTest {

	@Test
	public void updateDampsMovesAndReplacesADeadParticleByTheLastLiveOne() {
		// Four slots; the emitter built this way passes the particle that dies to
		// GameData.trackTarget.
		final ParticleEmitter emitter = new ParticleEmitter(4, 0, 0, 0, 0, 256, true);
		emitter.emitRing(3, 10, 20, 8, 0, 100, 0);
		// Ten life units is less than the update's 16, so particle 0 dies while particles 1 and 2
		// live on.
		emitter.life[0] = 10;
		final int velX = emitter.velX[2];
		final int posX = emitter.posX[2];
		emitter.update(16);
		// Three particles less the one that died leave indices 0..1.
		assertEquals(1, emitter.lastIndex);
		// The dead particle is reported at the ring's centre, 10 by 20 pixels, with index 0.
		assertEquals(10, GameData.targetX);
		assertEquals(20, GameData.targetY);
		assertEquals(0, GameData.targetIndex);
		// The last particle took slot 0 and moved in the same frame, a quarter of its speed damped.
		assertEquals(84, emitter.life[0]);
		assertEquals(velX - (velX >> 2), emitter.velX[0]);
		// The step is velX * dt >> 4, so with dt 16 the particle moves by exactly its new speed.
		assertEquals(posX + (emitter.velX[0] * 16 >> 4), emitter.posX[0]);
		// 100 is more than the 84 left, so both particles die and lastIndex goes back to -1.
		emitter.update(100);
		assertEquals(-1, emitter.lastIndex);
	}

	@Test
	public void emittersClampToTheFreeSlots() {
		final ParticleEmitter emitter = new ParticleEmitter(10, 0, 0, 0, 0, 0, false);
		// Eight of ten slots fill 0..7; the spray of five finds only two free and ends at 9; the
		// jet adds nothing.
		emitter.emitRing(8, 0, 0, 5, 3, 50, 10);
		assertEquals(7, emitter.lastIndex);
		emitter.emitSpray(5, 0, 0, 5, 3, 90, 40, 50, 10);
		assertEquals(9, emitter.lastIndex);
		emitter.emitJet(3, 0, 0, 4, 4, 0, 0, 0, -20, 1, 3, 50, 60, true);
		assertEquals(9, emitter.lastIndex);
	}

	@Test
	public void aJetMovesStraightTowardsItsTarget() {
		final ParticleEmitter emitter = new ParticleEmitter(5, 0, 0, 0, 0, 0, false);
		// The target lies straight above the start, so each particle has no sideways speed and a
		// negative vertical one.
		emitter.emitJet(5, 0, 0, 4, 4, 0, 0, 0, -20, 1, 3, 50, 2, true);
		for (int i = 0; i < 5; i++) {
			assertEquals(0, emitter.velX[i]);
			assertTrue(emitter.velY[i] < 0);
			// The lifetime is the base plus up to the variance.
			assertTrue(emitter.life[i] >= 50 && emitter.life[i] <= 52);
			assertTrue(emitter.posX[i] >= 0 && emitter.posX[i] <= 4 * 16384);
		}
	}

	@Test
	public void sqrtIsTheFloorOfTheRoot() {
		assertEquals(3, ParticleEmitter.sqrt(10));
		assertEquals(0, ParticleEmitter.sqrt(0));
		assertEquals(256, ParticleEmitter.sqrt(65536));
		// 46340 squared is 2147395600, the largest square that fits in an int; a negative input
		// gives 0.
		assertEquals(46340, ParticleEmitter.sqrt(Integer.MAX_VALUE));
		assertEquals(0, ParticleEmitter.sqrt(-5));
	}
}
