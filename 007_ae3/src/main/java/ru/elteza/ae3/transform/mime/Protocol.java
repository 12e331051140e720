/*
 * Writes a reply as a MIME header block followed by its body into a TransferCollector. render
 * picks the body source from the reply's kind and sets headers such as Content-Type,
 * Content-Length and Last-Modified in the attributes object. Each path then calls startRender,
 * which adds connection and chunking headers, writes every attribute as a "Key: value" line
 * through addHeaders and returns the collector for the body. renderBuffer is shared by the
 * in-memory bodies and also honours a byte Range request taken from the query attributes.
 */
package ru.elteza.ae3.transform.mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.answer.ReplyAnswer;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.extra.External;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.mime.MimeType;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.report.ReportReceiver;
import ru.elteza.ae3.transform.SerializationRequest;
import ru.elteza.ae3.transform.Transform;

public class Protocol {
	static int stConnections = 0, stRequests = 0, stBadRequests = 0;

	/**
	 * Fixed once, when the class is initialized.
	 */
	static final long STARTED = Engine.fastTime();

	static final ReportReceiver LOG = Report.createReceiver("ae3.proto-mime");

	private static final void addHeader(final StringBuilder head, final String key, final Object value) {

		// A list value becomes one header line per element, walked from last to first, so the
		// lines come out in reverse list order; nested lists are flattened the same way.
		if (value instanceof List<?>) {
			final List<?> list = (List<?>) value;
			for (int i = list.size() - 1; i >= 0; --i) {
				Protocol.addHeader(head, key, list.get(i));
			}
			return;
		}
		// Dates are printed with Format.Web.date and anything else with toString.
		head.append(key).append(": ").append(value instanceof Date
				? Format.Web.date((Date) value)
				: value.toString()).append("\r\n");
	}

	static final StringBuilder addHeaders(final BaseObject attributes, final StringBuilder head) {

		// Date is always redefined to the current engine time, so any Date already in the
		// attributes is replaced, and the caller's attributes object is changed.
		attributes.baseDefine("Date", Format.Web.date(Engine.CURRENT_TIME));
		final Iterator<String> iterator = Base.keys(attributes);
		while (iterator.hasNext()) {
			final String key = iterator.next();
			Protocol.addHeader(head, key, Base.getJava(attributes, key, null));
		}
		return head;
	}

