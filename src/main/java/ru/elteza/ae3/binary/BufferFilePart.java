/*
 * Reads a range of a file on demand, with a position that moves toward a fixed end. toDirectArray
 * and toInputStream take the whole rest at once and set position to end, which spends the buffer;
 * toNioBuffer moves it by what it reads and can be called again. The nested stream counts the
 * bytes left, so it never reads past the end, and it closes the file once that count reaches zero.
 * toBinary and toSubBuffer make new objects over the same file from the current position.
 */
package ru.elteza.ae3.binary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/** A buffer over a range of a file, read when the bytes are taken. */
class BufferFilePart implements TransferBuffer {
	/** Reads a file up to a limit. */
	private static final class LimitedInputStream extends FilterInputStream {
		/**
		 * Bytes still allowed; it starts at end minus position.
		 */
		private long left;

		LimitedInputStream(final FileInputStream stream, final long left) {
			super(stream);
			this.left = left;
		}

		@Override
		public int available() throws IOException {
			// Capped because the method returns an int: with 3 GB left it reports 2147483647.
			return (int) Math.min(this.left, Integer.MAX_VALUE);
		}

		@Override
		public int read() throws IOException {
			if (this.left <= 0L) {
				return -1;
			}
			final int result = this.in.read();
			if (result != -1) {
				this.taken(1);
			}
			return result;
		}

		@Override
		public int read(final byte[] bytes, final int offset, final int length) throws IOException {
			if (this.left <= 0L) {
				return -1;
			}
			// The request is cut to what is left so bytes past the range are never read: asking
			// for 4096 with 100 left reads at most 100.
			final int result = this.in.read(bytes, offset, (int) Math.min(length, this.left));
			if (result > 0) {
				this.taken(result);
			}
			return result;
		}

		@Override
		public long skip(final long count) throws IOException {
			if (this.left <= 0L) {
				return 0L;
			}
			final long result = this.in.skip(Math.min(count, this.left));
			this.taken(result);
			return result;
		}

		/** Closes the file once the limit is reached: the stream is often read to the end and not
		 * closed. */
		private void taken(final long count) throws IOException {
			// Closing here is safe for later reads: left is then zero or less, so read returns -1
			// before it touches the closed stream.
			this.left -= count;
			if (this.left <= 0L) {
				this.close();
			}
		}
	}

	private final File file;

	private long position;

	private final long end;

	BufferFilePart(final File file, final long skip, final long limit) {
		this.file = file;
		this.position = skip;
		this.end = limit;
	}

	@Override
	public final void destroy() {
		// Destroy only marks the range as spent; no file is held open between calls.
		this.position = this.end;
	}

	@Override
	public final long remaining() {
		return this.end - this.position;
	}

	@Override
	public final TransferCopier toBinary() {
		return new CopierFilePart(this.file, this.position, this.end);
	}

	@Override
	public final byte[] toDirectArray() {
		// The rest of the range is read in one go; readFully throws EOFException, wrapped as
		// UncheckedIOException, if the file ends first.
		final byte[] result = new byte[(int) (this.end - this.position)];
		try (final RandomAccessFile raf = new RandomAccessFile(this.file, "r")) {
			raf.seek(this.position);
			raf.readFully(result);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		this.position = this.end;
		return result;
	}

	@Override
	public final InputStream toInputStream() {
		final InputStream result;
		try {
			final FileInputStream stream = new FileInputStream(this.file);
			// Moving the channel position moves the stream, so its first byte is the one at
			// position.
			stream.getChannel().position(this.position);
			result = new LimitedInputStream(stream, this.end - this.position);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		// The buffer counts as spent as soon as the stream is handed out, because from then on the
		// stream reads the rest.
		this.position = this.end;
		return result;
	}

	@Override
	public final TransferBuffer toNioBuffer(final ByteBuffer target) throws IOException {
		final int limit = target.limit();
		// The target limit is lowered so no more is read than the range holds: with 10 bytes left
		// and 4096 free in target, only 10 go in.
		if (target.remaining() > this.end - this.position) {
			target.limit(target.position() + (int) (this.end - this.position));
		}
		try (final FileChannel channel = FileChannel.open(this.file.toPath(), StandardOpenOption.READ)) {
			while (target.hasRemaining()) {
				// A positional read leaves the channel's own position alone; this object's
				// position advances by what arrived.
				final int read = channel.read(target, this.position);
				if (read == -1) {
					throw new IOException("File ended early: " + this.file);
				}
				this.position += read;
			}
		} finally {
			// The caller's limit is put back even when the read fails.
			target.limit(limit);
		}
		// Null tells the caller the range is used up; otherwise this same object is returned for
		// the next call.
		return this.position == this.end
			? null
			: this;
	}

	@Override
	public final TransferBuffer toSubBuffer(final long start, final long end) {
		// The start and end are counted from the current position, not from the first skip: at
		// position 100, (10, 20) covers file bytes 110 to 120.
		return new BufferFilePart(this.file, this.position + start, this.position + end);
	}
}
