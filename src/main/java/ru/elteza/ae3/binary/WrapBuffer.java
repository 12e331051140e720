/*
 * Reads a range of an array that other code also holds. The range is from position to the
 * exclusive end. The taking methods move the position toward the end. toBinary and toSubBuffer
 * build views over the same array and leave the position where it is.
 */
package ru.elteza.ae3.binary;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** A buffer over a range of an array, not copied. */
class WrapBuffer implements TransferBuffer {
	private final byte[] bytes;

	private int position;

	private final int end;

	WrapBuffer(final byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	WrapBuffer(final byte[] bytes, final int offset, final int length) {
		this.bytes = bytes;
		this.position = offset;
		this.end = offset + length;
	}

	@Override
	public final void destroy() {
		this.position = this.end;
	}

	@Override
	public final boolean isDirectAbsolutely() {
		// The whole array is covered only when the range starts at 0 and ends at the array's
		// length. For example, a 10-byte array with offset 0 and length 10 qualifies, but offset 2
		// and length 8 does not.
		return this.position == 0 && this.end == this.bytes.length;
	}

	@Override
	public final long remaining() {
		return this.end - this.position;
	}

	@Override
	public final TransferCopier toBinary() {
		return new WrapCopier(this.bytes, this.position, this.end - this.position);
	}

	@Override
	public final byte[] toDirectArray() {
		final byte[] result = this.isDirectAbsolutely()
			? this.bytes
			: Arrays.copyOfRange(this.bytes, this.position, this.end);
		this.position = this.end;
		return result;
	}

	@Override
	public final InputStream toInputStream() {
		final InputStream result = new ByteArrayInputStream(this.bytes, this.position, this.end - this.position);
		this.position = this.end;
		return result;
	}

	@Override
	public final TransferBuffer toNioBuffer(final ByteBuffer target) {
		// For example, with 100 bytes remaining and room for 30, 30 bytes are put and the position
		// moves by 30. This buffer is returned with 70 bytes left, and null is returned once none
		// are left.
		final int length = Math.min(this.end - this.position, target.remaining());
		target.put(this.bytes, this.position, length);
		this.position += length;
		return this.position == this.end
			? null
			: this;
	}

	@Override
	public final TransferBuffer toSubBuffer(final long start, final long end) {
		// start and end count from the current position. With position 5, start 2 and end 6, the
		// new buffer covers offset 7 for 4 bytes.
		return new WrapBuffer(this.bytes, this.position + (int) start, (int) (end - start));
	}
}
