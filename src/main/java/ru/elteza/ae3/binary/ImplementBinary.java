/*
 * Creates the byte containers of the transfer layer: buffers, which are read once, and copiers,
 * whose nextCopy yields a fresh buffer each time. The representation is chosen by size: byte
 * ranges above BUFFER_MAX go to a temporary file, and file ranges are either read into memory or
 * kept as file-backed part objects. Static helpers drain input streams through a collector and
 * turn arrays, buffers, copiers, messages, streams and Value wrappers into a buffer or copier,
 * unwrapping base values. The size tiers come from system properties read once at class
 * initialization, and Engine.MODE_SIZE favours file-backed objects over in-memory reads.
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

/** The Class ImplementBinary.
 *
 * @see TransferBuffer
 * @see TransferCopier
 * @see TransferCollector */
public final class ImplementBinary extends AbstractTransferImpl {

    /**
     * Passed to CopierFromFileSmart for file ranges no longer than BUFFER_MEDIUM; LARGE_DISK_READ
     * below is passed for ranges up to BUFFER_MEDIUM_LARGE.
     */
    private static final byte SMALL_DISK_READ = 3;

    private static final byte LARGE_DISK_READ = 7;

    /** Mode dependent, system property "ae2.tune.buffer_small"
     *  defaults to 256, 1024 or 2048 depending on mode, is limited to [128..4096] interval */
    public static final int BUFFER_SMALL = Validate.Fit.value(//
            Convert.Any.toInt(System.getProperty("ae2.tune.buffer_small"),//
                    Engine.MODE_SIZE ? 256 : Engine.MODE_SPEED ? 2048 : 1024//
            )//
            , 128//
            , 4096//
            , 512);

    /** Mode dependent, system property "ae2.tune.buffer_medium"
     *  defaults to 1024, 8192 or 16384 depending on mode, is limited to [1024..65536] interval */
    public static final int BUFFER_MEDIUM = Validate.Fit.value(//
            Convert.Any.toInt(System.getProperty("ae2.tune.buffer_medium"),//
                    Engine.MODE_SIZE ? 1024 : Engine.MODE_SPEED ? 16 * 1024 : 8 * 1024//
            )//
            , 1024//
            , 64 * 1024//
            , 8192);

    /** Mode dependent, system property "ae2.tune.buffer_large"
     *  defaults to 4096, 32768 or 65536 depending on mode, is limited to [4096..131072] interval */
    public static final int BUFFER_LARGE = Validate.Fit.value(//
            Convert.Any.toInt(System.getProperty("ae2.tune.buffer_large"),//
                    Engine.MODE_SIZE ? 4096 : Engine.MODE_SPEED ? 65536 : 32 * 1024//
            )//
            , 4096//
            , 128 * 1024//
            , 65536);

    /** Mode dependent, system property "ae2.tune.buffer_max"
     *  defaults to 32768, 65536 or 131072 depending on mode, is limited to [32768..1048576] interval */
    public static final int BUFFER_MAX = Validate.Fit.value(//
            Convert.Any.toInt(System.getProperty("ae2.tune.buffer_max"),//
                    Engine.MODE_SIZE ? 32 * 1024 : Engine.MODE_SPEED ? 128 * 1024 : 64 * 1024//
            )//
            , 32768//
            , 1048576//
            , 131072);

    /**
     * Twice BUFFER_MEDIUM, for example 8192 gives 16384; it must stay below BUFFER_MEDIUM's
     * declaration, because static fields initialize in textual order and an earlier read would see
     * 0.
     */
    private static final int BUFFER_MEDIUM_LARGE = ImplementBinary.BUFFER_MEDIUM << 1;

