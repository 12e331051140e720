package ru.elteza.util;

import java.util.ArrayDeque;

/** A queue for one thread, kept in an array.
 *
 * @param <E> the type of the elements */
public final class FifoQueueBuffered<E> implements BasicQueue<E> {
	private final ArrayDeque<E> queue = new ArrayDeque<>();

	@Override
	public void offerLast(final E element) {
		this.queue.offerLast(element);
	}

	@Override
	public E pollFirst() {
		return this.queue.pollFirst();
	}
}
