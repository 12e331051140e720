package ru.elteza.ae3.reflect;

import java.util.function.Function;

import ru.elteza.ae3.base.BaseObject;

/** Converts script values to a Java number type, a primitive or a box: numbers, booleans and
 * strings that read as numbers; undefined and null give null, or 0 for a primitive.
 *
 * @param <J> the boxed type */
final class ValueReflectionNumber<J extends Number> extends ValueReflectionPrimitiveAbstract<J> {
	private final Class<J> cls;

	private final Function<Number, J> narrow;

	/** @param cls the Java type
	 * @param narrow gives a number of the type */
	ValueReflectionNumber(final Class<J> cls, final Function<Number, J> narrow) {
		this.cls = cls;
		this.narrow = narrow;
	}

	@Override
	public J convertAnyNativeToJava(final BaseObject object) {
		final Object value = object.baseValue();
		if (value == null) {
			return this.cls.isPrimitive()
				? this.narrow.apply(Integer.valueOf(0))
				: null;
		}
		if (value instanceof Number) {
			return this.narrow.apply((Number) value);
		}
		if (value instanceof Boolean || value instanceof CharSequence) {
			final Number number = object.baseToNumber();
			if (Double.isNaN(number.doubleValue()) && !"NaN".equals(value.toString().trim())) {
				throw new IllegalArgumentException("cannot convert from: '" + value + "' to " + this.cls.getName());
			}
			return this.narrow.apply(number);
		}
		throw new IllegalArgumentException("cannot convert from: " + value.getClass().getName() + " to " + this.cls.getName());
	}

	@Override
	public Class<J> getJavaClass() {
		return this.cls;
	}

	/** @return true for a number that the type holds exactly */
	@Override
	public boolean isAnyNativeToJavaPerfect(final BaseObject object) {
		final Object value = object.baseValue();
		return value instanceof Number && Double.compare(this.narrow.apply((Number) value).doubleValue(), ((Number) value).doubleValue()) == 0;
	}

	@Override
	public boolean isAnyNativeToJavaPossible(final BaseObject object) {
		final Object value = object.baseValue();
		return value == null || value instanceof Number || value instanceof Boolean || value instanceof CharSequence && !Double.isNaN(object.baseToNumber().doubleValue());
	}
}
