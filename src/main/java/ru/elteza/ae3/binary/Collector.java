/*
 * Gathers written bytes in a growing array and moves them to a temporary file when the total would
 * pass Transfer.BUFFER_MAX; from then on every byte goes to the file. While chunking, writes first
 * fill a chunk array and come out framed as HTTP chunked transfer coding: a hex size, CRLF, the
 * data, CRLF, with a zero-size last chunk on close. The absorb methods and the output stream all
 * pass through write, and then store. toBuffer hands the gathered array or file to a buffer and
 * leaves the collector empty for more bytes.
 */
package ru.elteza.ae3.binary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.exec.ExecProcess;

/** Gathers the bytes written in memory, and in a temporary file once they are more than
 * {@link Transfer#BUFFER_MAX}. For one thread at a time. */
final class Collector implements TransferCollector, TransferTarget {
	private static final byte[] CHUNK_END = { '\r', '\n' };

	private static final byte[] LAST_CHUNK = { '0', '\r', '\n', '\r', '\n' };

	/**
	 * Shared by the single-byte writes of absorb and of the stream, so these must not run at once.
	 */
	private final byte[] oneByte = new byte[1];

	private byte[] bytes = null;

	/**
	 * Bytes used in the array, which may be longer.
	 */
	private int count = 0;

	private File file = null;

	private OutputStream fileStream = null;

	private byte[] chunk = null;

	private int chunkCount = 0;

	/**
	 * A write that leaves at least this many bytes in the chunk ends by storing the chunk.
	 */
	private int chunkMin = 0;

	/** 0 when not chunking */
	private int chunkMax = 0;

	/**
	 * The stream sends everything through write, so bytes written to it are chunked and moved to
	 * the file like absorbed ones; closing it closes the collector.
	 */
	private final OutputStream stream = new OutputStream() {
		@Override
		public void close() {
			Collector.this.close();
		}

		@Override
		public void write(final byte[] array, final int off, final int len) throws IOException {
			Collector.this.write(array, off, len);
		}

		@Override
		public void write(final int i) throws IOException {
			Collector.this.oneByte[0] = (byte) i;
			Collector.this.write(Collector.this.oneByte, 0, 1);
		}
	};

	@Override
	public void abort(final String reason) {
		// Aborting only drops what was gathered; the reason is not used.
		this.reset();
	}

	@Override
	public boolean absorb(final int i) {
		this.oneByte[0] = (byte) i;
		return this.absorbArray(this.oneByte, 0, 1);
	}

