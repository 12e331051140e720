package ru.elteza.util;

/** A first in, first out queue.
 *
 * @param <E> the type of the elements */
public interface BasicQueue<E> {
	/** @param element added at the tail */
	void offerLast(E element);

	/** @return the head, removed; null when the queue is empty */
	E pollFirst();
}
