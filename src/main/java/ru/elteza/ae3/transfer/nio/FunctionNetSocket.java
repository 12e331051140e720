/*
 * Delivers each accepted Socket to its SourceNetSocket: launch runs apply in NioPack.CTX, and
 * apply passes the socket to the source's target, or appends it to the source's queue when no
 * target is set.
 */
package ru.elteza.ae3.transfer.nio;

import java.net.Socket;
import java.util.ArrayList;
import java.util.function.Function;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.flow.FlowOperationException;

final class FunctionNetSocket implements Function<Socket, Object>, CallbackLocal<Socket> {

	private final SourceNetSocket socket;

	@Override
	public final void launch(final Socket x) {

		Act.launch(NioPack.CTX, this, x);
	}

	FunctionNetSocket(final SourceNetSocket socket) {

		this.socket = socket;
	}

	@Override
	public final Object apply(final Socket context) throws FlowOperationException {

		if (this.socket.target != null) {
			if (!this.socket.target.absorb(context)) {
				// A target that refuses a socket is cleared, so later sockets are queued instead.
				this.socket.target = null;
			}
		} else {
			synchronized (this.socket) {
				// The queue is created lazily under the source's monitor, so concurrent apply
				// calls create it only once.
				if (this.socket.queue == null) {
					this.socket.queue = new ArrayList<>();
				}
				this.socket.queue.add(context);
			}
		}
		return null;
	}
}
