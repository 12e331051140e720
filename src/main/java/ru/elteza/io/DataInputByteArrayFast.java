package ru.elteza.io;

import java.io.ByteArrayInputStream;

/** A stream that reads an array of bytes. */
public final class DataInputByteArrayFast extends ByteArrayInputStream {
	/** @param bytes read from the start to the end, not copied */
	public DataInputByteArrayFast(final byte[] bytes) {
		super(bytes);
	}
}
