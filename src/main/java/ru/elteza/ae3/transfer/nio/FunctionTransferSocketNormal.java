/*
 * Turns each accepted Socket into a TransferSocket and delivers it to its SourceTransferSocket
 * without per-step logging. apply sets the send buffer size, wraps the socket in an NioSocket
 * carrying the configured traffic class, and passes it to the source's target, or queues it when
 * no target is set. When a detector is present and register returns true for the remote address,
 * delivery waits 4000 ms in DelayFeeder, which feeds the socket only if it is still open. launch
 * runs apply in NioPack.CTX.
 */
package ru.elteza.ae3.transfer.nio;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.function.Function;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.binary.TransferDescription;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.flow.FlowOperationException;
import ru.elteza.ae3.stat.UnfairIdentityDetector;

final class FunctionTransferSocketNormal implements Function<Socket, Object>, CallbackLocal<Socket> {

	private final SourceTransferSocket			socket;

	private final String						title;

	private final UnfairIdentityDetector<String>	detector;

	private final TransferDescription			trafficClass;

	private final Function<TransferSocket, Object>	feeder;

	private static final class DelayFeeder implements Function<TransferSocket, Object> {

		private final SourceTransferSocket	socket;

		private final String				title;

		DelayFeeder(final SourceTransferSocket socket, final String title) {

			this.socket = socket;
			this.title = title;
		}

		@Override
		public final Object apply(final TransferSocket socket) throws FlowOperationException {

			if (socket.isOpen()) {
				// The only log line in this class marks a delayed socket being delivered; the
				// feed, queue and target-drop steps stay silent.
				NioPack.LOG.event("NIO/STSCKN:DELAY", this.title, "delayed, unfair_peer: address="
						+ socket.getRemoteAddress());
				if (this.socket.target != null) {
					if (!this.socket.target.absorb(socket)) {
						// A refusing target is cleared, so later sockets from both paths are
						// queued.
						this.socket.target = null;
					}
				} else {
					synchronized (this.socket) {
						if (this.socket.queue == null) {
							this.socket.queue = new ArrayList<>();
						}
						this.socket.queue.add(socket);
					}
				}
			}
			return null;
		}

		@Override
		public String toString() {

			return "delay feeder, src=" + this.socket;
		}
	}

	@Override
	public final void launch(final Socket x) {

		Act.launch(NioPack.CTX, this, x);
	}

	FunctionTransferSocketNormal(
			final SourceTransferSocket socket,
			final UnfairIdentityDetector<String> detector,
			final TransferDescription trafficClass //
	) {

		this.socket = socket;
		this.detector = detector;
		this.trafficClass = trafficClass;

		this.title = //
				"[" + (this.socket.host != null && this.socket.host.length() != 0
						? this.socket.host
						: "*.*.*.*") + ":" + this.socket.port + "]";

		// feeder exists exactly when detector does; apply checks detector first, so Act.later
		// never receives a null feeder.
		if (detector == null) {
			this.feeder = null;
		} else {
			this.feeder = new DelayFeeder(this.socket, this.title);
		}
	}

	@Override
	public final Object apply(final Socket context) throws FlowOperationException {

		final TransferSocket socket;

		try {
			// Sizing the send buffer before wrapping means every NioSocket starts with
			// ProcessorWrite.WRITE_BUFFER_SIZE; failures surface as FlowOperationException.
			context.setSendBufferSize(ProcessorWrite.WRITE_BUFFER_SIZE);
			socket = new NioSocket(this.trafficClass, context);
		} catch (final IOException e) {
			throw new FlowOperationException("While initializing socket in " + this, e);
		}
		// A true result from register postpones delivery by 4000 ms through feeder instead of
		// delivering now.
		if (this.detector != null && this.detector.register(socket.getRemoteAddress(), Engine.fastTime())) {
			Act.later(null, this.feeder, socket, 4000L);
			return null;
		}
		if (this.socket.target != null) {
			if (!this.socket.target.absorb(socket)) {
				this.socket.target = null;
			}
		} else {
			// Queue creation and appending share the source's monitor with DelayFeeder, so neither
			// path can create a second list.
			synchronized (this.socket) {
				if (this.socket.queue == null) {
					this.socket.queue = new ArrayList<>();
				}
				this.socket.queue.add(socket);
			}
		}
		return null;
	}

	@Override
	public final String toString() {

		return "AL-NIO: Source/Transfer.Socket feeder [normal]";
	}
}
