package ru.elteza.ae3.transform.mime;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.binary.TransferTarget;
import ru.elteza.ae3.exec.ExecProcess;

/** Reads MIME messages: a request line 'VERB URL [PROTOCOL/VERSION]' if the message starts with
 * one, header lines 'Name: value' (a line starting with a space or a tab goes on the one before),
 * an empty line, then a body of Content-Length bytes. Given as a
 * {@link TransferTarget} (a socket) a message without Content-Length has no body; written as an
 * {@link OutputStream} (one message) its body runs to {@link #close()}. Each message read is
 * given to {@link #onDoneRead(TransferCopier)}; a header line without a colon or a bad
 * Content-Length or request line ends the reading and goes to {@link #onBadRequest(String)}. */
public abstract class BufferToMime extends OutputStream implements TransferTarget {
	/** mode: before a message */
	private static final int MODE_START = 0;

	/** mode: reading the header lines */
	private static final int MODE_HEADERS = 1;

	/** mode: reading a body of {@link #contentLength} bytes */
	private static final int MODE_BODY_LENGTH = 2;

	/** mode: reading a body that runs to the close */
	private static final int MODE_BODY_CLOSE = 3;

	/** mode: ended, no more bytes are taken */
	private static final int MODE_DONE = 4;

	/** the headers of the message being read, a new object for each message */
	protected BaseMap headers;

	/** the Content-Length of the message being read, -1 when not given */
	protected long contentLength = -1;

	/** the Content-Type of the message being read, null when not given */
	protected String contentType;

	/** the verb of the request line of the message being read, null when it has none */
	protected String verb;

	/** the resource of the request line of the message being read */
	protected String url;

	/** the protocol of the request line of the message being read, null when the line gives none */
	protected String variant;

	/** collects the bodies; it is free to use in the modes before and between bodies */
	protected TransferCollector collector;

	/** what is being read: 0 before a message, 1 header lines, 2 a body of known length, 3 a body
	 * running to the close, 4 nothing more */
	protected int mode = BufferToMime.MODE_START;

	private final ByteArrayOutputStream line = new ByteArrayOutputStream(256);

	private String lastName;

	private long left;

	/** Ends the reading: no more bytes are taken.
	 *
	 * @param reason why, for the log */
	@Override
	public void abort(final String reason) {
		this.mode = BufferToMime.MODE_DONE;
	}

	@Override
	public boolean absorb(final int i) {
		return this.consume(new byte[] {
				(byte) i
		}, 0, 1, false);
	}

	@Override
	public boolean absorbArray(final byte[] array, final int off, final int len) {
		return this.consume(array, off, len, false);
	}

	@Override
	public boolean absorbBuffer(final TransferBuffer buffer) {
		final byte[] bytes = buffer.toDirectArray();
		return this.consume(bytes, 0, bytes.length, false);
	}

	@Override
	public boolean absorbNio(final ByteBuffer buffer) {
		final byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return this.consume(bytes, 0, bytes.length, false);
	}

	/** A body that runs to the close is given to {@link #onDoneRead(TransferCopier)} now. */
	@Override
	public void close() {
		if (this.mode == BufferToMime.MODE_BODY_CLOSE) {
			this.done(this.collector.toCloneFactory());
		}
		this.mode = BufferToMime.MODE_DONE;
	}

	@Override
	public <A, R> boolean enqueueAction(final ExecProcess process, final Function<A, R> function, final A argument) {
		Act.launch(process, function, argument);
		return true;
	}

	@Override
	public void force() {
		// nothing kept back
	}

	@Override
	public void write(final byte[] array, final int off, final int len) {
		this.consume(array, off, len, true);
	}

	@Override
	public void write(final int b) {
		this.consume(new byte[] {
				(byte) b
		}, 0, 1, true);
	}

	/** Called when the input is bad, once the reading has ended. Does nothing here.
	 *
	 * @param message what is bad */
	protected void onBadRequest(final String message) {
		// the reading has ended already
	}

	/** @param body the body; null when the message has none
	 * @return true to read more messages */
	protected abstract boolean onDoneRead(TransferCopier body);

	private void bad(final String message) {
		this.mode = BufferToMime.MODE_DONE;
		this.onBadRequest(message);
	}

