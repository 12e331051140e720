/*
 * Base of the string cache entries. It keeps the string and a hash supplied by the caller, and
 * hashCode returns that hash unchanged. Subclasses supply the primitive and their answers to the
 * removal handshake.
 */
package ru.elteza.ae3.base;

abstract class CEString {
	final String	value;

	final int	hash;

	CEString(final String value, final int hash) {
		this.value = value;
		this.hash = hash;
	}

	abstract boolean clearRemoving();

	abstract boolean checkRemoving();

	abstract BasePrimitiveString getPrimitive();

	@Override
	public final int hashCode() {
		return this.hash;
	}

	@Override
	public final String toString() {
		return this.value;
	}
}
