package ru.elteza.ae3.transfer.nio;

import java.nio.channels.SocketChannel;

/** Listens on a port and gives each connection accepted as a blocking {@link SocketChannel}. */
public final class SourceNioChannel extends SocketListenRecord<SocketChannel> {

	SourceNioChannel(final int port, final String host) {

		super(port, host);
		this.listen(new FunctionNioChannel(this));
	}
}
