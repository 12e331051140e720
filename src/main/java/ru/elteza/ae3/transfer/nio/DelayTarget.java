package ru.elteza.ae3.transfer.nio;

/** Takes back the sockets a {@link DelayWaiter} held. */
interface DelayTarget {

	/** @param waitQueue the waiter that held the socket, to wait again with
	 * @param target the socket whose delay is over */
	void enqueueWaited(DelayWaiter waitQueue, NioSocket target);
}
