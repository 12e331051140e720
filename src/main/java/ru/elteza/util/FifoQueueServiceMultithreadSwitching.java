package ru.elteza.util;

/** A queue that many threads add to and one service thread takes from: the service switches the
 * filled plane out for an empty one and works through it while the others go on adding. The
 * threads waiting for elements wait on the monitor of the lock, which is notified when a plane
 * gets its first element.
 *
 * @param <E> the type of the elements */
public final class FifoQueueServiceMultithreadSwitching<E> {
	private final Object lock;

	private FifoQueueMultithreadEnqueue<E> plane = new FifoQueueMultithreadEnqueue<>();

	private volatile boolean ready = false;

	/** A queue that is its own lock. */
	public FifoQueueServiceMultithreadSwitching() {
		this.lock = this;
	}

	/** @param lock the object whose monitor is notified: one service may wait for several queues on
	 *            one lock */
	public FifoQueueServiceMultithreadSwitching(final Object lock) {
		this.lock = lock;
	}

	/** @param element added to the plane being filled
	 * @return true when the plane was empty before: the service may need a wakeup */
	public boolean offerLast(final E element) {
		synchronized (this.lock) {
			this.plane.offerLast(element);
			if (this.ready) {
				return false;
			}
			this.ready = true;
			this.lock.notifyAll();
			return true;
		}
	}

	/** @return the filled plane, an empty one taking its place; null when nothing was added */
	public FifoQueueMultithreadEnqueue<E> switchPlanes() {
		synchronized (this.lock) {
			if (!this.ready) {
				return null;
			}
			final FifoQueueMultithreadEnqueue<E> filled = this.plane;
			this.plane = new FifoQueueMultithreadEnqueue<>();
			this.ready = false;
			return filled;
		}
	}

	/** @return true when elements were added since the last switch */
	public boolean switchPlanesIsReady() {
		return this.ready;
	}

	/** @param timeout milliseconds to wait at most, 0 to wait without limit
	 * @return the filled plane; null when nothing was added in time
	 * @throws InterruptedException */
	public FifoQueueMultithreadEnqueue<E> switchPlanesWait(final long timeout) throws InterruptedException {
		synchronized (this.lock) {
			this.switchPlanesWaitReady(timeout);
			return this.switchPlanes();
		}
	}

	/** Waits until elements are added, without switching.
	 *
	 * @param timeout milliseconds to wait at most, 0 to wait without limit
	 * @throws InterruptedException */
	public void switchPlanesWaitReady(final long timeout) throws InterruptedException {
		synchronized (this.lock) {
			final long until = System.currentTimeMillis() + timeout;
			while (!this.ready) {
				if (timeout == 0L) {
					this.lock.wait();
				} else {
					final long left = until - System.currentTimeMillis();
					if (left <= 0L) {
						return;
					}
					this.lock.wait(left);
				}
			}
		}
	}
}
