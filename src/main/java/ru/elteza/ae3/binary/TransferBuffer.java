package ru.elteza.ae3.binary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Bytes read once, from the start to the end: each read takes the bytes it gives out of the
 * remaining ones. */
public interface TransferBuffer {
	/** The empty buffer */
	TransferBuffer NUL_BUFFER = new WrapBuffer(new byte[0]);

	/** Drops the remaining bytes. */
	void destroy();

	/** @return true when bytes remain */
	default boolean hasRemaining() {
		return this.remaining() > 0L;
	}

	/** @return true when {@link #toDirectArray()} gives the array the buffer holds, without a copy */
	default boolean isDirectAbsolutely() {
		return false;
	}

	/** @return true when the buffer is made of parts, taken one by one with
	 *         {@link #nextSequenceBuffer()} */
	default boolean isSequence() {
		return false;
	}

	/** @return the next part, taken out of this buffer; a buffer that is not a sequence is its own
	 *         one part */
	default TransferBuffer nextSequenceBuffer() {
		return this;
	}

	/** @return the number of bytes remaining */
	long remaining();

	/** @return a copier of the bytes remaining; they stay in this buffer */
	TransferCopier toBinary();

	/** @return the bytes remaining, taken; the array is not to be changed */
	byte[] toDirectArray();

	/** @return a stream of the bytes remaining, taken */
	InputStream toInputStream();

	/** @param target where to put as many of the bytes remaining as fit, taken
	 * @return the buffer with the bytes left, or null when none are left
	 * @throws IOException */
	TransferBuffer toNioBuffer(ByteBuffer target) throws IOException;

	/** @param start the index of the first byte, counted from the first byte remaining
	 * @param end the index after the last byte
	 * @return a buffer of these bytes; they stay in this buffer */
	TransferBuffer toSubBuffer(long start, long end);
}
