package ru.elteza.ae3.transfer.nio;

/** Takes what a selector gives: an accepted or connected socket.
 * @param <T> the type of what it takes */
interface CallbackLocal<T> {

	/** @param x what is given */
	void launch(T x);
}