	static final TransferCollector render(
			final BaseMessage reply,
			final BaseObject attributes,
			final BaseObject queryAttributes,
			final boolean forConnection,
			final boolean keepAlive,
			final TransferCollector collector) throws IOException {

		// A null attributes object is replaced by an empty one so every branch below can define
		// headers.
		if (attributes == null) {
			return Protocol.render(reply, new BaseNativeObject(), queryAttributes, forConnection, keepAlive, collector);
		}
		// If the attributes reject writes, rendering restarts with a new writable BaseNativeObject
		// built from them.
		try {
			attributes.baseDefine("Server", "MIME Interface for AE2, Pure JAVA");
		} catch (final UnsupportedOperationException e) {
			return Protocol.render(reply, new BaseNativeObject(attributes), queryAttributes, forConnection, keepAlive, collector);
		}
		if (reply.isEmpty()) {
			Protocol.startRender(attributes, forConnection, keepAlive, collector);
		} else if (reply.isBinary()) {
			final TransferBuffer buffer = reply.toBinary().getBinary().nextCopy();
			return Protocol.renderBuffer(attributes, queryAttributes, forConnection, keepAlive, collector, buffer);
		} else if (reply.isFile()) {
			// For a file, its name, type (falling back to application/octet-stream), length and
			// modification time become headers before startRender, and the file's contents are
			// appended afterwards.
			final File file = reply.getFile();
			final String contentName = file.getName();
			if (contentName != null && contentName.length() > 0) {
				attributes.baseDefine("Content-Name", contentName);
				attributes.baseDefine("Content-Disposition", "file; filename=\"" + contentName + "\"");
			}
			final long length = file.length();
			final long modified = file.lastModified();
			attributes.baseDefine("Content-Type", MimeType.forFile(file, "application/octet-stream"));
			attributes.baseDefine("Content-Length", Long.toString(length));
			attributes.baseDefine("Last-Modified", Format.Web.date(modified));
			Protocol.startRender(attributes, forConnection, keepAlive, collector);
			collector.getTarget().absorbBuffer(Transfer.createBuffer(file));
		} else if (reply.isCharacter()) {
			// Character replies are converted to binary and rendered again; the inner call ends in
			// renderBuffer, which closes the collector, so this branch returns at once instead of
			// reaching the close at the end.
			Protocol.render(reply.toBinary(), attributes, queryAttributes, forConnection, keepAlive, collector);
			return collector;
		} else if (reply.isObject()) {
			final Class<?> responseClass = reply.getObjectClass();
			final Object responseObject;
			// Externals are unwrapped to their binary form and Value holders to their base value,
			// so the checks below see the underlying object.
			if (External.class.isAssignableFrom(responseClass)) {
				responseObject = ((External) reply.getObject()).toBinary();
			} else {
				if (Value.class.isAssignableFrom(responseClass)) {
					responseObject = ((Value<?>) reply.getObject()).baseValue();
				} else {
					responseObject = reply.getObject();
				}
			}
			if (responseObject instanceof BaseMessage) {
				final BaseMessage message = (BaseMessage) responseObject;
				final BaseObject messageAttributes = message.getAttributes();
				assert messageAttributes != null : "NULL java value";
				// The nested message's own headers are merged into the reply's headers before its
				// body is written.
				attributes.baseDefineImportAllEnumerable(messageAttributes);
				final TransferBuffer buffer = message.toBinary().getBinary().nextCopy();
				return Protocol.renderBuffer(attributes, queryAttributes, forConnection, keepAlive, collector, buffer);
			}
			if (responseObject instanceof byte[]) {
				final TransferBuffer buffer = Transfer.wrapBuffer((byte[]) responseObject);
				return Protocol.renderBuffer(attributes, queryAttributes, forConnection, keepAlive, collector, buffer);
			}
			if (responseObject instanceof TransferBuffer) {
				final TransferBuffer buffer = ((TransferBuffer) responseObject);
				return Protocol.renderBuffer(attributes, queryAttributes, forConnection, keepAlive, collector, buffer);
			}
			if (responseObject instanceof TransferCopier) {
				final TransferBuffer buffer = ((TransferCopier) responseObject).nextCopy();
				return Protocol.renderBuffer(attributes, queryAttributes, forConnection, keepAlive, collector, buffer);
			}
			if (responseObject instanceof FileInputStream) {
				try (final FileInputStream fis = (FileInputStream) responseObject) {
					// available() supplies the byte count used as Content-Length; the try block
					// closes the stream whether or not it was copied.
					attributes.baseDefine("Content-Length", String.valueOf(fis.available()));
					{
						final Object started = Protocol.startRender(attributes, forConnection, keepAlive, collector);
						// startRender returns the collector it was given, so this test skips the
						// body only when the caller itself passed NUL_COLLECTOR.
						if (started != TransferCollector.NUL_COLLECTOR) {
							Transfer.toStream(fis, collector.getOutputStream(), false);
						}
					}
				}
			} else if (!Transform.serialize(new SerializationRequest() {

				/** Accepted types list */
				@Override
				public final String[] getAcceptTypes() {

					return null;
				}

				/** @return Object to serialize */
				@Override
				public final Object getObject() {

					return responseObject;
				}

				/** @return Object class */
				@Override
				public final Class<?> getObjectClass() {

					return responseObject.getClass();
				}

				@SuppressWarnings("synthetic-access")
				@Override
				public final TransferCollector setResultType(final String contentType) {

					// A serializer that accepts the object reports its content type here; the
					// header is set before startRender so it is written with the others, and the
					// returned collector receives the serialized body.
					attributes.baseDefine("Content-Type", contentType);
					return Protocol.startRender(attributes, forConnection, keepAlive, collector);
				}
			})) {
				// When no serializer accepted the object, a plain-text error body is written
				// instead, and a ReplyAnswer reply also gets code 500.
				final String result = "Cannot convert an object, class=" + responseObject.getClass().getName() + "!";
				if (reply instanceof ReplyAnswer) {
					((ReplyAnswer) reply).setCode(500);
				}
				attributes.baseDefine("Content-Length", String.valueOf(result.length()));
				final Object started = Protocol.startRender(attributes, forConnection, keepAlive, collector);
				if (started != TransferCollector.NUL_COLLECTOR) {
					final byte[] bytes = result.getBytes();
					collector.getTarget().absorbArray(bytes, 0, bytes.length);
				}
			}
		} else {
			final String result = "Unknown response type, class=" + reply.getClass().getName() + "!";
			attributes.baseDefine("Content-Length", Integer.toString(result.length()));
			Protocol.startRender(attributes, forConnection, keepAlive, collector);
			final byte[] bytes = result.getBytes();
			collector.getTarget().absorbArray(bytes, 0, bytes.length);
		}
		// Branches that did not return through renderBuffer close the collector here.
		collector.close();
		return collector;
	}