    /** @param stream
     * @return buffer
     * @throws IOException */
    public static final TransferBuffer createBuffer(final InputStream stream) throws IOException {
        // The assert only fires with assertions enabled; the stream is always closed in the outer
        // finally, so the caller hands over ownership even if reading fails.
        assert stream != null;
        try {
            final TransferCollector collector = Transfer.createCollector();
            // The target is closed by try-with-resources before collector.toBuffer runs; a read
            // returning 0 absorbs nothing and the loop continues until -1.
            try (final TransferTarget target = collector.getTarget()) {
                final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    target.absorbArray(buffer, 0, read);
                }
            }
            return collector.toBuffer();
        } finally {
            stream.close();
        }
    }

    /** @param binary
     * @return buffer
     * @throws IOException
     * @throws IllegalArgumentException if the provided object doesn't represent a binary and doesn't have a binary base value */
    public static final TransferBuffer createBufferFromBinary(final Object binary) throws IOException, IllegalArgumentException {
        // Checks run in order and the first match wins: a byte array goes through
        // Transfer.createBuffer, a buffer is returned as the same object, and a copier yields a
        // new copy.
        if (binary instanceof final byte[] byteArray) {
            return Transfer.createBuffer(byteArray);
        }
        if (binary instanceof final TransferBuffer transferBuffer) {
            return transferBuffer;
        }
        if (binary instanceof final TransferCopier transferCopier) {
            return transferCopier.nextCopy();
        }
        // An empty message gives the shared NUL_BUFFER; any other message goes through
        // toBinary().getBinary() and returns a fresh copy.
        if (binary instanceof final BaseMessage message) {
            if (message.isEmpty()) {
                return TransferBuffer.NUL_BUFFER;
            }
            if (message.isBinary()) {
                return message.toBinary().getBinary().nextCopy();
            }
            return message.toBinary().getBinary().nextCopy();
        }
        if (binary instanceof final InputStream binaryStream) {
            return Transfer.createBuffer(binaryStream);
        }
        // A Value is unwrapped and the method recurses on its base; the base != binary test stops
        // a value that returns itself from looping forever, and a null or self base falls through
        // to the exception. A null argument matches no instanceof test and also ends there.
        if (binary instanceof final Value<?> valueObject) {
            final Object base = valueObject.baseValue();
            if (base != null && base != binary) {
                return Transfer.createBufferFromBinary(base);
            }
        }
        throw new IllegalArgumentException("Not a binary: " + binary);
    }

    /** @param stream
     * @return copier
     * @throws IOException */
    public static final TransferCopier createCopier(final InputStream stream) throws IOException {
        // Same draining loop as createBuffer(InputStream), but the collector is turned into a
        // copier via toCloneFactory; the stream is closed in finally either way.
        assert stream != null : "NULL stream";
        try {
            final TransferCollector collector = Transfer.createCollector();
            try (final TransferTarget target = collector.getTarget()) {
                final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    target.absorbArray(buffer, 0, read);
                }
            }
            return collector.toCloneFactory();
        } finally {
            stream.close();
        }
    }

    /** @param binary
     * @return copier
     * @throws IOException
     * @throws IllegalArgumentException if the provided object doesn't represent a binary and doesn't have a binary base value */
    public static final TransferCopier createCopierFromBinary(final Object binary) throws IOException, IllegalArgumentException {
        // Mirror of createBufferFromBinary with copiers: a copier is returned as is, a buffer is
        // converted with toBinary, and an empty message gives NUL_COPIER.
        if (binary instanceof final byte[] bytesArray) {
            return Transfer.createCopier(bytesArray);
        }
        if (binary instanceof final TransferCopier transferCopier) {
            return transferCopier;
        }
        if (binary instanceof final TransferBuffer transferBuffer) {
            return transferBuffer.toBinary();
        }
        if (binary instanceof final BaseMessage message) {
            if (message.isEmpty()) {
                return TransferCopier.NUL_COPIER;
            }
            if (message.isBinary()) {
                return message.toBinary().getBinary();
            }
            return message.toBinary().getBinary();
        }
        if (binary instanceof final InputStream binaryStream) {
            return Transfer.createCopier(binaryStream);
        }
        if (binary instanceof final Value<?> valueObject) {
            final Object base = valueObject.baseValue();
            if (base != null && base != binary) {
                return Transfer.createCopierFromBinary(base);
            }
        }
        throw new IllegalArgumentException("Not a binary: " + binary);
    }

    /**
     * Does nothing itself; calling it forces this class to load and so runs the static buffer-size
     * initialization.
     */
    public static void implementStart() {

        // nothing
    }

    /** @param in
     * @param out
     * @param close
     * @return length
     * @throws IOException */
    public static final int toStream(final InputStream in, final OutputStream out, final boolean close) throws IOException {
        // Copies until read returns 0 or -1 and returns the byte count; with close set, input is
        // closed before output and close failures are swallowed so they don't replace the copy's
        // result or exception.
        try {
            final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
            int result = 0;
            for (int read; (read = in.read(buffer)) > 0;) {
                result += read;
                out.write(buffer, 0, read);
            }
            return result;
        } finally {
            if (close) {
                try {
                    in.close();
                } catch (final Throwable t) {
                    // ignore
                }
                try {
                    out.close();
                } catch (final Throwable t) {
                    // ignore
                }
            }
        }
    }

    /** @param buf
     * @param out
     * @param close
     * @return length
     * @throws IOException */
    public static final int toStream(final TransferBuffer buf, final OutputStream out, final boolean close) throws IOException {
        // Returns the number of bytes written; with close set, the output is closed in the outer
        // finally even on the early return for an empty buffer.
        try {
            final long remaining;
            if ((remaining = buf.remaining()) == 0L) {
                return 0;
            }
            // Small or direct buffers are written in one call, for example 100 remaining bytes
            // with BUFFER_SMALL 1024 become one array write.
            if (remaining < Transfer.BUFFER_SMALL || buf.isDirectAbsolutely()) {
                final byte[] bytes = buf.toDirectArray();
                out.write(bytes);
                return bytes.length;
            }
            // Each part of a sequence is written by recursion with close false, so the parts never
            // close the output; it is closed once by the outer finally, and empty parts are
            // skipped.
            if (buf.isSequence()) {
                int result = 0;
                while (buf.hasRemaining()) {
                    final TransferBuffer next = buf.nextSequenceBuffer();
                    if (next.hasRemaining()) {
                        result += Transfer.toStream(next, out, false);
                    }
                }
                return result;
            }
            // The scratch array is no larger than the data, for example 3000 remaining bytes with
            // BUFFER_MEDIUM 8192 allocate 3000 bytes.
            final byte[] buffer = new byte[(int) Math.min(remaining, Transfer.BUFFER_MEDIUM)];
            final InputStream in = buf.toInputStream();
            try {
                int result = 0;;
                for (int read; (read = in.read(buffer)) > 0;) {
                    result += read;
                    out.write(buffer, 0, read);
                }
                return result;
            } finally {
                if (close) {
                    try {
                        in.close();
                    } catch (final Throwable t) {
                        // ignore
                    }
                }
            }
        } finally {
            if (close) {
                try {
                    out.close();
                } catch (final Throwable t) {
                    // Unlike the input-stream variant, a failure closing the output is reported
                    // instead of silently ignored.
                    Report.exception("AE3TRANSFER", "Close fail", t);
                }
            }
        }
    }

    @Override
    public final TransferBuffer createBuffer(final byte[] bytes, final int offset, final int length) {
        // Ranges longer than BUFFER_MAX are written to a temporary file, for example 200000 bytes
        // with BUFFER_MAX 131072; an IOException is rethrown as an unchecked RuntimeException.
        if (length > Transfer.BUFFER_MAX) {
            try {
                final File temp = Behavior.tempFile();
                try (final RandomAccessFile file = new RandomAccessFile(temp, "rw")) {
                    file.write(bytes, offset, length);
                }
                return new BufferFileComplete(temp);
            } catch (final IOException e) {
                throw new RuntimeException("Error making temporary file", e);
            }
        }
        return new BufferCopy(bytes, offset, length);
    }

    @Override
    public final TransferBuffer createBuffer(final File file) {
        // complete read
        if (file != null && file.exists()) {
            return //
            Engine.MODE_SIZE
                    ? new BufferFileComplete(file)
                    : this.createBuffer(file, 0L, file.length())
            //
            ;
        }
        return null;
    }

    @Override
    public final TransferBuffer createBuffer(final File file, final long skip, final long limit) {
        // limit is an end offset, not a length: skip 100 and limit 612 give 512 bytes; a missing
        // file or a non-positive size yields NUL_BUFFER.
        if (!file.exists()) {
            return TransferBuffer.NUL_BUFFER;
        }
        final long size = limit - skip;
        if (size <= 0L) {
            return TransferBuffer.NUL_BUFFER;
        }
        // Ranges up to BUFFER_SMALL in MODE_SIZE, or BUFFER_MEDIUM otherwise, are read eagerly;
        // readFully throws if the file ends before limit, and that is rethrown as a
        // RuntimeException.
        if (size <= (Engine.MODE_SIZE ? Transfer.BUFFER_SMALL : Transfer.BUFFER_MEDIUM)) {
            final byte[] buffer = new byte[(int) size];
            try (final RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                if (skip > 0L) {
                    raf.seek(skip);
                }
                raf.readFully(buffer);
            } catch (final IOException e) {
                throw new RuntimeException("Error reading file contents", e);
            }
            return new WrapBuffer(buffer);
        }
        return new BufferFilePart(file, skip, limit);
    }

    @Override
    public TransferBuffer createBufferFromBase58(final CharSequence base58) {
        // The whole text is decoded eagerly and the resulting array is wrapped.
        return new WrapBuffer(Base58.decode(base58.toString()));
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
    public final TransferCopier createCopier(final byte[] bytes, final int offset, final int length) {
        // Same temporary-file rule as createBuffer for long ranges; shorter ranges are copied into
        // a new array, so later changes to the caller's array don't reach the copier.
        if (length > Transfer.BUFFER_MAX) {
            try {
                final File temp = Behavior.tempFile();
                try (final RandomAccessFile file = new RandomAccessFile(temp, "rw")) {
                    file.write(bytes, offset, length);
                }
                return new CopierFileComplete(temp);
            } catch (final IOException e) {
                throw new RuntimeException("Error making temporary file", e);
            }
        }
        final byte[] wrap = new byte[length];
        System.arraycopy(bytes, offset, wrap, 0, length);
        return new WrapCopier(wrap, 0, length);
    }

    @Override
    public final TransferCopier createCopier(final File file) {
        // No existence check here; outside MODE_SIZE a missing file has length 0 and the range
        // overload returns NUL_COPIER.
        return Engine.MODE_SIZE //
                ? new CopierFileComplete(file)
                : this.createCopier(file, 0L, file.length())
        //
        ;
    }

    @Override
    public final TransferCopier createCopier(final File file, final long skip, final long limit) {
        // Four tiers, for example with BUFFER_SMALL 1024 and BUFFER_MEDIUM 8192: 500 bytes are
        // read into a WrapCopier, 5000 use CopierFromFileSmart with SMALL_DISK_READ, 12000 use it
        // with LARGE_DISK_READ, and 20000 become a CopierFilePart. Unlike the buffer variant, the
        // in-memory limit is BUFFER_SMALL in every mode.
        if (!file.exists()) {
            return TransferCopier.NUL_COPIER;
        }
        final long size = limit - skip;
        if (size <= 0L) {
            return TransferCopier.NUL_COPIER;
        }
        if (size <= Transfer.BUFFER_SMALL) {
            final byte[] buffer = new byte[(int) size];
            try (final RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                if (skip > 0L) {
                    raf.seek(skip);
                }
                raf.readFully(buffer);
            } catch (final IOException e) {
                throw new RuntimeException("Error reading file contents", e);
            }
            return new WrapCopier(buffer);
        }
        if (size <= Transfer.BUFFER_MEDIUM) {
            return new CopierFromFileSmart(file, skip, limit, ImplementBinary.SMALL_DISK_READ);
        }
        if (size <= ImplementBinary.BUFFER_MEDIUM_LARGE) {
            return new CopierFromFileSmart(file, skip, limit, ImplementBinary.LARGE_DISK_READ);
        }
        return new CopierFilePart(file, skip, limit);
    }

    @Override
    public final TransferCopier createCopier(final Path path) {
        // Outside MODE_SIZE the path is converted with toFile, which throws
        // UnsupportedOperationException for paths not on the default file system.
        if (Engine.MODE_SIZE) {
            return new CopierPathComplete(path);
        }
        return this.createCopier(path.toFile());
    }

    @Override
    public TransferCopier createCopierFromBase58(final CharSequence base58) {
        return new WrapCopier(Base58.decode(base58.toString()));
    }

    @Override
    public TransferCopier createCopierFromBase64(final CharSequence base64) {
        return new WrapCopier(Base64.decode(base64.toString(), true));
    }

    @Override
    public final TransferDescription createDescription(final String name, final int priority) {
        return new DescriptionWritable(name, priority);
    }

    /**
     * These four getters return the tier values fixed at class initialization and never re-read
     * the system properties.
     */
    @Override
    public int getBufferLarge() {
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
    public TransferBuffer singletonBuffer(final byte oneByte) {
        return new SingletonBuffer(oneByte);
    }

    @Override
    public TransferCopier singletonCopier(final byte oneByte) {
        return new SingletonCopier(oneByte);
    }

    @Override
    public final TransferBuffer wrapBuffer(final byte[] bytes, final int offset, final int length) {
        // No check for null or zero length here, unlike wrapCopier.
        return //
                new WrapBuffer(bytes, offset, length)
                //
        ;
    }

    @Override
    public final TransferCopier wrapCopier(final byte[] bytes, final int offset, final int length) {
        // A null array or zero length returns the shared NUL_COPIER instead of a new wrapper.
        return bytes == null || length == 0
                ? TransferCopier.NUL_COPIER
                : new WrapCopier(bytes, offset, length)
        //
        ;
    }
}
