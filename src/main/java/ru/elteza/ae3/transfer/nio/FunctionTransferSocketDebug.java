/*
 * Turns each accepted Socket into a TransferSocket and delivers it to its SourceTransferSocket,
 * logging every step under "NIO/STSCKD" with a host:port title. apply sets the send buffer size,
 * wraps the socket in an NioSocket with the configured traffic class, then passes it to the
 * source's target, or queues it when no target is set. When a detector is present and register
 * returns true for the remote address, delivery is postponed 4000 ms to DelayFeeder, which repeats
 * the same target-or-queue path only for sockets still open. launch runs apply in NioPack.CTX.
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

final class FunctionTransferSocketDebug implements Function<Socket, Object>, CallbackLocal<Socket> {

	private final SourceTransferSocket			socket;

	private final String						title;

	private final UnfairIdentityDetector<String>	detector;

	private final TransferDescription			trafficClass;

	private final Function<TransferSocket, Object>	feeder;

	/**
	 * Runs after the delay; it shares the source's target and queue fields with the outer apply
	 * and logs under "NIO/STSCKD:DELAY".
	 */
	private static final class DelayFeeder implements Function<TransferSocket, Object> {

		private final SourceTransferSocket	socket;

		private final String				title;

		DelayFeeder(final SourceTransferSocket socket, final String title) {

			this.socket = socket;
			this.title = title;
		}

		@Override
		public final Object apply(final TransferSocket socket) throws FlowOperationException {

			// A socket closed during the delay is dropped without being fed, queued or logged.
			if (socket.isOpen()) {
				NioPack.LOG.event("NIO/STSCKD:DELAY", this.title, "delayed, unfair_peer: address="
						+ socket.getRemoteAddress());
				if (this.socket.target != null) {
					NioPack.LOG.event("NIO/STSCKD:DELAY", this.title, "feeding: " + socket.getIdentity());
					if (!this.socket.target.absorb(socket)) {
						NioPack.LOG.event("NIO/STSCKD:DELAY", this.title, "target disconnected: " + this.socket.target);
						// Clearing the target sends every later socket, delayed or not, to the
						// queue.
						this.socket.target = null;
					}
				} else {
					NioPack.LOG.event("NIO/STSCKD:DELAY", this.title, "buffering: " + socket.getIdentity());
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

	FunctionTransferSocketDebug(
			final SourceTransferSocket socket,
			final UnfairIdentityDetector<String> detector,
			final TransferDescription trafficClass //
	) {

		this.socket = socket;
		this.detector = detector;
		this.trafficClass = trafficClass;

		// Host is shown as-is or as a wildcard when null or empty; for example a null host on port
		// 8080 gives "[*.*.*.*:8080]".
		this.title = //
				"[" + (this.socket.host != null && this.socket.host.length() != 0
						? this.socket.host
						: "*.*.*.*") + ":" + this.socket.port + "]";

		// feeder is null only when detector is null, and apply tests the detector before
		// scheduling, so a null feeder is never handed to Act.later.
		if (detector == null) {
			this.feeder = null;
		} else {
			this.feeder = new DelayFeeder(this.socket, this.title);
		}
		NioPack.LOG.event("NIO/STSCKD", this.title, "initializing: " + this.socket.target);
	}

	@Override
	public final Object apply(final Socket context) throws FlowOperationException {

		final TransferSocket socket;

		try {
			// The send buffer is sized to ProcessorWrite.WRITE_BUFFER_SIZE before wrapping; an
			// IOException from either step becomes a FlowOperationException naming this function.
			context.setSendBufferSize(ProcessorWrite.WRITE_BUFFER_SIZE);
			socket = new NioSocket(this.trafficClass, context);
		} catch (final IOException e) {
			throw new FlowOperationException("While initializing socket in " + this, e);
		}
		// register receives the remote address and the current fast time; a true result schedules
		// the socket on feeder 4000 ms later and skips immediate delivery.
		if (this.detector != null && this.detector.register(socket.getRemoteAddress(), Engine.fastTime())) {
			Act.later(null, this.feeder, socket, 4000L);
			return null;
		}
		if (this.socket.target != null) {
			NioPack.LOG.event("NIO/STSCKD", this.title, "feeding: " + socket.getIdentity());
			if (!this.socket.target.absorb(socket)) {
				NioPack.LOG.event("NIO/STSCKD", this.title, "target disconnected: " + this.socket.target);
				this.socket.target = null;
			}
		} else {
			NioPack.LOG.event("NIO/STSCKD", this.title, "buffering: " + socket.getIdentity());
			// Locking the source makes lazy queue creation and appending atomic against other
			// apply calls and the delay feeder.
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

		return "AL-NIO: Source/Transfer.Socket feeder [debug]";
	}
}
