/*
 * The script undefined value as a primitive: it reads as false, as NaN and as the string
 * undefined, and it has no prototype.
 */
package ru.elteza.ae3.base;

/** The undefined value, {@link BaseObject#UNDEFINED}. */
final class PrimitiveUndefined implements BasePrimitive<Object> {
	@Override
	public String baseClass() {
		return "Undefined";
	}

	@Override
	public BaseObject basePrototype() {
		return null;
	}

	@Override
	public BasePrimitiveBoolean baseToBoolean() {
		return BaseObject.FALSE;
	}

	@Override
	public BasePrimitiveNumber baseToNumber() {
		// Unlike null, which converts to zero, undefined converts to NaN, so any arithmetic on it
		// gives NaN.
		return BasePrimitiveNumber.NAN;
	}

	@Override
	public BasePrimitiveString baseToString() {
		return Base.forString("undefined");
	}

	@Override
	public Object baseValue() {
		return null;
	}

	@Override
	public String toString() {
		return "undefined";
	}
}
