package ru.elteza.ae3.binary;

import java.util.Arrays;

/** A buffer over its own copy of a range of an array: the array may be changed after. */
final class BufferCopy extends WrapBuffer {
	BufferCopy(final byte[] bytes, final int offset, final int length) {
		super(Arrays.copyOfRange(bytes, offset, offset + length));
	}
}
