/*
 * Reads MIME requests off one socket connection, hands each parsed request on to a message target,
 * and writes back the rendered replies. Byte parsing is inherited from BufferToMime, which calls
 * onDoneRead once a request is complete, or onBadRequest when it cannot parse one. Replies arrive
 * through apply, which renders them with a collector, writes them to the socket and reports
 * whether the connection should stay open. Connection, request and bad-request counts are kept in
 * static fields on Protocol and are only changed while holding the Protocol.class lock.
 */
package ru.elteza.ae3.transform.mime;

import java.io.IOException;
import java.util.function.Function;

import ru.elteza.ae3.answer.ReplyAnswer;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.serve.ServeRequest;

/** @see BufferToMime
 * @see ServeRequest
 * @see ReplyAnswer */
public final class MimeConnection extends BufferToMime implements Function<ReplyAnswer, Boolean> {

	/**
	 * Fixed reply sent by onBadRequest, just before the socket is closed.
	 */
	private static final byte[] ERROR_400 = "MIME/1.1 400 BAD REQUEST\r\nConnection: close\r\nContent-Type: text/plain\r\nContent-Length: 0\r\n\r\n".getBytes();

	private final TransferSocket socket;

	private final ObjectTarget<BaseMessage> target;

	/**
	 * Each instance adds one to the shared connection counter.
	 */
	MimeConnection(final TransferSocket socket, final ObjectTarget<BaseMessage> target) {

		synchronized (Protocol.class) {
			Protocol.stConnections++;
		}
		this.socket = socket;
		this.target = target;
	}

	@Override
	public final void abort(final String reason) {

		// The inherited parser state is aborted first, then the socket, so no more input is parsed
		// for a connection that is going away.
		super.abort(reason);
		this.socket.abort(reason);
	}

	@Override
	public final Boolean apply(final ReplyAnswer resp) {

		// A reply with this code is neither rendered nor written, and TRUE leaves the connection
		// open.
		if (resp.getCode() == 111) {
			return Boolean.TRUE;
		}
		final ServeRequest query = (ServeRequest) resp.getQuery();
		final boolean keepAlive;
		{
			final String vrs = query.getProtocolVariant();
			// The default for a missing Connection header depends on the protocol variant. A
			// variant ending in "/1.1" defaults to keep-alive. Any other, such as "HTTP/1.0",
			// defaults to "close", so keepAlive is false unless the client asked for Keep-Alive.
			if (vrs.endsWith("/1.1")) {
				keepAlive = Base.getString(query.getAttributes(), "Connection", "keep-alive").equalsIgnoreCase("Keep-Alive");
			} else {
				keepAlive = Base.getString(query.getAttributes(), "Connection", "close").equalsIgnoreCase("Keep-Alive");
			}
		}
		
		TransferBuffer buffer;
		
		// The lock guards the collector field, which later replies on this connection reuse.
		synchronized (this) {
			final TransferCollector collector;
			if (this.collector == null) {
				this.collector = collector = Transfer.createCollector();
			} else {
				// these modes need a fresh collector instead of the shared one
				final boolean collectorFix = this.mode == 2 || this.mode == 4 || this.mode == 3;
				if (collectorFix) {
					collector = Transfer.createCollector();
				} else {
					collector = this.collector;
				}
			}
			try {
				// If rendering fails, the collector is reset so partial output is not kept, and a
				// plain-text 500 reply is built in its place. That reply still honours the
				// keepAlive value worked out from the request.
				buffer = Protocol.render(resp, resp.getAttributes(), query.getAttributes(), true, keepAlive, collector).toBuffer();
			} catch (final IOException e) {
				e.printStackTrace();
				try {
					collector.reset();
				} catch (final Throwable t) {
					t.printStackTrace();
				}
				final String error = "Internal server error\r\n" + e.getClass().getName() + " (" + e.getMessage() + ')';
				if (Report.MODE_DEBUG) {
					Protocol.LOG.event("PROTOCOL/MIME", "DEBUG", "ERROR RESPONSE - " + error);
				}
				buffer = Transfer.wrapBuffer( ( "HTTP/1.1 500 Error\r\n" + "Connection: " + ( keepAlive
						? "Keep-Alive"
						: "close" )
						+ "\r\n" //
						+ "Content-Type: text/plain\r\n" //
						+ "Content-Length: "
						+ error.length()
						+ "\r\n\r\n" //
						+ error ).getBytes() );
			}
		}
		final long length = buffer.remaining();
		final boolean doKeepAlive;
		{
			// Whether the socket stays open is read from the response's own Connection attribute,
			// defaulting to close, not from keepAlive above.
			doKeepAlive = Base.getString(resp.getAttributes(), "Connection", "close").equalsIgnoreCase("Keep-Alive");
		}
		try {
			this.socket.getTarget().absorbBuffer(buffer);
			if (doKeepAlive) {
				return Boolean.TRUE;
			}
			this.socket.close();
			return Boolean.FALSE;
		} catch (final Throwable t) {
			t.printStackTrace();
			abort("Transmit Error");
			return Boolean.FALSE;
		} finally {
			// The log line is written on every path, including failures. Length is the size of the
			// rendered buffer before it was written.
			Protocol.LOG.event("PROTOCOL/MIME", "RESPONSE", resp.getCode()
					+ " "
					+ resp.getProtocolVariant()
					+ ' '
					+ query.getVerbOriginal()
					+ ' '
					+ query.getUrl()
					+ ' '
					+ query.getSourceAddress()
					+ ' '
					+ doKeepAlive
					+ ' '
					+ length);
		}
	}

	/**
	 * Counts the request both as bad and as a request, writes ERROR_400, then closes the socket.
	 */
	protected final void onBadRequest(final String message) {

		synchronized (Protocol.class) {
			Protocol.stBadRequests++;
			Protocol.stRequests++;
		}
		Protocol.LOG.event("PROTOCOL/HTTP", "INFO", "BAD REQUEST: " + message);
		this.socket.getTarget().absorbArray(ERROR_400, 0, ERROR_400.length);
		this.socket.close();
	}

	@Override
	protected final boolean onDoneRead(final TransferCopier reader) {

		synchronized (Protocol.class) {
			++Protocol.stRequests;
		}
		final BaseMessage query = reader == null
				? new MimeQueryEmpty(this.headers)
				: new MimeQueryBinary(this.headers, reader);
		try {
			if (!Report.MODE_DEBUG) {
				return this.target.absorb(query);
			}
			// In debug mode the request is logged in finally, so it is logged even when absorb
			// throws.
			try {
				return this.target.absorb(query);
			} finally {
				if (Report.MODE_DEBUG) {
					Protocol.LOG.event("PROTOCOL/MIME", "DEBUG", "REQUEST " + query);
				}
			}
		} catch (final RuntimeException e) {
			throw e;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
}
