/*
 * Implements the factory for byte buffers and copiers (copiers hand out fresh buffers through
 * nextCopy). Buffer sizes are read from "ae2.tune.*" system properties, with defaults that depend
 * on Engine.MODE_SIZE and Engine.MODE_SPEED. Size thresholds choose the backing: short inputs are
 * read into arrays, arrays above BUFFER_MAX go to a temporary file, and longer file ranges are
 * handed to file-based types with their bounds. The static helpers read streams in chunks into a
 * collector obtained from Transfer, and unwrap assorted binary holders by type.
 */
package ru.elteza.ae3.binary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.help.Base64;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.help.Validate;
import ru.elteza.ae3.report.Report;

/**
 * Instance methods are the overrides of AbstractTransferImpl; the static helpers go through
 * Transfer rather than through this instance.
 */
public final class ImplementBinary extends AbstractTransferImpl {

	/**
	 * Load count given to CopierFromFileSmart for ranges longer than Transfer.BUFFER_SMALL and at
	 * most Transfer.BUFFER_MEDIUM.
	 */
	static private final byte SMART_LOAD_COUNT = 3;

	/**
	 * 3 shifted left once is 6, OR 1 gives 7; used for ranges up to twice the medium size.
	 */
	static private final byte SMART_LOAD_COUNT_LARGE = SMART_LOAD_COUNT << 1 | 1;

	/** BUFFER_SMALL 128 - 4096 default: 512 */
	static public final int BUFFER_SMALL = Validate.Fit.value(
			Convert.Any.toInt(
					System.getProperty("ae2.tune.buffer_small"),
					Engine.MODE_SIZE
							? 1024 >> 2
							: Engine.MODE_SPEED
									? 1 << 11
									: 1024),
			1 << 7,
			1 << 12,
			1 << 9);

	/** BUFFER_MEDIUM 1024 - 65536 default: 8192 */
	static public final int BUFFER_MEDIUM = Validate.Fit.value(
			Convert.Any.toInt(
					System.getProperty("ae2.tune.buffer_medium"),
					Engine.MODE_SIZE
							? 1 << 10
							: Engine.MODE_SPEED
									? 1 << 14
									: 1024 << 3),
			1 << 10,
			1 << 16,
			1024 << 3);

	/** BUFFER_LARGE 4K - 131072 default: 65536 */
	static public final int BUFFER_LARGE = Validate.Fit.value(
			Convert.Any.toInt(
					System.getProperty("ae2.tune.buffer_large"),
					Engine.MODE_SIZE
							? 1024 << 1 << 1
							: Engine.MODE_SPEED
									? 1 << 16
									: 1024 << 4 << 1),
			1024 << 2,
			1024 << 7,
			1 << 16);

	/** BUFFER_MAX 32K - 1M, default: 128K */
	static public final int BUFFER_MAX = Validate.Fit.value(
			Convert.Any.toInt(
					System.getProperty("ae2.tune.buffer_max"),
					Engine.MODE_SIZE
							? 1024 << 4 << 1
							: Engine.MODE_SPEED
									? 1024 << 5 << 1 << 1
									: 1024 << 4 << 1 << 1),
			1024 << 4 << 1, // = 32K
			1 << 20, // = 1M
			1 << 16 << 1);

	/**
	 * Upper bound of the second smart-copier tier, for example 16384 when BUFFER_MEDIUM is 8192.
	 */
	private static final int BUFFER_MEDIUM_LARGE = BUFFER_MEDIUM << 1;

	/**
	 * @param input
	 * @return buf
	 * @throws IOException
	 */
	public static final TransferBuffer createBuffer(final InputStream input) throws IOException {
		assert input != null;
		try {
			final TransferCollector collector = Transfer.createCollector();
			// The try-with-resources closes the target before toBuffer is called on the collector.
			try (final TransferTarget out = collector.getTarget();) {
				final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
				for (int length; (length = input.read(buffer)) != -1;) {
					out.absorbArray(buffer, 0, length);
				}
			}
			return collector.toBuffer();
		} finally {
			// The input is closed even when reading or collecting throws, so the caller gives up
			// the stream on every path.
			input.close();
		}
	}

