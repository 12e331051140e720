/*
 * Supplies the concrete byte-holder factories behind Transfer: buffers, which are read down
 * through remaining(), and copiers, which hand out fresh buffers through nextCopy. Sources include
 * arrays, files, paths, streams, Base58/Base64 text and message or value wrappers. Size decides
 * the backing type: short file ranges are read into arrays at once, longer ones are kept as
 * file-backed parts, and arrays above BUFFER_MAX are written to a temporary file. The four buffer
 * tunables are fixed at class load from system properties, with defaults that depend on the Engine
 * mode. Static helpers drain an InputStream through a collector, or copy a buffer into an
 * OutputStream and optionally close both ends.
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
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.help.Validate;
import ru.elteza.ae3.report.Report;
import ru.elteza.util.Base58;
import ru.elteza.util.Base64;

public final class ImplementBinary extends AbstractTransferImpl {
	/**
	 * Load count given to CopierFromFileSmart for ranges up to BUFFER_MEDIUM;
	 * SMART_LOAD_COUNT_LARGE (3 + 4 = 7) is used for ranges up to BUFFER_MEDIUM_LARGE.
	 */
	private static final byte SMART_LOAD_COUNT = 3;

	private static final byte SMART_LOAD_COUNT_LARGE = SMART_LOAD_COUNT + 4;

	/**
	 * The property value, or a mode default (256 in size mode, 2048 in speed mode, otherwise
	 * 1024), goes through Validate.Fit.value with 128, 4096 and 512; the other three tunables
	 * follow the same pattern with their own numbers.
	 */
	public final static int BUFFER_SMALL = Validate.Fit.value(
			Convert.Any.toInt(
					System.getProperty("ae2.tune.buffer_small"),
					Engine.MODE_SIZE ? 256 : Engine.MODE_SPEED ? 2048 : 1024),
			128,
			4096,
			512);

	public final static int BUFFER_MEDIUM = Validate.Fit.value(
			Convert.Any.toInt(
					System.getProperty("ae2.tune.buffer_medium"),
					Engine.MODE_SIZE ? 1024 : Engine.MODE_SPEED ? 1024 << 4 : 1024 << 3),
			1024,
			64 * 1024,
			8192);

	public final static int BUFFER_LARGE = Validate.Fit.value(
			Convert.Any.toInt(
					System.getProperty("ae2.tune.buffer_large"),
					Engine.MODE_SIZE ? 4096 : Engine.MODE_SPEED ? 65536 : 32768),
			4096,
			128 * 1024,
			65536);

	public final static int BUFFER_MAX = Validate.Fit.value(
			Convert.Any.toInt(
					System.getProperty("ae2.tune.buffer_max"),
					Engine.MODE_SIZE ? 32768 : Engine.MODE_SPEED ? 131072 : 65536),
			32768,
			1024 * 1024,
			131072);

	/**
	 * Twice BUFFER_MEDIUM; for example, a medium of 8192 gives 16384. It marks the top of the
	 * range that gets the larger smart load count.
	 */
	private final static int BUFFER_MEDIUM_LARGE = BUFFER_MEDIUM << 1;

	/**
	 * @param source
	 * @return buffer
	 * @throws IOException
	 */
	public static final TransferBuffer createBuffer(final InputStream source) throws IOException {

		assert source != null;
		// The caller's stream is closed here by try-with-resources. The target is closed before
		// toBuffer, so every absorbed chunk is in the collector when the buffer is built.
		try (final InputStream input = source) {
			final TransferCollector collector = Transfer.createCollector();
			try (final TransferTarget target = collector.getTarget()) {
				final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
				for (int length; (length = input.read(buffer)) != -1;) {
					target.absorbArray(buffer, 0, length);
				}
			}
			return collector.toBuffer();
		}
	}

	/**
	 * @param binary
	 * @return buffer
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static final TransferBuffer createBufferFromBinary(final Object binary) throws IOException,
			IllegalArgumentException {

		// Checks run in order, and the first type that matches wins. A TransferBuffer is returned
		// as the same instance, so the caller consumes the argument itself, while a copier yields
		// a fresh copy.
		if (binary instanceof byte[]) {
			return Transfer.createBuffer((byte[]) binary);
		}
		if (binary instanceof TransferBuffer) {
			return (TransferBuffer) binary;
		}
		if (binary instanceof TransferCopier) {
			return ((TransferCopier) binary).nextCopy();
		}
		if (binary instanceof BaseMessage) {
			final BaseMessage message = (BaseMessage) binary;
			if (message.isEmpty()) {
				return TransferBuffer.NUL_BUFFER;
			}
			if (message.isBinary()) {
				return message.toBinary().getBinary().nextCopy();
			}
			return message.toBinary().getBinary().nextCopy();
		}
		if (binary instanceof final InputStream inputStream) {
			return Transfer.createBuffer(inputStream);
		}
		// A Value is unwrapped through baseValue and the method recurses. The base != binary check
		// stops endless recursion when a value returns itself. A null argument, or a value with no
		// usable base, ends in IllegalArgumentException.
		if (binary instanceof final Value<?> value) {
			final Object base = value.baseValue();
			if (base != null && base != binary) {
				return Transfer.createBufferFromBinary(base);
			}
		}
		throw new IllegalArgumentException("Not a binary: " + binary);
	}

	/**
	 * @param source
	 * @return copier
	 * @throws IOException
	 */
	public static final TransferCopier createCopier(final InputStream source) throws IOException {

		assert source != null : "NULL stream";
		try (final InputStream input = source) {
			final TransferCollector collector = Transfer.createCollector();
			try (final TransferTarget target = collector.getTarget()) {
				final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
				for (int length; (length = input.read(buffer)) != -1;) {
					target.absorbArray(buffer, 0, length);
				}
			}
			return collector.toCloneFactory();
		}
	}

	/**
	 * @param binary
	 * @return copier
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static final TransferCopier createCopierFromBinary(final Object binary) throws IOException,
			IllegalArgumentException {

		if (binary instanceof byte[]) {
			return Transfer.createCopier((byte[]) binary);
		}
		// Mirrors createBufferFromBinary, except that a buffer is turned into a copier with
		// toBinary instead of being passed through.
		if (binary instanceof TransferCopier) {
			return (TransferCopier) binary;
		}
		if (binary instanceof TransferBuffer) {
			return ((TransferBuffer) binary).toBinary();
		}
		if (binary instanceof BaseMessage) {
			final BaseMessage message = (BaseMessage) binary;
			if (message.isEmpty()) {
				return TransferCopier.NUL_COPIER;
			}
			if (message.isBinary()) {
				return message.toBinary().getBinary();
			}
			return message.toBinary().getBinary();
		}
		if (binary instanceof final InputStream inputStream) {
			return Transfer.createCopier(inputStream);
		}
		if (binary instanceof final Value<?> value) {
			final Object base = value.baseValue();
			if (base != null && base != binary) {
				return Transfer.createCopierFromBinary(base);
			}
		}
		throw new IllegalArgumentException("Not a binary: " + binary);
	}

	public static void implementStart() {

		// empty
	}

	/**
	 * @param bis
	 * @param bos
	 * @param tnc
	 * @return count
	 * @throws IOException
	 */
	public static final int toStream(final InputStream bis, final OutputStream bos, final boolean tnc)
			throws IOException {

		try {
			int count = 0;
			final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
			// The loop ends on any read result of zero or less, not only -1. Each chunk is written
			// before the next read.
			for (int length; (length = bis.read(buffer)) > 0;) {
				count += length;
				bos.write(buffer, 0, length);
			}
			return count;
		} finally {
			// With tnc set, both streams are closed even when copying throws. Close errors are
			// swallowed, so they cannot replace the original exception or the returned count.
			if (tnc) {
				try {
					bis.close();
				} catch (final Throwable t) {
					// ignore
				}
				try {
					bos.close();
				} catch (final Throwable t) {
					// ignore
				}
			}
		}
	}

	/**
	 * @param buf
	 * @param bos
	 * @param tnc
	 * @return count
	 * @throws IOException
	 */
	public final static int toStream(final TransferBuffer buf, final OutputStream bos, final boolean tnc)
			throws IOException {

		try {
			final long size = buf.remaining();
			// An empty buffer returns 0 at once, but the outer finally still closes bos when tnc
			// is set.
			if (size == 0) {
				return 0;
			}
			// Only non-direct buffers of at least BUFFER_SMALL bytes are streamed in chunks.
			// Smaller or direct buffers fall through to a single toDirectArray write.
			if (size >= Transfer.BUFFER_SMALL && !buf.isDirectAbsolutely()) {
				// Each part of a sequence is written recursively with tnc false, so bos stays open
				// until this call's own finally. Empty parts are skipped.
				if (buf.isSequence()) {
					int count = 0;
					while (buf.hasRemaining()) {
						final TransferBuffer instance = buf.nextSequenceBuffer();
						if (instance.hasRemaining()) {
							count += Transfer.toStream(instance, bos, false);
						}
					}
					return count;
				}
				// The chunk array never exceeds the data. For example, 3000 remaining bytes with
				// BUFFER_MEDIUM at 8192 gives a 3000-byte array.
				final byte[] buffer = new byte[(int) Math.min(size, Transfer.BUFFER_MEDIUM)];
				final InputStream bis = buf.toInputStream();
				try {
					int count = 0;
					for (int length; (length = bis.read(buffer)) > 0;) {
						count += length;
						bos.write(buffer, 0, length);
					}
					return count;
				} finally {
					if (tnc) {
						try {
							bis.close();
						} catch (final Throwable t) {
							// ignore
						}
					}
				}
			}
			final byte[] bytes = buf.toDirectArray();
			bos.write(bytes);
			return bytes.length;
		} finally {
			// A failure to close bos is reported through Report.exception rather than thrown, so a
			// successful count is still returned.
			if (tnc) {
				try {
					bos.close();
				} catch (final Throwable t) {
					Report.exception("AE3TRANSFER", "Close fail", t);
				}
			}
		}
	}

	@Override
	public final TransferBuffer createBuffer(final byte[] buffer, final int offset, final int limit) {

		// Here limit is the byte count handed to RandomAccessFile.write, not an end offset. Above
		// BUFFER_MAX the bytes go to a temporary file, and an IOException becomes an unchecked
		// RuntimeException.
		if (limit > Transfer.BUFFER_MAX) {
			try {
				final File tmp_file = Behavior.tempFile();
				try (final RandomAccessFile f = new RandomAccessFile(tmp_file, "rw")) {
					f.write(buffer, offset, limit);
				}
				return new BufferFileComplete(tmp_file);
			} catch (final IOException e) {
				throw new RuntimeException("Error making temporary file", e);
			}
		}
		return new BufferCopy(buffer, offset, limit);
	}

	@Override
	public final TransferBuffer createBuffer(final File source) {

		// A null or missing file gives null here, while the range overload gives NUL_BUFFER. In
		// size mode the whole file stays file-backed; otherwise it goes through the range overload
		// with 0 and the file length.
		return source == null || !source.exists()
				? null
				: Engine.MODE_SIZE
						? new BufferFileComplete(source)
						: createBuffer(source, 0, source.length());
	}

	@Override
	public final TransferBuffer createBuffer(final File source, final long skip, final long limit) {

		if (source.exists()) {
			// Here limit is an end offset. For example, skip 100 and limit 600 give cl = 500
			// bytes. A zero or negative span, or a missing file, yields NUL_BUFFER.
			final long cl = limit - skip;
			if (cl > 0) {
				// Spans up to BUFFER_SMALL in size mode, or BUFFER_MEDIUM otherwise, are read into
				// memory at once. readFully throws if the file is shorter than the span, and that
				// surfaces as a RuntimeException.
				if (cl <= (Engine.MODE_SIZE
						? Transfer.BUFFER_SMALL
						: Transfer.BUFFER_MEDIUM)) {
					final byte[] buf = new byte[(int) cl];
					try (final RandomAccessFile raf = new RandomAccessFile(source, "r")) {
						if (skip > 0) {
							raf.seek(skip);
						}
						raf.readFully(buf);
					} catch (final IOException e) {
						throw new RuntimeException("Error reading file contents", e);
					}
					return new WrapBuffer(buf);
				}
				return new BufferFilePart(source, skip, limit);
			}
			return TransferBuffer.NUL_BUFFER;
		}
		return TransferBuffer.NUL_BUFFER;
	}

	@Override
	public TransferBuffer createBufferFromBase58(final CharSequence input) {

		return new WrapBuffer(Base58.decode(input.toString()));
	}

	@Override
	public TransferBuffer createBufferFromBase64(final CharSequence input) {

		return new WrapBuffer(Base64.decode(input.toString(), true));
	}

	@Override
	public final TransferCollector createCollector() {

		return new Collector();
	}

	@Override
	public final TransferCopier createCopier(final byte[] buffer, final int offset, final int limit) {

		if (limit > Transfer.BUFFER_MAX) {
			try {
				final File tmp_file = Behavior.tempFile();
				try (final RandomAccessFile f = new RandomAccessFile(tmp_file, "rw")) {
					f.write(buffer, offset, limit);
				}
				return new CopierFileComplete(tmp_file);
			} catch (final IOException e) {
				throw new RuntimeException("Error making temporary file", e);
			}
		}
		// Below the threshold the bytes are copied with System.arraycopy, so later changes to the
		// caller's array do not reach the copier.
		final byte[] copy = new byte[limit];
		System.arraycopy(buffer, offset, copy, 0, limit);
		return new WrapCopier(copy, 0, limit);
	}

	@Override
	public final TransferCopier createCopier(final File source) {

		// There is no null or existence check here. Outside size mode, a missing file reports
		// length 0, so the range overload returns NUL_COPIER.
		return Engine.MODE_SIZE
				? new CopierFileComplete(source)
				: createCopier(source, 0, source.length());
	}

	@Override
	public final TransferCopier createCopier(final File source, final long skip, final long limit) {

		if (source.exists()) {
			final long cl = limit - skip;
			if (cl > 0) {
				// Spans are handled in four tiers: up to BUFFER_SMALL they are read into an array
				// at once; up to BUFFER_MEDIUM they get a smart copier with count 3; up to
				// BUFFER_MEDIUM_LARGE they get a smart copier with count 7; anything longer gets
				// CopierFilePart. For example, with tunables of 1024 and 8192, a 5000-byte span
				// lands in the second tier.
				if (cl <= Transfer.BUFFER_SMALL) {
					final byte[] buf = new byte[(int) cl];
					try (final RandomAccessFile raf = new RandomAccessFile(source, "r")) {
						if (skip > 0) {
							raf.seek(skip);
						}
						raf.readFully(buf);
					} catch (final IOException e) {
						throw new RuntimeException("Error reading file contents", e);
					}
					return new WrapCopier(buf);
				}
				if (cl <= Transfer.BUFFER_MEDIUM) {
					return new CopierFromFileSmart(source, skip, limit, (byte) ImplementBinary.SMART_LOAD_COUNT);
				}
				if (cl <= ImplementBinary.BUFFER_MEDIUM_LARGE) {
					return new CopierFromFileSmart(source, skip, limit, ImplementBinary.SMART_LOAD_COUNT_LARGE);
				}
				return new CopierFilePart(source, skip, limit);
			}
			return TransferCopier.NUL_COPIER;
		}
		return TransferCopier.NUL_COPIER;
	}

	@Override
	public final TransferCopier createCopier(final Path source) {

		// In size mode the path is kept as is; otherwise it is converted to a File and sized
		// through the file overloads.
		return Engine.MODE_SIZE
				? new CopierPathComplete(source)
				: createCopier(source.toFile());
	}

	@Override
	public TransferCopier createCopierFromBase58(final CharSequence input) {

		return new WrapCopier(Base58.decode(input.toString()));
	}

	@Override
	public TransferCopier createCopierFromBase64(final CharSequence input) {

		return new WrapCopier(Base64.decode(input.toString(), true));
	}

	@Override
	public final TransferDescription createDescription(final String content, final int quality) {

		return new DescriptionWritable(content, quality);
	}

	@Override
	public int getBufferLarge() {
		// The getters return the values fixed at class load, so they stay the same for the whole
		// run.
		return ImplementBinary.BUFFER_LARGE;
	}

	@Override
	public int getBufferMax() {
		return ImplementBinary.BUFFER_MAX;
	}

	@Override
	public int getBufferMedium() {
		return ImplementBinary.BUFFER_MEDIUM;
	}

	@Override
	public int getBufferSmall() {
		return ImplementBinary.BUFFER_SMALL;
	}

	@Override
	public TransferBuffer singletonBuffer(final byte value) {
		return new SingletonBuffer(value);
	}

	@Override
	public TransferCopier singletonCopier(final byte value) {
		return new SingletonCopier(value);
	}

	@Override
	public final TransferBuffer wrapBuffer(final byte[] buffer, final int offset, final int limit) {

		// Unlike createBuffer, this makes no size check and no arraycopy; the array goes straight
		// to WrapBuffer.
		return new WrapBuffer(buffer, offset, limit);
	}

	@Override
	public final TransferCopier wrapCopier(final byte[] buffer, final int offset, final int limit) {

		// A null array or a zero limit yields the shared NUL_COPIER; wrapBuffer has no such
		// shortcut.
		return buffer == null || limit == 0
				? TransferCopier.NUL_COPIER
				: new WrapCopier(buffer, offset, limit);
	}
}