	@Override
	public boolean absorbArray(final byte[] array, final int off, final int len) {
		try {
			this.write(array, off, len);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}

	@Override
	public boolean absorbBuffer(final TransferBuffer buffer) {
		try {
			// The buffer is written through the stream, so its bytes are chunked and moved to the
			// file like any other write.
			Transfer.toStream(buffer, this.stream, false);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		return true;
	}

	@Override
	public boolean absorbNio(final ByteBuffer buffer) {
		// The NIO buffer's remaining bytes are copied to a new array, which moves its position up
		// to its limit.
		final byte[] array = new byte[buffer.remaining()];
		buffer.get(array);
		return this.absorbArray(array, 0, array.length);
	}

	@Override
	public void close() {
		try {
			// chunkMax is cleared before the last chunk is stored, so a second close does not
			// store it again.
			if (this.chunkMax != 0) {
				this.flushChunk();
				this.chunkMax = 0;
				this.store(Collector.LAST_CHUNK, 0, Collector.LAST_CHUNK.length);
			}
			if (this.fileStream != null) {
				// Only flushed: the file stays open and more bytes can follow until toBuffer or
				// reset.
				this.fileStream.flush();
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public <A, R> boolean enqueueAction(final ExecProcess process, final Function<A, R> function, final A argument) {
		Act.launch(process, function, argument);
		return true;
	}

	/** Ends the chunk being filled, when chunking. */
	@Override
	public void force() {
		if (this.chunkMax != 0) {
			try {
				this.flushChunk();
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return this.stream;
	}

	@Override
	public TransferTarget getTarget() {
		return this;
	}

	@Override
	public void reset() {
		// Dropping the file closes it and deletes it; the array is kept, and a count of zero marks
		// it empty.
		if (this.file != null) {
			try {
				this.fileStream.close();
			} catch (final IOException e) {
				// the bytes are dropped anyway
			}
			this.file.delete();
			this.file = null;
			this.fileStream = null;
		}
		this.count = 0;
		this.chunkCount = 0;
		// Chunking is switched off, so the next writes are stored as they come until startChunking
		// is called again.
		this.chunkMax = 0;
	}

	@Override
	public void startChunking(final int min, final int max) {
		this.chunkMin = min;
		this.chunkMax = max;
		this.chunkCount = 0;
		// The chunk array only ever grows: after a 16384 chunk, a max of 8192 keeps the larger
		// array.
		if (this.chunk == null || this.chunk.length < max) {
			this.chunk = new byte[max];
		}
	}

	@Override
	public TransferBuffer toBuffer() {
		// The pending chunk and the last chunk are stored first, so they are part of the buffer.
		this.close();
		final TransferBuffer result;
		if (this.file != null) {
			try {
				// Closing the file stream writes all its bytes to the file before
				// BufferFileComplete takes the file length.
				this.fileStream.close();
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
			result = new BufferFileComplete(this.file);
			this.file = null;
			this.fileStream = null;
		} else if (this.count == 0) {
			result = TransferBuffer.NUL_BUFFER;
		} else {
			// the array goes with the buffer; the next bytes get a new one
			result = new WrapBuffer(this.bytes, 0, this.count);
			this.bytes = null;
			this.count = 0;
		}
		return result;
	}

	@Override
	public TransferCopier toCloneFactory() {
		return this.toBuffer().toBinary();
	}

	private void flushChunk() throws IOException {
		if (this.chunkCount > 0) {
			// The chunk header is the size in lowercase hex, then CRLF: 300 bytes give 12c.
			final byte[] head = (Integer.toHexString(this.chunkCount) + "\r\n").getBytes(StandardCharsets.US_ASCII);
			this.store(head, 0, head.length);
			this.store(this.chunk, 0, this.chunkCount);
			this.store(Collector.CHUNK_END, 0, Collector.CHUNK_END.length);
			this.chunkCount = 0;
		}
	}

	private void store(final byte[] array, final int off, final int len) throws IOException {
		// At the first store that would pass BUFFER_MAX, a temporary file is opened and the
		// array's bytes are written to it first, so the order of the bytes is kept.
		if (this.file == null && this.count + len > Transfer.BUFFER_MAX) {
			this.file = Behavior.tempFile();
			this.fileStream = new BufferedOutputStream(new FileOutputStream(this.file), Transfer.BUFFER_MEDIUM);
			if (this.count > 0) {
				this.fileStream.write(this.bytes, 0, this.count);
			}
			this.bytes = null;
			this.count = 0;
		}
		if (this.file != null) {
			this.fileStream.write(array, off, len);
			return;
		}
		if (this.bytes == null || this.count + len > this.bytes.length) {
			// The new capacity is the larger of BUFFER_SMALL, the size needed and double the
			// count, but never more than BUFFER_MAX: with count 1000, len 10 and a small size
			// under 2000, it is 2000.
			final int capacity = Math.min(Transfer.BUFFER_MAX, Math.max(Math.max(Transfer.BUFFER_SMALL, this.count + len), this.count * 2));
			this.bytes = this.bytes == null
				? new byte[capacity]
				: Arrays.copyOf(this.bytes, capacity);
		}
		System.arraycopy(array, off, this.bytes, this.count, len);
		this.count += len;
	}

	private void write(final byte[] array, final int off, final int len) throws IOException {
		if (this.chunkMax == 0) {
			this.store(array, off, len);
			return;
		}
		for (int offset = off, left = len; left > 0;) {
			// Each pass fills the chunk up to chunkMax and stores it when full, so a long write
			// can give several chunks: a max of 4 and 10 bytes give two full chunks with 2 bytes
			// left.
			final int part = Math.min(left, this.chunkMax - this.chunkCount);
			System.arraycopy(array, offset, this.chunk, this.chunkCount, part);
			this.chunkCount += part;
			offset += part;
			left -= part;
			if (this.chunkCount == this.chunkMax) {
				this.flushChunk();
			}
		}
		// A chunk holding at least chunkMin bytes is stored at the end of the write instead of
		// waiting for more.
		if (this.chunkCount >= this.chunkMin) {
			this.flushChunk();
		}
	}
}
