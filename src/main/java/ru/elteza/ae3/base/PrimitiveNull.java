/*
 * The script null value as a primitive: it reads as false, as the number zero and as the string
 * null, and it has no prototype.
 */
package ru.elteza.ae3.base;

/** The null value, {@link BaseObject#NULL}. */
final class PrimitiveNull implements BasePrimitive<Object> {
	@Override
	public String baseClass() {
		return "Null";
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
		return BasePrimitiveNumber.ZERO;
	}

	@Override
	public BasePrimitiveString baseToString() {
		return Base.forString("null");
	}

	@Override
	public Object baseValue() {
		// Java null is given here, as the undefined value also gives; the class names Null and
		// Undefined tell the two apart.
		return null;
	}

	@Override
	public String toString() {
		return "null";
	}
}
