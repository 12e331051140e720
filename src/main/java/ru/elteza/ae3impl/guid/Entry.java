/*
 * Produces guid strings for one buffer, either taking one prepared by fillQueue or building one
 * inline in guid(). fillQueue, run by the constructor and the filler thread, adds strings to a
 * ring array by decrementing queueEnd, and guid() removes them in the same order by decrementing
 * queueStart, both under the entry lock. Each string joins a time part, a counter part stepped
 * down by paramStep and a linear congruential part, all as base-36 digits 0-9 and a-z.
 */
package ru.elteza.ae3impl.guid;

final class Entry {
	private final XrandXbufXque xque;

	/**
	 * While true, guid() skips the queue and builds its result inline; fillQueue sets it when a
	 * refill starts and clears it only after the queue is full again.
	 */
	private boolean exhausted = true;

	private int queueStart = 0;

	private int queueEnd = 0;

	private int queueSize = 0;

	private final String[] queue;

	private int param;

	private final int paramStep;

	private final char[] bufferInline = new char[64];

	private final char[] bufferFiller = new char[64];

	private long seed;

	Entry(final XrandXbufXque xque, final int param, final int paramStep) {

		this.seed = XrandXbufXque.nextSeed();
		this.xque = xque;
		this.param = param;
		this.paramStep = paramStep;
		this.queue = new String[this.xque.queueCapacity];
		this.fillQueue();
		this.guid();
	}

	final void fillQueue() {

		synchronized (this) {
			this.exhausted = true;
		}
		if (this.queueSize == this.xque.queueCapacity) {
			return;
		}
		{
			// A local copy of the sequence state, so filling never advances the seed that inline
			// guids use.
			long seed = this.seed * XrandXbufXque.nextSeed();
			final char[] result = this.bufferFiller;
			synchronized (result) {
				int pos = 0;
				{
					long value = System.currentTimeMillis();
					for (int i = 11; i > 0; i--) {
						value /= 36;
						final int current = ((int) value & 0x7FFFFFFF) % 36;
						result[pos++] = (char) (current > 9
								? current + 0x57
								: current + 0x30);
					}
				}
				// The time digits are written once and kept; each loop pass rewrites only the
				// counter and random digits after them.
				final int bufferStart = pos;
				for (;;) {
					pos = bufferStart;
					{
						int value;
						synchronized (this) {
							value = this.param -= this.paramStep;
						}
						// Digits come out lowest first, each taken after a division: value 2779
						// gives 2779/36 = 77 -> '5', then 77/36 = 2 -> '2', then '0', so "520".
						for (int i = 3; i > 0; i--) {
							value /= 36;
							final int current = (value & 0x7FFFFFFF) % 36;
							result[pos++] = (char) (current > 9
									? current + 0x57
									: current + 0x30);
						}
					}
					{
						long value = seed = seed * 25214903917L + 11L;
						for (int i = 12; i > 0; i--) {
							value /= 36;
							final int current = ((int) value & 0x7FFFFFFF) % 36;
							result[pos++] = (char) (current > 9
									? current + 0x57
									: current + 0x30);
						}
					}
					// The loop ends only here, once the queue is full, and the string just built
					// is then dropped; guid() may shrink the queue meanwhile and keep the loop
					// going.
					synchronized (this) {
						if (this.queueSize == this.xque.queueCapacity) {
							break;
						}
						++this.queueSize;
						this.queue[(--this.queueEnd) & this.xque.queueMask] = new String(result, 0, pos);
					}
				}
				synchronized (this) {
					this.exhausted = false;
				}
			}
		}
		return;
	}

	/** @return guid */
	final String guid() {

		synchronized (this) {
			if (!this.exhausted) {
				if (this.queueSize > 0) {
					--this.queueSize;
					return this.queue[(--this.queueStart) & this.xque.queueMask];
				}
				// An empty queue switches to inline building until the next refill completes.
				this.exhausted = true;
			}
			{
				final char[] result = this.bufferInline;
				int pos = 0;
				{
					// Inline guids take their time part from the generator's time field and carry
					// 13 random digits; queued ones use the clock at fill time and carry 12.
					long value = this.xque.time;
					for (int i = 11; i > 0; i--) {
						value /= 36;
						final int current = ((int) value & 0x7FFFFFFF) % 36;
						result[pos++] = (char) (current > 9
								? current + 0x57
								: current + 0x30);
					}
				}
				{
					int value = this.param -= this.paramStep;
					for (int i = 3; i > 0; i--) {
						value /= 36;
						final int current = (value & 0x7FFFFFFF) % 36;
						result[pos++] = (char) (current > 9
								? current + 0x57
								: current + 0x30);
					}
				}
				{
					long value = this.seed = this.seed * 25214903917L + 11L;
					for (int i = 13; i > 0; i--) {
						value /= 36;
						final int current = ((int) value & 0x7FFFFFFF) % 36;
						result[pos++] = (char) (current > 9
								? current + 0x57
								: current + 0x30);
					}
				}
				return new String(result, 0, pos);
			}
		}
	}
}
