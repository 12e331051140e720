package ru.elteza.ae3.binary;

/** A copier of one byte. */
final class SingletonCopier extends WrapCopier {
	SingletonCopier(final byte oneByte) {
		super(new byte[] { oneByte });
	}
}