	private boolean consume(final byte[] array, final int off, final int len, final boolean untilClose) {
		int i = off;
		final int end = off + len;
		while (i < end) {
			switch (this.mode) {
				case MODE_START : {
					final byte b = array[i];
					if (b == '\r' || b == '\n') {
						++i;
						continue;
					}
					this.headers = new BaseNativeObject();
					this.contentLength = -1;
					this.contentType = null;
					this.verb = this.url = this.variant = null;
					this.lastName = null;
					this.line.reset();
					this.mode = BufferToMime.MODE_HEADERS;
					continue;
				}
				case MODE_HEADERS : {
					final byte b = array[i++];
					if (b != '\n') {
						if (b != '\r') {
							this.line.write(b);
						}
						continue;
					}
					final String text = new String(this.line.toByteArray(), StandardCharsets.UTF_8);
					this.line.reset();
					if (text.length() > 0) {
						if (!this.header(text)) {
							this.bad("Bad header line: " + text);
							return false;
						}
						continue;
					}
					if (!this.startBody(untilClose)) {
						return false;
					}
					continue;
				}
				case MODE_BODY_LENGTH : {
					final int count = (int) Math.min(this.left, end - i);
					this.collector.getTarget().absorbArray(array, i, count);
					i += count;
					this.left -= count;
					if (this.left == 0 && !this.done(this.collector.toCloneFactory())) {
						return false;
					}
					continue;
				}
				case MODE_BODY_CLOSE : {
					this.collector.getTarget().absorbArray(array, i, end - i);
					return true;
				}
				default :
					return false;
			}
		}
		return this.mode != BufferToMime.MODE_DONE;
	}

	private boolean done(final TransferCopier body) {
		this.mode = BufferToMime.MODE_START;
		if (this.onDoneRead(body)) {
			return true;
		}
		this.mode = BufferToMime.MODE_DONE;
		return false;
	}

	private boolean header(final String text) {
		final char first = text.charAt(0);
		if ((first == ' ' || first == '\t') && this.lastName != null) {
			final BaseObject value = this.headers.baseGet(this.lastName, BaseObject.UNDEFINED);
			if (!(value instanceof MultipleList)) {
				this.headers.baseDefine(this.lastName, value.baseToJavaString() + " " + text.trim());
			}
			return true;
		}
		final int colon = text.indexOf(':');
		if (this.lastName == null && this.verb == null && (colon == -1 || text.lastIndexOf(' ', colon) != -1)) {
			final String[] words = text.trim().split(" +");
			if (words.length < 2 || words.length > 3) {
				return false;
			}
			this.verb = words[0];
			this.url = words[1];
			this.variant = words.length == 3
				? words[2]
				: null;
			return true;
		}
		if (colon <= 0) {
			return false;
		}
		final String given = text.substring(0, colon).trim();
		final String name = "Content-Length".equalsIgnoreCase(given)
			? "Content-Length"
			: "Content-Type".equalsIgnoreCase(given)
				? "Content-Type"
				: given;
		final String value = text.substring(colon + 1).trim();
		final BaseObject present = this.headers.baseGet(name, BaseObject.UNDEFINED);
		if (present == BaseObject.UNDEFINED) {
			this.headers.baseDefine(name, value);
		} else if (present instanceof MultipleList) {
			((MultipleList) present).add(Base.forString(value));
		} else {
			final MultipleList list = new MultipleList();
			list.add(present);
			list.add(Base.forString(value));
			this.headers.baseDefine(name, list);
		}
		this.lastName = name;
		return true;
	}

	private boolean startBody(final boolean untilClose) {
		final BaseObject type = this.headers.baseGet("Content-Type", BaseObject.UNDEFINED);
		this.contentType = type == BaseObject.UNDEFINED
			? null
			: type.baseToJavaString();
		final BaseObject length = this.headers.baseGet("Content-Length", BaseObject.UNDEFINED);
		if (length != BaseObject.UNDEFINED) {
			try {
				this.contentLength = Long.parseLong(length.baseToJavaString().trim());
			} catch (final NumberFormatException e) {
				this.bad("Bad Content-Length: " + length.baseToJavaString());
				return false;
			}
			if (this.contentLength < 0) {
				this.bad("Bad Content-Length: " + this.contentLength);
				return false;
			}
		}
		if (this.contentLength > 0 || this.contentLength == -1 && untilClose) {
			synchronized (this) {
				if (this.collector == null) {
					this.collector = Transfer.createCollector();
				} else {
					this.collector.reset();
				}
				this.left = this.contentLength;
				this.mode = this.contentLength > 0
					? BufferToMime.MODE_BODY_LENGTH
					: BufferToMime.MODE_BODY_CLOSE;
			}
			return true;
		}
		return this.done(null);
	}
}
