package ru.elteza.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/** A queue that any thread may add to.
 *
 * @param <E> the type of the elements */
public final class FifoQueueMultithreadEnqueue<E> implements BasicQueue<E> {
	private final ConcurrentLinkedQueue<E> queue = new ConcurrentLinkedQueue<>();

	@Override
	public void offerLast(final E element) {
		this.queue.offer(element);
	}

	@Override
	public E pollFirst() {
		return this.queue.poll();
	}
}
