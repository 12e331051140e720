/*
 * Chained form of the strongly held string entry, with the hash taken from the string itself.
 * checkRemoving is always false, so removals skip it, and clearRemoving is always true, so lookups
 * return it as it is.
 */
package ru.elteza.ae3.base;

class CEStringStaticLinked extends CEStringLinked {
	private final BasePrimitiveString object;

	CEStringStaticLinked(final String value, final BasePrimitiveString primitive) {
		super( value, value.hashCode() );
		this.object = primitive;
	}

	@Override
	final BasePrimitiveString getPrimitive() {
		return this.object;
	}
	
	@Override
	boolean checkRemoving() {
		return false;
	}

	@Override
	boolean clearRemoving() {
		return true;
	}
}
