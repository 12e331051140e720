package ru.elteza.ae3.transfer.nio;

import java.util.Deque;
import java.util.function.Function;

import ru.elteza.ae3.binary.TransferBuffer;

/** Drops what an aborted socket had left to write: destroys the buffers, skips the actions. */
final class FunctionNioSocketDestroyPending implements Function<Deque<Object>, Object> {

	static final FunctionNioSocketDestroyPending INSTANCE = new FunctionNioSocketDestroyPending();

	private FunctionNioSocketDestroyPending() {

		// single
	}

	@Override
	public final Object apply(final Deque<Object> pending) {

		for (final Object object : pending) {
			if (object instanceof final TransferBuffer buffer) {
				buffer.destroy();
			}
		}
		return null;
	}
}
