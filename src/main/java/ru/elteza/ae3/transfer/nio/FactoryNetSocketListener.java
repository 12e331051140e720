/*
 * Builds listening sources that accept plain java.net.Socket connections on a configured "port"
 * and optional "host", and can block to return one accepted socket. Both accepts and wrapSource
 * read "port" with -1 as the missing marker, so a config without a port is refused and gets no
 * source. produce calls wrapSource, polls the resulting SourceNetSocket until it is ready or
 * exhausted, takes at most one socket and then stops the source.
 */
package ru.elteza.ae3.transfer.nio;

import java.net.Socket;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.produce.ObjectFactory;

public final class FactoryNetSocketListener implements ObjectFactory<Object, Socket> {

	@SuppressWarnings("unused")
	private static final Class<?>[]	SOURCES	= null;

	private static final String[]	VARIETY	= {
			"ACCEPT", //
			"ACCEPT(0)", //
			"ACCEPT(1)", //
			"ACCEPT(2)", //
			"ACCEPT(3)" //
	};

	private static final Class<?>[]	TARGETS	= {
			Socket.class //
	};

	@Override
	public boolean accepts(final String variant, final BaseObject config, final Class<?> source) {

		// Only the presence of a port decides acceptance; the variant and source class are not
		// consulted.
		return Convert.MapEntry.toInt(config, "port", -1) != -1;
	}

	@Override
	public ObjectSource<Socket> wrapSource(final String variant, final BaseObject config, final Object source) {

		final String host = Base.getString(config, "host", null);
		final int port = Convert.MapEntry.toInt(config, "port", -1);

		NioPack.LOG.event("ALAYER-NIO", "PREPARE", "NetSocketListener factory preparation request, host=" + host
				+ ", port=" + port);

		if (port == -1) {
			return null;
		}

		return new SourceNetSocket(port, host);
	}

	@Override
	public Class<?>[] sources() {

		return FactoryNetSocketListener.SOURCES;
	}

	@Override
	public Class<?>[] targets() {

		return FactoryNetSocketListener.TARGETS;
	}

	@Override
	public String[] variety() {

		return FactoryNetSocketListener.VARIETY;
	}

	@Override
	public Socket produce(//
			final String variant,
			final BaseObject config,
			final Object source) {

		NioPack.LOG.event("ALAYER-NIO", "PRODUCE", "NetSocketListener factory production request: source=" + source);

		final SourceNetSocket stream = (SourceNetSocket)this.wrapSource(variant, config, source);
		/**
		 * create it's simple wait-lock ...
		 */
		try {
			// Each wait lasts at most 50 ms, so readiness and exhaustion are rechecked about
			// twenty times a second even if nothing notifies the stream's monitor.
			while (true) {
				if (stream.isReady()) {
					break;
				}
				if (stream.isExhausted()) {
					break;
				}
				try {
					synchronized (stream) {
						stream.wait(50L);
					}
				} catch (final InterruptedException e) {
					/**
					 * Preserve interrupt status for the caller ...
					 */
					Thread.currentThread().interrupt();
					return null;
				}
			}

			return stream.isExhausted()
					? null
					: stream.next();
		} finally {
			// Runs on every exit, the interrupt return included, so each produce call stops its
			// listener after handing back at most one socket.
			stream.stop();
		}
	}
}
