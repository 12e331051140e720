/*
 * Builds listening sources that accept connections on a configured "port" and optional "host" and
 * yield TransferSocket objects, with the variant choosing the traffic description attached to each
 * socket. A missing port, read as -1, makes accepts refuse and wrapSource return no source. The
 * "fair" config flag is passed through to SourceTransferSocket unchanged. produce calls
 * wrapSource, polls the source every 50 ms until it is ready or exhausted, returns at most one
 * TransferSocket and always stops the source afterwards.
 */
package ru.elteza.ae3.transfer.nio;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.produce.ObjectFactory;

public final class FactoryTransferSocketListener implements ObjectFactory<Object, TransferSocket> {

	@SuppressWarnings("unused")
	private static final Class<?>[]	SOURCES	= null;

	private static final String[]	VARIETY	= {
			"ACCEPT", //
			"ACCEPT(0)", //
			"ACCEPT(1)", //
			"ACCEPT(2)", //
			"ACCEPT(3)", //
			"ACCEPT(peer16k)", //
			"ACCEPT(peer32k)", //
			"ACCEPT(peer64k)", //
	};

	private static final Class<?>[]	TARGETS	= {
			TransferSocket.class //
	};

	@Override
	public boolean accepts(final String variant, final BaseObject config, final Class<?> source) {

		return Convert.MapEntry.toInt(config, "port", -1) != -1;
	}

	@Override
	public ObjectSource<TransferSocket> wrapSource(final String variant, final BaseObject config, final Object source) {

		/**
		 * <code>
		 *	{
		 *		"host":"server name or ip address to bind the socket to",
		 *		"port":port_number,
		 *		"fair":true_or_false (fair anti-bot peer throttling)
		 *	}
		 * </code>
		 */

		final String host = Base.getString(config, "host", null);
		final int port = Convert.MapEntry.toInt(config, "port", -1);
		// Absent or unconvertible "fair" defaults to false.
		final boolean fair = Convert.MapEntry.toBoolean(config, "fair", false);

		NioPack.LOG.event("ALAYER-NIO", "PREPARE", "TransferListener factory " //
				+ "preparation request, type=" + variant + ", host=" + host //
				+ ", port=" + port + ", fair=" + fair);

		if (port == -1) {
			return null;
		}

		// Plain ACCEPT and the final fallback for unknown variants both use TRAFFIC_CLASSES[1],
		// the same as ACCEPT(1); ACCEPT(0) to ACCEPT(3) index TRAFFIC_CLASSES directly, so that
		// array must hold at least four entries.
		if ("ACCEPT".equals(variant)) {
			return new SourceTransferSocket(port, host, fair, NioPack.TRAFFIC_CLASSES[1]);
		}
		if ("ACCEPT(0)".equals(variant)) {
			return new SourceTransferSocket(port, host, fair, NioPack.TRAFFIC_CLASSES[0]);
		}
		if ("ACCEPT(1)".equals(variant)) {
			return new SourceTransferSocket(port, host, fair, NioPack.TRAFFIC_CLASSES[1]);
		}
		if ("ACCEPT(2)".equals(variant)) {
			return new SourceTransferSocket(port, host, fair, NioPack.TRAFFIC_CLASSES[2]);
		}
		if ("ACCEPT(3)".equals(variant)) {
			return new SourceTransferSocket(port, host, fair, NioPack.TRAFFIC_CLASSES[3]);
		}
		// The peer variants use dedicated traffic descriptions instead of the indexed classes; for
		// example "ACCEPT(peer32k)" attaches NioPack.TRAFFIC_PEER_32K to every socket the source
		// accepts.
		if ("ACCEPT(peer16k)".equals(variant)) {
			return new SourceTransferSocket(port, host, fair, NioPack.TRAFFIC_PEER_16K);
		}
		if ("ACCEPT(peer32k)".equals(variant)) {
			return new SourceTransferSocket(port, host, fair, NioPack.TRAFFIC_PEER_32K);
		}
		if ("ACCEPT(peer64k)".equals(variant)) {
			return new SourceTransferSocket(port, host, fair, NioPack.TRAFFIC_PEER_64K);
		}

		return new SourceTransferSocket(port, host, fair, NioPack.TRAFFIC_CLASSES[1]);
	}

	@Override
	public Class<?>[] sources() {

		return FactoryTransferSocketListener.SOURCES;
	}

	@Override
	public Class<?>[] targets() {

		return FactoryTransferSocketListener.TARGETS;
	}

	@Override
	public String[] variety() {

		return FactoryTransferSocketListener.VARIETY;
	}

	@Override
	public TransferSocket produce(//
			final String variant,
			final BaseObject config,
			final Object source) {

		NioPack.LOG.event("ALAYER-NIO", "PRODUCE", "TransferListener factory production request: source=" + source);

		final SourceTransferSocket stream = (SourceTransferSocket)this.wrapSource(variant, config, source);
		/**
		 * create it's simple wait-lock ...
		 */
		try {
			// Ready is checked before exhausted, and the return below re-tests exhaustion, so null
			// comes back when the source ran out instead of producing.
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
					/** Keep the interrupt status for the caller ... */
					Thread.currentThread().interrupt();
					return null;
				}
			}

			return stream.isExhausted()
					? null
					: stream.next();
		} finally {
			// Always stops the listener, so each produce call accepts at most one socket per
			// source.
			stream.stop();
		}
	}
}
