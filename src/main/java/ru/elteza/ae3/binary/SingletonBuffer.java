package ru.elteza.ae3.binary;

/** A buffer of one byte. */
final class SingletonBuffer extends WrapBuffer {
	SingletonBuffer(final byte oneByte) {
		super(new byte[] { oneByte });
	}
}