	/**
	 * @param binary
	 * @return buffer
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static final TransferBuffer createBufferFromBinary(final Object binary) throws IOException, IllegalArgumentException {
		// Checked in order, so an object of several listed types takes the first matching branch;
		// here TransferBuffer wins over TransferCopier, the reverse of createCopierFromBinary.
		// Null matches nothing and ends in the IllegalArgumentException.
		if (binary instanceof byte[]) {
			return Transfer.createBuffer((byte[]) binary);
		}
		if (binary instanceof TransferBuffer) {
			// The same object is returned, so reading it consumes the caller's buffer.
			return (TransferBuffer) binary;
		}
		if (binary instanceof TransferCopier) {
			return ((TransferCopier) binary).nextCopy();
		}
		if (binary instanceof BaseMessage) {
			final BaseMessage<?> message = (BaseMessage<?>) binary;
			if (message.isEmpty()) {
				return TransferBuffer.NUL_BUFFER;
			}
			// Both branches take a fresh copy of the copier that toBinary().getBinary() yields.
			if (message.isBinary()) {
				return message.toBinary().getBinary().nextCopy();
			}
			return message.toBinary().getBinary().nextCopy();
		}
		if (binary instanceof InputStream) {
			return Transfer.createBuffer((InputStream) binary);
		}
		if (binary instanceof Value) {
			final Object base = ((Value<?>) binary).baseValue();
			// Unwraps one level and recurses; the identity check stops endless recursion on a
			// value whose base is itself.
			if (base != null && base != binary) {
				return Transfer.createBufferFromBinary(base);
			}
		}
		throw new IllegalArgumentException("Not a binary: " + binary);
	}

	/**
	 * @param input
	 * @return copier
	 * @throws IOException
	 */
	public static final TransferCopier createCopier(final InputStream input) throws IOException {
		assert input != null : "NULL stream";
		try {
			final TransferCollector collector = Transfer.createCollector();
			try (final TransferTarget out = collector.getTarget();) {
				final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
				for (int length; (length = input.read(buffer)) != -1;) {
					out.absorbArray(buffer, 0, length);
				}
			}
			// Same loop as createBuffer(InputStream), but the collected bytes are returned as a
			// copier instead of a single buffer.
			return collector.toCloneFactory();
		} finally {
			input.close();
		}
	}

	/**
	 * @param binary
	 * @return copier
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static final TransferCopier createCopierFromBinary(final Object binary) throws IOException, IllegalArgumentException {
		if (binary instanceof byte[]) {
			return Transfer.createCopier((byte[]) binary);
		}
		if (binary instanceof TransferCopier) {
			return (TransferCopier) binary;
		}
		if (binary instanceof TransferBuffer) {
			return ((TransferBuffer) binary).toBinary();
		}
		if (binary instanceof BaseMessage) {
			final BaseMessage<?> message = (BaseMessage<?>) binary;
			if (message.isEmpty()) {
				return TransferCopier.NUL_COPIER;
			}
			if (message.isBinary()) {
				return message.toBinary().getBinary();
			}
			return message.toBinary().getBinary();
		}
		if (binary instanceof InputStream) {
			return Transfer.createCopier((InputStream) binary);
		}
		if (binary instanceof Value) {
			final Object base = ((Value<?>) binary).baseValue();
			if (base != null && base != binary) {
				return Transfer.createCopierFromBinary(base);
			}
		}
		throw new IllegalArgumentException("Not a binary: " + binary);
	}

	/**
	 *
	 */
	public static void implementStart() {
		// empty
	}

	/**
	 * @param stream
	 * @param to
	 * @param close
	 * @return to stream bytes count
	 * @throws IOException
	 */
	public static final int toStream(final InputStream stream, final OutputStream to, final boolean close) throws IOException {
		try {
			int result = 0;
			final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
			// The loop ends on the first read returning zero or -1; the result is the sum of all
			// lengths written.
			for (int length; (length = stream.read(buffer)) > 0;) {
				result += length;
				to.write(buffer, 0, length);
			}
			return result;
		} finally {
			// With close set, both streams are closed and any failure while closing is swallowed,
			// so it cannot mask an exception from the copy.
			if (close) {
				try {
					stream.close();
				} catch (final Throwable t) {
					// ignore
				}
				try {
					to.close();
				} catch (final Throwable t) {
					// ignore
				}
			}
		}
	}

