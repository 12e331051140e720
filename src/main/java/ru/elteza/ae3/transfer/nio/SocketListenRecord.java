package ru.elteza.ae3.transfer.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.List;

import ru.elteza.ae3.flow.FlowOperationException;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;

/** A listening port registered with {@link SelectorAccept}: hands each accepted socket to its
 * callback, which gives it to the target, or queues it for {@link #next()} while there is none.
 * @param <T> the type of what it gives */
public abstract class SocketListenRecord<T> implements ObjectSource<T> {

	/** the ServerSocketChannel */
	Object o1;

	/** the key of the channel in the accept selector */
	SelectionKey o2;

	/** true while registered with the accept selector */
	boolean alive = false;

	/** where the sockets go; while null they are queued */
	volatile ObjectTarget<T> target = null;

	/** the sockets accepted while there was no target */
	List<T> queue = null;

	final String host;

	final int port;

	private CallbackLocal<Socket> callback;

	SocketListenRecord(final int port, final String host) {

		this.port = port;
		this.host = host;
	}

	/** @param target where the sockets accepted from now on go */
	public final void connectTarget(final ObjectTarget<T> target) {

		this.target = target;
	}

	/** @return true when the port is no longer listened on */
	public final boolean isExhausted() {

		return this.o1 == null || !((ServerSocketChannel) this.o1).isOpen();
	}

	/** @return true when there is an accepted socket to take */
	public final synchronized boolean isReady() {

		return this.queue != null && !this.queue.isEmpty();
	}

	@Override
	public final synchronized T next() {

		return this.queue == null || this.queue.isEmpty()
			? null
			: this.queue.remove(0);
	}

	/** Stops listening and frees the port. */
	public final void stop() {

		SelectorAccept.MX.remove(this);
		try {
			((ServerSocketChannel) this.o1).close();
		} catch (final IOException e) {
			// closed already
		}
	}

	@Override
	public String toString() {

		return "[" + this.getClass().getSimpleName() + " " + this.host + ":" + this.port + "]";
	}

	final void launch(final Socket socket) {

		this.callback.launch(socket);
	}

	/** Binds the port, ports below 5000 shifted by {@link NioPack#SHIFT_PORT}, and starts accepting.
	 * @throws FlowOperationException when the port can't be bound, as when it is in use */
	final void listen(final CallbackLocal<Socket> callback) {

		this.callback = callback;
		final String host = this.host == null || this.host.isEmpty()
			? NioPack.WILDCARD_ADDRESS
			: this.host;
		final int port = this.port < 5000 && NioPack.SHIFT_PORT != 0
			? this.port % 1000 + NioPack.SHIFT_PORT
			: this.port;
		final ServerSocketChannel channel;
		try {
			channel = ServerSocketChannel.open();
		} catch (final IOException e) {
			throw new FlowOperationException("Can't open a server channel", e);
		}
		try {
			channel.configureBlocking(false);
			channel.socket().setReuseAddress(true);
			channel.bind(host.isEmpty()
				? new InetSocketAddress(port)
				: new InetSocketAddress(host, port), 512);
		} catch (final IOException e) {
			try {
				channel.close();
			} catch (final IOException e2) {
				// ignore
			}
			throw new FlowOperationException("Can't listen on " + host + ":" + port, e);
		}
		NioPack.LOG.event("ALAYER-NIO", "LISTEN", "Listening on " + channel.socket().getLocalSocketAddress() + ", " + this);
		SelectorAccept.MX.add(this, channel);
	}
}
