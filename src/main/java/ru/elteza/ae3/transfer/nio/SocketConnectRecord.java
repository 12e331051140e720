package ru.elteza.ae3.transfer.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import ru.elteza.ae3.binary.TransferDescription;
import ru.elteza.ae3.binary.TransferSocket;

/** An outgoing connection: its connect is finished by {@link SelectorConnect}, then the callback
 * gets the connected {@link TransferSocket}, or null when the connect failed. */
final class SocketConnectRecord {

	/** the key of the channel in the connect selector */
	SelectionKey selectionKey = null;

	final SocketChannel socketChannel;

	private final TransferDescription trafficClass;

	private final CallbackLocal<TransferSocket> callback;

	/** Starts to connect.
	 * @throws IOException when the connect can't even start */
	SocketConnectRecord(final InetSocketAddress address, final TransferDescription trafficClass, final CallbackLocal<TransferSocket> callback) throws IOException {

		this.trafficClass = trafficClass;
		this.callback = callback;
		this.socketChannel = SocketChannel.open();
		try {
			this.socketChannel.configureBlocking(false);
			if (this.socketChannel.connect(address)) {
				this.absorb(this.socketChannel.socket());
				return;
			}
		} catch (final Throwable t) {
			try {
				this.socketChannel.close();
			} catch (final IOException e) {
				// ignore
			}
			throw t;
		}
		SelectorConnect.MX.add(this);
	}

	@Override
	public final String toString() {

		return "[SocketConnectRecord " + this.socketChannel + "]";
	}

	/** The connect failed: closes the channel and gives null to the callback. */
	final void abort() {

		if (this.selectionKey != null) {
			this.selectionKey.cancel();
		}
		try {
			this.socketChannel.close();
		} catch (final IOException e) {
			// ignore
		}
		this.callback.launch(null);
	}

	/** The connect is done: gives the socket to the callback as a non-blocking socket. */
	final void absorb(final Socket socket) throws IOException {

		if (this.selectionKey != null) {
			this.selectionKey.cancel();
		}
		socket.setSendBufferSize(ProcessorWrite.WRITE_BUFFER_SIZE);
		this.callback.launch(new NioSocket(this.trafficClass, socket));
	}
}