	/**
	 * @param buf
	 * @param to
	 * @param close
	 * @return to stream bytes count
	 * @throws IOException
	 */
	public static final int toStream(final TransferBuffer buf, final OutputStream to, final boolean close) throws IOException {
		try {
			final long length = buf.remaining();
			// Empty buffers write nothing, yet the outer finally still closes `to` when close is
			// set.
			if (length == 0) {
				return 0;
			}
			// Short or fully in-memory buffers are written with a single write of their direct
			// array.
			if (length < Transfer.BUFFER_SMALL || buf.isDirectAbsolutely()) {
				final byte[] copy = buf.toDirectArray();
				to.write(copy);
				return copy.length;
			}
			if (buf.isSequence()) {
				int result = 0;
				while (buf.hasRemaining()) {
					final TransferBuffer next = buf.nextSequenceBuffer();
					if (next.hasRemaining()) {
						// Each part is written with close false so `to` stays open for the next
						// part; only the outer finally closes it.
						result += Transfer.toStream(next, to, false);
					}
				}
				return result;
			}
			int result = 0;
			// The chunk is capped at the remaining length, for example 3000 bytes when 3000 remain
			// and the medium size is 8192.
			final byte[] buffer = new byte[(int) Math.min(length, Transfer.BUFFER_MEDIUM)];
			final InputStream stream = buf.toInputStream();
			try {
				for (int length2; (length2 = stream.read(buffer)) > 0;) {
					result += length2;
					to.write(buffer, 0, length2);
				}
				return result;
			} finally {
				// The buffer's stream is closed only when close is set.
				if (close) {
					try {
						stream.close();
					} catch (final Throwable t) {
						// ignore
					}
				}
			}
		} finally {
			if (close) {
				try {
					to.close();
				} catch (final Throwable t) {
					// Unlike the stream overload, a failed close of `to` is reported rather than
					// ignored silently.
					Report.exception("AE3TRANSFER", "Close fail", t);
				}
			}
		}
	}

	@Override
	public final TransferBuffer createBuffer(final byte[] array, final int offset, final int length) {
		// Arrays longer than BUFFER_MAX are written to a temporary file, for example 200000 bytes
		// against a 131072 maximum. Any IOException becomes an unchecked RuntimeException.
		if (length > Transfer.BUFFER_MAX) {
			try {
				final File file = Behavior.tempFile();
				try (final RandomAccessFile raf = new RandomAccessFile(file, "rw");) {
					raf.write(array, offset, length);
				}
				return new BufferFileComplete(file);
			} catch (final IOException e) {
				throw new RuntimeException("Error making temporary file", e);
			}
		}
		return new BufferCopy(array, offset, length);
	}

	@Override
	public final TransferBuffer createBuffer(final File file) {
		// A null or missing file yields null here, whereas the ranged overload returns NUL_BUFFER
		// for a missing file.
		return file != null && file.exists()
				? Engine.MODE_SIZE
						? new BufferFileComplete(file)
						: this.createBuffer(file, 0, file.length())
				: null;
	}

	@Override
	public final TransferBuffer createBuffer(final File file, final long first, final long last) {
		if (!file.exists()) {
			return TransferBuffer.NUL_BUFFER;
		}
		// The range is first inclusive to last exclusive, so first 10 and last 20 give 10 bytes;
		// empty or reversed ranges give NUL_BUFFER.
		final long length = last - first;
		if (length <= 0) {
			return TransferBuffer.NUL_BUFFER;
		}
		// The in-memory limit is the small size in size mode and the medium size otherwise; longer
		// ranges become BufferFilePart over the same bounds.
		if (length <= (Engine.MODE_SIZE
				? Transfer.BUFFER_SMALL
				: Transfer.BUFFER_MEDIUM)) {
			final byte[] array = new byte[(int) length];
			try (final RandomAccessFile raf = new RandomAccessFile(file, "r");) {
				if (first > 0) {
					raf.seek(first);
				}
				// readFully throws EOFException when the file ends before the range does, and it
				// is rethrown as RuntimeException.
				raf.readFully(array);
			} catch (final IOException e) {
				throw new RuntimeException("Error reading file contents", e);
			}
			return new WrapBuffer(array);
		}
		return new BufferFilePart(file, first, last);
	}

