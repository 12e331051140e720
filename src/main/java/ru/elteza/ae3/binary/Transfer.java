package ru.elteza.ae3.binary;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Binary data: buffers, copiers and collectors (see {@link ImplementBinary}). */
public final class Transfer {
	private static final AbstractTransferImpl IMPL = new ImplementBinary();

	/** the size of a small buffer */
	public static final int BUFFER_SMALL = Transfer.IMPL.getBufferSmall();

	/** the size of a medium buffer */
	public static final int BUFFER_MEDIUM = Transfer.IMPL.getBufferMedium();

	/** the most bytes kept in memory, more go to a temporary file */
	public static final int BUFFER_MAX = Transfer.IMPL.getBufferMax();

	/** @param bytes the bytes, copied
	 * @return a buffer */
	public static TransferBuffer createBuffer(final byte[] bytes) {
		return Transfer.IMPL.createBuffer(bytes, 0, bytes.length);
	}

	/** @param bytes the bytes, copied
	 * @param offset where they start
	 * @param length how many
	 * @return a buffer */
	public static TransferBuffer createBuffer(final byte[] bytes, final int offset, final int length) {
		return Transfer.IMPL.createBuffer(bytes, offset, length);
	}

	/** @param file the file
	 * @return a buffer of the whole file, null when there is no such file */
	public static TransferBuffer createBuffer(final File file) {
		return Transfer.IMPL.createBuffer(file);
	}

	/** @param stream read to the end and closed
	 * @return a buffer of the bytes read
	 * @throws IOException */
	public static TransferBuffer createBuffer(final InputStream stream) throws IOException {
		return ImplementBinary.createBuffer(stream);
	}

	/** @param binary bytes, a buffer, a copier, a message, a stream, or a value of one of them
	 * @return a buffer
	 * @throws IOException
	 * @throws IllegalArgumentException when it is not binary */
	public static TransferBuffer createBufferFromBinary(final Object binary) throws IOException, IllegalArgumentException {
		return ImplementBinary.createBufferFromBinary(binary);
	}

	/** @param text the text
	 * @return a buffer of the text in UTF-8 */
	public static TransferBuffer createBufferUtf8(final CharSequence text) {
		final byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
		return Transfer.IMPL.wrapBuffer(bytes, 0, bytes.length);
	}

	/** @return a new empty collector */
	public static TransferCollector createCollector() {
		return Transfer.IMPL.createCollector();
	}

	/** @param bytes the bytes, copied
	 * @return a copier */
	public static TransferCopier createCopier(final byte[] bytes) {
		return Transfer.IMPL.createCopier(bytes, 0, bytes.length);
	}

	/** @param text the text
	 * @param charset the encoding
	 * @return a copier of the text encoded */
	public static TransferCopier createCopier(final CharSequence text, final Charset charset) {
		final byte[] bytes = text.toString().getBytes(charset);
		return Transfer.IMPL.wrapCopier(bytes, 0, bytes.length);
	}

	/** @param file the file
	 * @return a copier of the whole file */
	public static TransferCopier createCopier(final File file) {
		return Transfer.IMPL.createCopier(file);
	}

	/** @param stream read to the end and closed
	 * @return a copier of the bytes read
	 * @throws IOException */
	public static TransferCopier createCopier(final InputStream stream) throws IOException {
		return ImplementBinary.createCopier(stream);
	}

	/** @param base64 base64 text
	 * @return a copier of the bytes */
	public static TransferCopier createCopierFromBase64(final CharSequence base64) {
		return Transfer.IMPL.createCopierFromBase64(base64);
	}

	/** @param binary bytes, a copier, a buffer, a message, a stream, or a value of one of them
	 * @return a copier
	 * @throws IOException
	 * @throws IllegalArgumentException when it is not binary */
	public static TransferCopier createCopierFromBinary(final Object binary) throws IOException, IllegalArgumentException {
		return ImplementBinary.createCopierFromBinary(binary);
	}

	/** @param text the text
	 * @return a copier of the text in UTF-8 */
	public static TransferCopier createCopierUtf8(final CharSequence text) {
		return Transfer.createCopier(text, StandardCharsets.UTF_8);
	}

	/** Closes at the exit of the program.
	 *
	 * @param closeable what to close then, a selector say */
	public static void deferClose(final Closeable closeable) {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				closeable.close();
			} catch (final IOException e) {
				// exiting anyway
			}
		}, "Transfer.deferClose"));
	}

	/** @param oneByte the byte
	 * @return a buffer of the byte */
	public static TransferBuffer singletonBuffer(final byte oneByte) {
		return Transfer.IMPL.singletonBuffer(oneByte);
	}

	/** @param in read to the end
	 * @param out written to
	 * @param close true to close both after
	 * @return the number of bytes copied
	 * @throws IOException */
	public static int toStream(final InputStream in, final OutputStream out, final boolean close) throws IOException {
		return ImplementBinary.toStream(in, out, close);
	}

	/** @param buffer taken to the end
	 * @param out written to
	 * @param close true to close the stream after
	 * @return the number of bytes copied
	 * @throws IOException */
	public static int toStream(final TransferBuffer buffer, final OutputStream out, final boolean close) throws IOException {
		return ImplementBinary.toStream(buffer, out, close);
	}

	/** @param bytes the bytes, not copied
	 * @return a buffer over the bytes */
	public static TransferBuffer wrapBuffer(final byte[] bytes) {
		return Transfer.IMPL.wrapBuffer(bytes, 0, bytes.length);
	}

	/** @param bytes the bytes, not copied
	 * @param offset where they start
	 * @param length how many
	 * @return a buffer over the bytes */
	public static TransferBuffer wrapBuffer(final byte[] bytes, final int offset, final int length) {
		return Transfer.IMPL.wrapBuffer(bytes, offset, length);
	}

	/** @param bytes the bytes, not copied; null for none
	 * @return a copier over the bytes */
	public static TransferCopier wrapCopier(final byte[] bytes) {
		return Transfer.IMPL.wrapCopier(bytes, 0, bytes == null
			? 0
			: bytes.length);
	}

	private Transfer() {
		// static
	}
}
