/*
 * Wraps a java.lang.Number as a read-only base-language number that is itself also a Number. It
 * has no own properties, so every property read climbs the prototype chain that ImplementReflect
 * builds for the wrapped value's class. Integer and long conversions use the wrapped value's
 * intValue and longValue. Truthiness and string forms go through doubleValue, so a large long is
 * printed only as precisely as a double can hold it. The Number methods forward to the wrapped
 * value.
 */
package ru.elteza.ae3.base.reflected;

import java.util.Iterator;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseNumber;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseObjectNotWritable;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveBoolean;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.base.ToPrimitiveHint;
import ru.elteza.ae3.common.Describable;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.reflect.ImplementReflect;
import ru.elteza.ae3.reflect.Reflected;
import ru.elteza.ae3.reflect.ReflectionDisable;
import ru.elteza.ae3.reflect.ReflectionHidden;

@ReflectionDisable
public final class BaseReflectedNumber<T extends Number> extends Number implements BaseNumber<T>,
		BaseObjectNotWritable,
		Value<T>,
		Describable {
	private static final long serialVersionUID = -119702359493512647L;
	
	/**
	 * Expected to be non-null; the constructor asserts this, but only when assertions are enabled.
	 */
	final protected T value;

	/**
	 * Assigned once, in the constructor, from ImplementReflect for the wrapped value's class; it
	 * is the starting point for every property read.
	 */
	protected BaseObject prototype;
	
	public BaseReflectedNumber(final T value) {
		assert value != null : "Value is NULL - wrong class, use BaseObject.NULL";
		assert !(value instanceof BaseObject) : "Reflection on BaseObject!";
		this.prototype = ImplementReflect.basePrototypeForJavaClass(value.getClass(), false);
		this.value = value;
	}
	
	@Override
	public String baseClass() {
		return "Number";
	}

	@Override
	public final BaseFunction baseConstruct() {
		// Looks up the Java constructor key on the prototype, falling back to
		// CONSTRUCTOR_UNDEFINED, and casts the result to BaseFunction.
		return (BaseFunction) this.prototype.baseGet(Reflected.KEY_CONSTRUCTOR_JAVA, Reflected.CONSTRUCTOR_UNDEFINED);
	}
	
	@Override
	public final BaseObject baseGet(final BasePrimitiveString key, final BaseObject defaultValue) {
		BaseProperty property;
		BaseObject prototype = this.prototype;
		// Starts at the prototype because the number has no own properties. Each level is checked
		// for its own property until the chain ends.
		while (prototype != null) {
			property = prototype.baseGetOwnProperty(key);
			if (property != null) {
				return property.propertyGet(this, key);
			}
			prototype = prototype.basePrototype();
		}
		return defaultValue;
	}

	@Override
	public final BaseObject baseGet(final String key, final BaseObject defaultValue) {

		BaseProperty property;
		BaseObject prototype = this.prototype;
		while (prototype != null) {
			property = prototype.baseGetOwnProperty(key);
			if (property != null) {
				return property.propertyGet(this, key);
			}
			prototype = prototype.basePrototype();
		}
		return defaultValue;
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final BasePrimitiveString key) {
		// A wrapped number never has own properties, so both overloads return null.
		return null;
	}
	
	@Override
	public BaseProperty baseGetOwnProperty(final String key) {
		return null;
	}
	
	@Override
	public boolean baseHasKeysOwn() {
		return false;
	}
	
	@Override
	public Iterator<String> baseKeysOwn() {
		return BaseObject.ITERATOR_EMPTY;
	}

	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		return this.baseKeysOwn();
	}
	
	@Override
	public Iterator<? extends BasePrimitive<?>> baseKeysOwnPrimitive() {
		return BaseObject.ITERATOR_EMPTY_PRIMITIVE;
	}
	
	@Override
	public BaseObject basePrototype() {
		return this.prototype;
	}
	
	@Override
	public BasePrimitiveBoolean baseToBoolean() {
		// Goes through double: 0, -0.0 and NaN give FALSE.
		return this.baseValue().doubleValue() == 0.0 || Double.isNaN(this.baseValue().doubleValue())
			? BaseObject.FALSE
			: BaseObject.TRUE;
	}

	@Override
	public BasePrimitiveNumber baseToInt32() {
		// Narrows by Number.intValue, so a Long of 4294967301 (2^32 + 5) becomes 5.
		return Base.forInteger(this.value.intValue());
	}

	@Override
	public BasePrimitiveNumber baseToInteger() {
		// longValue drops any fraction, so a Double of 3.7 becomes 3.
		return Base.forLong(this.value.longValue());
	}

	@Override
	public BasePrimitiveNumber baseToNumber() {
		return Base.forDouble(this.value.doubleValue());
	}
	
	@Override
	public BasePrimitiveNumber baseToPrimitive(final ToPrimitiveHint hint) {
		return Base.forDouble(this.value.doubleValue());
	}
	
	@Override
	public BasePrimitiveString baseToString() {
		// The text is built from the double value, even when the wrapped value is an integer type.
		return Base.forString(this.value.doubleValue());
	}

	@Override
	public int baseToJavaInteger() {
		return this.value.intValue();
	}

	@Override
	@ReflectionHidden
	public long baseToJavaLong() {
		return this.value.longValue();
	}

	@Override
	@ReflectionHidden
	public boolean baseToJavaBoolean() {
		// Uses the same rule as baseToBoolean but returns a Java boolean: 0, -0.0 and NaN give
		// false.
		if (this.doubleValue() != 0.0 && !Double.isNaN(this.doubleValue())) {
			return true;
		}
		return false;
	}
	
	@Override
	public String baseToJavaString() {
		return Base.toString(this.value.doubleValue());
	}

	@Override
	public T baseValue() {
		return this.value;
	}
	
	@Override
	public byte byteValue() {
		return this.value.byteValue();
	}
	
	@Override
	public double doubleValue() {
		return this.value.doubleValue();
	}
	
	@Override
	public boolean equals(final Object other) {
		{
			// Only BaseObject operands can be equal, and the NaN constant is never equal. The
			// branches for this being a primitive number or string assert false, because those
			// types are expected to supply their own equals.
			if (other == this) {
				return true;
			}
			if (!(other instanceof BaseObject)) {
				return false;
			}
			if (other == BasePrimitiveNumber.NAN) {
				return false;
			}
			final BaseObject basePthis = (BaseObject) other;
			if (this.baseIsPrimitiveNumber()) {
				assert false : "PrimitiveNumber object should have it's own equals method implementation!";
				if (basePthis.baseIsPrimitiveNumber()) {
					return this.baseValue().equals(basePthis.baseValue());
				}
				if (basePthis.baseIsPrimitiveString()) {
					return this.baseValue().equals(basePthis.baseToNumber().baseValue());
				}
				if (!basePthis.baseIsPrimitive()) {
					return this.equals(basePthis.baseToPrimitive(ToPrimitiveHint.NUMBER));
				}
			}
			if (this.baseIsPrimitiveString()) {
				assert false : "PrimitiveString object should have it's own equals method implementation!";
				if (basePthis.baseIsPrimitiveString()) {
					return this.baseValue().equals(basePthis.baseValue());
				}
				if (basePthis.baseIsPrimitiveNumber()) {
					return this.baseToNumber().baseValue().equals(basePthis.baseValue());
				}
				if (!basePthis.baseIsPrimitive()) {
					return this.equals(basePthis.baseToPrimitive(ToPrimitiveHint.STRING));
				}
			}
			// UNDEFINED and NULL never equal a number.
			if (other == BaseObject.UNDEFINED || other == BaseObject.NULL) {
				return false;
			}
			assert !this.baseIsPrimitiveBoolean() : "PrimitiveBoolean object must have it's own equals method implementation!";
			if (basePthis.baseIsPrimitiveBoolean()) {
				// A boolean operand is converted to a number, and the comparison runs again on
				// that number.
				return this.equals(basePthis.baseToNumber());
			}
			// When this is not a primitive, it is converted with the hint that matches the other
			// operand's type, and the resulting primitive decides equality.
			if (!this.baseIsPrimitive()) {
				if (basePthis.baseIsPrimitiveString()) {
					return this.baseToPrimitive(ToPrimitiveHint.STRING).equals(basePthis);
				}
				if (basePthis.baseIsPrimitiveNumber()) {
					return this.baseToPrimitive(ToPrimitiveHint.NUMBER).equals(basePthis);
				}
			}
			return false;
		}
	}
	
	@Override
	public float floatValue() {
		return this.value.floatValue();
	}
	
	@Override
	public int hashCode() {
		return this.value.hashCode();
	}
	
	@Override
	public int intValue() {
		return this.value.intValue();
	}
	
	@Override
	public long longValue() {
		return this.value.longValue();
	}
	
	@Override
	public short shortValue() {
		return this.value.shortValue();
	}
	
	@Override
	public String toString() {
		return Base.toString(this.value.doubleValue());
	}
	
	@Override
	public Object baseDescribe() {
		// For example, an Integer gives "[object BaseReflectedNumber(java.lang.Integer) == "
		// followed by its text from Base.toString, then "]".
		return "[object " + this.getClass().getSimpleName() + "(" + this.value.getClass().getName() + ") == " + Base.toString(this.value.doubleValue()) + "]";
	}
}
