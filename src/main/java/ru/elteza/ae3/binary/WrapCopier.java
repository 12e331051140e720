package ru.elteza.ae3.binary;

import java.util.Arrays;

/** A copier over a range of an array, not copied. */
class WrapCopier implements TransferCopier {
	private final byte[] bytes;

	private final int offset;

	private final int length;

	WrapCopier(final byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	WrapCopier(final byte[] bytes, final int offset, final int length) {
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public final long length() {
		return this.length;
	}

	@Override
	public final TransferBuffer nextCopy() {
		return new WrapBuffer(this.bytes, this.offset, this.length);
	}

	/** @return a copy of the bytes: the array held is not given out */
	@Override
	public final byte[] nextDirectArray() {
		return Arrays.copyOfRange(this.bytes, this.offset, this.offset + this.length);
	}
}
