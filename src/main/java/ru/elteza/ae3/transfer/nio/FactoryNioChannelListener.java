/*
 * Builds listening sources that accept connections on a configured "port" and optional "host" and
 * deliver them as java.nio SocketChannel objects. accepts and wrapSource both treat a missing
 * port, read as -1, as "cannot serve", so no source is made. produce calls wrapSource, waits on
 * the resulting SourceNioChannel until it is ready or exhausted, returns at most one channel and
 * stops the source whatever the outcome. The variant names match those of the plain socket
 * listener factory.
 */
package ru.elteza.ae3.transfer.nio;

import java.nio.channels.SocketChannel;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.produce.ObjectFactory;

public final class FactoryNioChannelListener implements ObjectFactory<Object, SocketChannel> {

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
			SocketChannel.class //
	};

	@Override
	public boolean accepts(final String variant, final BaseObject config, final Class<?> source) {

		// Acceptance depends only on a port being present; variant and source class are ignored.
		return Convert.MapEntry.toInt(config, "port", -1) != -1;
	}

	@Override
	public ObjectSource<SocketChannel> wrapSource(final String variant, final BaseObject config, final Object source) {

		final String host = Base.getString(config, "host", null);
		final int port = Convert.MapEntry.toInt(config, "port", -1);

		NioPack.LOG.event("ALAYER-NIO", "PREPARE", "NioChannelListener factory preparation request, host=" + host
				+ ", port=" + port);

		if (port == -1) {
			return null;
		}

		// Every variant, listed or unknown, builds the same SourceNioChannel from port and host;
		// no traffic class or other option depends on the variant here.
		if ("ACCEPT".equals(variant)) {
			return new SourceNioChannel(port, host);
		}
		if ("ACCEPT(0)".equals(variant)) {
			return new SourceNioChannel(port, host);
		}
		if ("ACCEPT(1)".equals(variant)) {
			return new SourceNioChannel(port, host);
		}
		if ("ACCEPT(2)".equals(variant)) {
			return new SourceNioChannel(port, host);
		}
		if ("ACCEPT(3)".equals(variant)) {
			return new SourceNioChannel(port, host);
		}

		return new SourceNioChannel(port, host);
	}

	@Override
	public Class<?>[] sources() {

		return FactoryNioChannelListener.SOURCES;
	}

	@Override
	public Class<?>[] targets() {

		return FactoryNioChannelListener.TARGETS;
	}

	@Override
	public String[] variety() {

		return FactoryNioChannelListener.VARIETY;
	}

	@Override
	public SocketChannel produce(//
			final String variant,
			final BaseObject config,
			final Object source) {

		NioPack.LOG.event("ALAYER-NIO", "PRODUCE", "NioChannelListener factory production request: source=" + source);

		final SourceNioChannel stream = (SourceNioChannel)this.wrapSource(variant, config, source);
		/**
		 * create it's simple wait-lock ...
		 */
		try {
			// Wakes at least every 50 ms to recheck readiness and exhaustion, so progress does not
			// depend on the stream calling notify.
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
					/** Restore interrupt status for the caller ... */
					Thread.currentThread().interrupt();
					// The finally block still stops the stream on this path before null is
					// returned.
					return null;
				}
			}

			return stream.isExhausted()
					? null
					: stream.next();
		} finally {
			// Stopping in finally means a listener made by produce never outlives the call,
			// whether a channel, null or an exception comes out.
			stream.stop();
		}
	}
}
