/*
 * Represents a script boolean as an immutable Java boolean and answers the base object protocol
 * from it: class name, prototype, and conversions to boolean, number and string.
 */
package ru.elteza.ae3.base;

/** A primitive boolean: {@link BaseObject#TRUE} or {@link BaseObject#FALSE}. */
public final class BasePrimitiveBoolean implements BasePrimitive<Boolean> {
	/** Boolean.prototype */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	private final boolean value;

	BasePrimitiveBoolean(final boolean value) {
		this.value = value;
	}

	@Override
	public String baseClass() {
		return "Boolean";
	}

	@Override
	public boolean baseIsPrimitiveBoolean() {
		return true;
	}

	@Override
	public BaseObject basePrototype() {
		return BasePrimitiveBoolean.PROTOTYPE;
	}

	@Override
	public BasePrimitiveBoolean baseToBoolean() {
		return this;
	}

	@Override
	public boolean baseToJavaBoolean() {
		return this.value;
	}

	@Override
	public BasePrimitiveNumber baseToNumber() {
		// True converts to the number 1 and false to the shared ZERO constant.
		return this.value
			? Base.forInteger(1)
			: BasePrimitiveNumber.ZERO;
	}

	@Override
	public BasePrimitiveString baseToString() {
		// String conversion goes through toString, so it always yields "true" or "false".
		return Base.forString(this.toString());
	}

	@Override
	public Boolean baseValue() {
		return Boolean.valueOf(this.value);
	}

	/** @return the Java value */
	public boolean booleanValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return this.value
			? "true"
			: "false";
	}
}
