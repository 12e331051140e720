/*
 * Hands out guids by rotating over an array of Entry buffers, each seeded and filled at
 * construction. When capacity is positive, it starts a FillerThread that keeps their queues topped
 * up and refreshes the shared time field. Entry and FillerThread read queueCapacity, queueMask,
 * time and replaced directly. destroy only sets replaced, which the filler checks after each wait.
 */
package ru.elteza.ae3impl.guid;

import ru.elteza.ae3.AbstractEngineImpl;
import ru.elteza.ae3.Engine;
import ru.elteza.ae3.act.ImplementAct;

/**
 * <p>
 * Guid generator: each guid is made of a time part, a per-buffer counter part and a pseudo-random part.
 * <p>
 * Every buffer keeps a queue of prepared guids that a background thread refills.
 *
 * @see java.lang.System#currentTimeMillis()
 *
 */
public final class XrandXbufXque extends AbstractEngineImpl.GuidFactory {
	private static long seed = 0L;

	static final long nextSeed() {

		synchronized (XrandXbufXque.class) {
			return XrandXbufXque.seed++;
		}
	}

	boolean replaced = false;

	long time = System.currentTimeMillis();

	private final long resolution;

	final int queueCapacity;

	final int queueMask;

	private int counter = 0;

	/**
	 * Each guid() call picks one of these buffers; the mask below acts as a modulo only if this
	 * count is a power of two.
	 */
	final int buffersCapacity = ImplementAct.PEAK_LOAD * (Engine.MODE_SIZE
			? 1
			: 2);

	private final int buffersMask = this.buffersCapacity - 1;

	final Entry[] entries;

	/**
	 * Default configuration
	 */
	public XrandXbufXque() {

		this(2000L, 1000L, Engine.MODE_SIZE
			? 16
			: Engine.MODE_SPEED
				? 512
				: 256);
	}

	XrandXbufXque(final long resolution, final long firstDelay, final int capacity) {

		do {
			// >>> binds looser than +, so the sum of seed, clock and 13 is shifted; the loop
			// repeats until the result is non-zero.
			XrandXbufXque.seed = XrandXbufXque.seed + (int) System.currentTimeMillis() + 13 >>> 7;
		} while (XrandXbufXque.seed == 0);
		this.queueCapacity = capacity;
		this.queueMask = this.queueCapacity - 1;
		this.resolution = resolution;
		this.entries = new Entry[this.buffersCapacity];
		for (int i = this.buffersMask; i >= 0; --i) {
			// Entry i starts its counter at i and steps down by buffersCapacity, e.g. with 4
			// buffers entry 1 yields -3, -7, -11.
			this.entries[i] = new Entry(this, i, this.buffersCapacity);
		}
		// With zero capacity every queue stays empty and no filler starts, so every guid is built
		// inline.
		if (capacity > 0) {
			new FillerThread(this, null, null, "ae3impl Guid Generator filler thread", this.entries, firstDelay,
					this.buffersCapacity, resolution).start();
		}
	}

	public void destroy() {

		this.replaced = true;
	}

	@Override
	public final String guid() {

		// counter is decremented without a lock and masked into range, e.g. with 8 buffers a
		// counter of -1 selects entry 7.
		return this.entries[(--this.counter) & this.buffersMask].guid();
	}

	/** @return producer */
	public final Object producer() {

		return new GuidProducer(this);
	}

	@Override
	public final String toString() {

		return "ae2core guid generator X*(rand,buff,queue) (buffers=" + this.buffersCapacity + ", reserve="
				+ this.queueCapacity + ", resolution=" + this.resolution + ")";
	}
}
