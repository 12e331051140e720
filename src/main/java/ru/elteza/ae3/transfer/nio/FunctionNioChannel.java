/*
 * Delivers the SocketChannel behind each accepted Socket to its SourceNioChannel: launch runs
 * apply in NioPack.CTX, and apply hands the channel to the source's target or, with no target, to
 * a queue created on first use under the source's lock.
 */
package ru.elteza.ae3.transfer.nio;

import java.net.Socket;
import java.util.ArrayList;
import java.util.function.Function;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.flow.FlowOperationException;

final class FunctionNioChannel implements Function<Socket, Object>, CallbackLocal<Socket> {

	private final SourceNioChannel channel;

	@Override
	public final void launch(final Socket x) {

		Act.launch(NioPack.CTX, this, x);
	}

	FunctionNioChannel(final SourceNioChannel channel) {

		this.channel = channel;
	}

	@Override
	public final Object apply(final Socket context) throws FlowOperationException {

		if (this.channel.target != null) {
			if (!this.channel.target.absorb(context.getChannel())) {
				// A target that refuses is dropped, so the following channels go to the queue.
				this.channel.target = null;
			}
		} else {
			synchronized (this.channel) {
				if (this.channel.queue == null) {
					this.channel.queue = new ArrayList<>();
				}
				this.channel.queue.add(context.getChannel());
			}
		}
		return null;
	}
}
