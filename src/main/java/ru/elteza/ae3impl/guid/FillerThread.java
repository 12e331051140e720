/*
 * Daemon thread at minimum priority that, after an optional first delay, waits up to resolution
 * milliseconds. It then stores a new time in the generator and refills each entry's queue. It
 * stops when interrupted or when it sees the replaced flag after a wait. Its waits use the
 * generator's monitor, so a notify on that object ends one early.
 */
package ru.elteza.ae3impl.guid;

final class FillerThread extends Thread {
	private final XrandXbufXque xque;

	private final Entry[] entries;

	private final long delay;

	private final int capacity;

	private final long resolution;

	FillerThread(final XrandXbufXque xque, final ThreadGroup group, final Runnable target, final String name,
			final Entry[] entries, final long delay, final int capacity, final long resolution) {

		super(group, target, name);
		this.xque = xque;
		this.entries = entries;
		this.delay = delay;
		this.capacity = capacity;
		this.resolution = resolution;
		setPriority(MIN_PRIORITY);
		setDaemon(true);
	}

	@Override
	public final void run() {

		synchronized (this.xque) {
			if (this.delay > 0L) {
				try {
					this.xque.wait(this.delay);
				} catch (final InterruptedException e) {
					return;
				}
			}
			/**
			 * looped until replaced flag set
			 */
			while (!this.xque.replaced) {
				try {
					this.xque.wait(this.resolution);
				} catch (final InterruptedException e) {
					return;
				}
				// The cast keeps the low 32 bits and the OR sets the sign bit, so the stored time
				// is always negative.
				this.xque.time = (int) System.currentTimeMillis() | 0x80000000;
				for (int i = this.capacity - 1; i >= 0; --i) {
					this.entries[i].fillQueue();
				}
			}
		}
	}
}
