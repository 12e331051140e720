/*
 * A String object that wraps a primitive string made once in the constructor. It keeps its own
 * properties like other editable objects and uses the shared String.prototype.
 */
package ru.elteza.ae3.base;

/** A String object: 'new String(value)'. */
public final class BaseNativeString extends BaseEditableAbstract implements BaseString {
	private final BasePrimitiveString value;

	/** @param value the string */
	public BaseNativeString(final String value) {
		this.value = Base.forString(value);
	}

	@Override
	public String baseClass() {
		return "String";
	}

	@Override
	public BaseObject basePrototype() {
		return BaseString.PROTOTYPE;
	}

	@Override
	public BasePrimitive<?> baseToPrimitive(final ToPrimitiveHint hint) {
		// Ignores the hint. Both number and string conversion start from the wrapped primitive,
		// without calling valueOf or toString.
		return this.value;
	}

	@Override
	public String baseValue() {
		return this.value.toString();
	}

	@Override
	public String toString() {
		return this.value.toString();
	}
}
