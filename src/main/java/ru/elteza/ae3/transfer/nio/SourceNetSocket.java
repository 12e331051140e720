package ru.elteza.ae3.transfer.nio;

import java.net.Socket;

/** Listens on a port and gives each connection accepted as a blocking {@link Socket}. */
public final class SourceNetSocket extends SocketListenRecord<Socket> {

	SourceNetSocket(final int port, final String host) {

		super(port, host);
		this.listen(new FunctionNetSocket(this));
	}
}
