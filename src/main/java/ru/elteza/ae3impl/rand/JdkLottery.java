/*
 * Spreads rand() calls over GENERATOR_COUNT Generator instances, so callers contend on separate
 * generator locks. Each generator is seeded at construction from a clock-based sequence and
 * advanced once before use.
 */
package ru.elteza.ae3impl.rand;

import ru.elteza.ae3.AbstractEngineImpl;
import ru.elteza.ae3.act.ImplementAct;

public class JdkLottery extends AbstractEngineImpl.RandFactory {
	private static final int GENERATOR_COUNT = ImplementAct.PEAK_LOAD * 2;

	private static final int GENERATOR_MASK = GENERATOR_COUNT - 1;

	private int counter = 0;

	static {
		assert JdkLottery.GENERATOR_COUNT >= 2 : "Act.PEAK_LOAD was broken on init?!";
	}

	private long seed = 0L;

	private final Generator[] generators = new Generator[JdkLottery.GENERATOR_COUNT];

	/** System time based seed */
	public JdkLottery() {

		do {
			// ++seed + 13 is XORed with the clock before the shift, and the loop repeats until the
			// seed is non-zero.
			this.seed = (System.currentTimeMillis() ^ ++this.seed + 13) >>> 7;
		} while (this.seed == 0);
		for (int i = JdkLottery.GENERATOR_MASK; i >= 0; --i) {
			this.generators[i] = new Generator(nextSeed());
			this.generators[i].rand();
		}
	}

	long nextSeed() {

		do {
			// Each new seed is the previous one plus 1, times 7, with zero skipped, e.g. 5 gives
			// 42.
			this.seed = (this.seed + 1) * 7;
		} while (this.seed == 0);
		return this.seed;
	}

	/**
	 * @return rand
	 */
	public final long rand() {

		// counter is decremented without a lock and masked into range, which acts as a modulo only
		// if GENERATOR_COUNT is a power of two.
		return this.generators[(--this.counter) & JdkLottery.GENERATOR_MASK].rand();
	}

	@Override
	public final String toString() {

		return "ae3impl.random: lottery rand generator (generators=" + JdkLottery.GENERATOR_COUNT + ")";
	}
}
