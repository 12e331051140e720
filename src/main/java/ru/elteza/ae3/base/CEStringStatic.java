/*
 * String cache entry that holds its primitive strongly. checkRemoving always answers false and
 * clearRemoving true, so a removal pass never unlinks it.
 */
package ru.elteza.ae3.base;

class CEStringStatic extends CEString {
	private final BasePrimitiveString object;
	
	CEStringStatic(final String value, final BasePrimitiveString primitive) {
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