	private static final TransferCollector renderBuffer(
			final BaseObject attributes,
			final BaseObject queryAttributes,
			final boolean forConnection,
			final boolean keepAlive,
			final TransferCollector collector,
			final TransferBuffer bufferOriginal) {

		TransferBuffer buffer = bufferOriginal;
		// Content-Length starts as the whole remaining buffer, and Accept-Ranges tells the client
		// that byte ranges are honoured.
		final long length = buffer.remaining();
		attributes.baseDefine("Content-Length", String.valueOf(length));
		attributes.baseDefine("Accept-Ranges", "bytes");
		final String header = queryAttributes == null
				? null
				: Base.getString(queryAttributes, "Range", null);
		// Only a "bytes=N-" start is applied: text after the dash is not read and the body runs
		// from N to the end. For example, length 1000 and "bytes=200-" give Content-Length 800 and
		// Content-Range "bytes 200-999/1000". A value with the dash first or with no dash sends
		// the whole buffer, and a non-numeric N makes Integer.parseInt throw
		// NumberFormatException.
		if (header != null && header.toLowerCase().startsWith("bytes=")) {
			final String value = header.substring(6).trim();
			final int pos;
			if ((pos = value.indexOf('-')) > 0) {
				final int rangeStart = Integer.parseInt(value.substring(0, pos));
				// A start at or past the end writes the headers, still with the full
				// Content-Length, but no body.
				if (rangeStart >= length) {
					Protocol.startRender(attributes, forConnection, keepAlive, collector);
					collector.close();
					return collector;
				}
				buffer = buffer.toSubBuffer(rangeStart, length);
				attributes.baseDefine("Content-Length", String.valueOf(length - rangeStart));
				attributes.baseDefine("Content-Range", "bytes " + rangeStart + '-' + (length - 1) + '/' + length);
			}
			{
				final Object started = Protocol.startRender(attributes, forConnection, keepAlive, collector);
				if (started != TransferCollector.NUL_COLLECTOR) {
					collector.getTarget().absorbBuffer(buffer);
				}
			}
			collector.close();
			return collector;
		}
		{
			final Object started = Protocol.startRender(attributes, forConnection, keepAlive, collector);
			if (started != TransferCollector.NUL_COLLECTOR) {
				collector.getTarget().absorbBuffer(buffer);
			}
		}
		collector.close();
		return collector;
	}

	protected static final TransferCollector startRender(
			final BaseObject attributes,
			final boolean forConnection,
			final boolean keepAlive,
			final TransferCollector collector) {

		final boolean useChunks;
		// Connection and chunking headers are added only for a direct connection; a keep-alive
		// connection with no Content-Length switches to chunked transfer so the body's end can be
		// found without closing the connection.
		if (forConnection) {
			if (keepAlive) {
				attributes.baseDefine("Connection", "Keep-Alive");
				// A missing Content-Length reads as -1, so chunking is switched on only when no
				// length is present.
				useChunks = Base.getLong(attributes, "Content-Length", -1L) < 0;
				if (useChunks) {
					attributes.baseDefine("Transfer-Encoding", "chunked");
				}
			} else {
				attributes.baseDefine("Connection", "close");
				useChunks = false;
			}
		} else {
			useChunks = false;
		}
		// Headers end with an empty line and are encoded as UTF-8 before being written straight to
		// the target.
		final byte[] bytes = Protocol.addHeaders(attributes, new StringBuilder(128))
				.append("\r\n")
				.toString()
				.getBytes(Engine.CHARSET_UTF8);
		collector.getTarget().absorbArray(bytes, 0, bytes.length);
		// Chunking is turned on only after the header bytes have reached the target, so the
		// headers themselves are not chunked.
		if (useChunks) {
			collector.startChunking(2048, 8192);
		}
		return collector;
	}
}
