/*
 * Synchronized 48-bit linear congruential generator that returns the top 32 bits of each new
 * state.
 */
package ru.elteza.ae3impl.rand;

final class Generator {
	Generator(final long seed) {

		this.seed = seed;
	}

	private long seed;

	/** @return rand */
	final long rand() {

		synchronized (this) {
			return (this.seed = this.seed * 25214903917L + 11 & 0xffffffffffffL) >>> 16;
		}
	}
}
