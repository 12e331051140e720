package ru.elteza.ae3.transfer.nio;

import java.util.function.Function;

import ru.elteza.ae3.act.Act;

/** Holds sockets for a while and then gives them back to its target. */
final class DelayWaiter implements Function<NioSocket, Object> {

	/** Milliseconds to wait for the shared allowance of a traffic class. */
	private static final int DELAY = 100;

	private final DelayTarget target;

	DelayWaiter(final DelayTarget target) {

		this.target = target;
	}

	@Override
	public final Object apply(final NioSocket socket) {

		this.target.enqueueWaited(this, socket);
		return null;
	}

	/** Gives the socket back after the delay, in milliseconds. */
	final void wait(final NioSocket socket, final int delay) {

		Act.later(NioPack.CTX, this, socket, delay);
	}

	/** Gives the socket back after a short delay. */
	final void waitDelay(final NioSocket socket) {

		this.wait(socket, DelayWaiter.DELAY);
	}
}