	@Override
	public TransferBuffer createBufferFromBase64(final CharSequence base64) {
		return new WrapBuffer(Base64.decode(base64.toString(), true));
	}

	@Override
	public final TransferCollector createCollector() {
		return new Collector();
	}

	@Override
	public final TransferCopier createCopier(final byte[] array, final int offset, final int length) {
		if (length > Transfer.BUFFER_MAX) {
			try {
				final File file = Behavior.tempFile();
				try (final RandomAccessFile raf = new RandomAccessFile(file, "rw");) {
					raf.write(array, offset, length);
				}
				return new CopierFileComplete(file);
			} catch (final IOException e) {
				throw new RuntimeException("Error making temporary file", e);
			}
		}
		// The slice is copied into a new array, so later changes to the caller's array do not
		// reach the copier.
		final byte[] bytes = new byte[length];
		System.arraycopy(array, offset, bytes, 0, length);
		return new WrapCopier(bytes, 0, length);
	}

	@Override
	public final TransferCopier createCopier(final File file) {
		// No existence check here: for a missing file, length() is 0 and the ranged overload
		// returns NUL_COPIER.
		return Engine.MODE_SIZE
				? new CopierFileComplete(file)
				: this.createCopier(file, 0, file.length());
	}

	@Override
	public final TransferCopier createCopier(final Path path) {
		return Engine.MODE_SIZE
				? new CopierPathComplete(path)
				: this.createCopier(path.toFile());
	}

	@Override
	public final TransferCopier createCopier(final File file, final long first, final long last) {
		if (!file.exists()) {
			return TransferCopier.NUL_COPIER;
		}
		final long length = last - first;
		if (length <= 0) {
			return TransferCopier.NUL_COPIER;
		}
		// Four tiers by range length. With a small size of 1024 and a medium size of 8192: 500
		// bytes are read now, 5000 use the smart copier with count 3, 12000 use it with count 7,
		// and 20000 become CopierFilePart.
		if (length <= Transfer.BUFFER_SMALL) {
			final byte[] array = new byte[(int) length];
			try (final RandomAccessFile raf = new RandomAccessFile(file, "r");) {
				if (first > 0) {
					raf.seek(first);
				}
				raf.readFully(array);
			} catch (final IOException e) {
				throw new RuntimeException("Error reading file contents", e);
			}
			return new WrapCopier(array);
		}
		if (length <= Transfer.BUFFER_MEDIUM) {
			return new CopierFromFileSmart(file, first, last, SMART_LOAD_COUNT);
		}
		if (length <= BUFFER_MEDIUM_LARGE) {
			return new CopierFromFileSmart(file, first, last, SMART_LOAD_COUNT_LARGE);
		}
		return new CopierFilePart(file, first, last);
	}

	@Override
	public TransferCopier createCopierFromBase64(final CharSequence base64) {
		return new WrapCopier(Base64.decode(base64.toString(), true));
	}

	@Override
	public final TransferDescription createDescription(final String name, final int priority) {
		return new DescriptionWritable(name, priority);
	}

	@Override
	public int getBufferLarge() {
		return BUFFER_LARGE;
	}

	@Override
	public int getBufferMax() {
		return BUFFER_MAX;
	}

	@Override
	public int getBufferMedium() {
		return BUFFER_MEDIUM;
	}

	@Override
	public int getBufferSmall() {
		return BUFFER_SMALL;
	}

	@Override
	public TransferBuffer singletonBuffer(final byte data) {
		return new SingletonBuffer(data);
	}

	@Override
	public TransferCopier singletonCopier(final byte data) {
		return new SingletonCopier(data);
	}

	@Override
	public final TransferBuffer wrapBuffer(final byte[] array, final int offset, final int length) {
		return new WrapBuffer(array, offset, length);
	}

	@Override
	public final TransferCopier wrapCopier(final byte[] array, final int offset, final int length) {
		// A null array or a zero length gives NUL_COPIER; wrapBuffer has no such check.
		return array == null || length == 0
				? TransferCopier.NUL_COPIER
				: new WrapCopier(array, offset, length);
	}
}
