package ru.elteza.io;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Text as UTF-8 bytes ended by a zero byte. */
public final class ZeroEndUTF8 {
	/** @param buffer read from its position up to and with the zero byte, or to its limit when there
	 *            is none
	 * @return the text */
	public static String decode(final ByteBuffer buffer) {
		int end = buffer.position();
		while (end < buffer.limit() && buffer.get(end) != 0) {
			++end;
		}
		final byte[] bytes = new byte[end - buffer.position()];
		buffer.get(bytes);
		if (buffer.hasRemaining()) {
			// the zero byte
			buffer.get();
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** @param text the text
	 * @param offset where to write in the buffer
	 * @param maxLimit the index in the buffer the bytes must stay before
	 * @param buffer written to
	 * @return the number of bytes written, the zero byte too
	 * @throws IllegalStateException when the bytes do not fit */
	public static int encode(final String text, final int offset, final int maxLimit, final byte[] buffer) {
		final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (offset + bytes.length + 1 > maxLimit) {
			throw new IllegalStateException("Buffer overflow");
		}
		System.arraycopy(bytes, 0, buffer, offset, bytes.length);
		buffer[offset + bytes.length] = 0;
		return bytes.length + 1;
	}

	private ZeroEndUTF8() {
		// static
	}
}
