package ru.elteza.ae3.base;

import ru.elteza.ae3.common.Value;

/** A primitive value: undefined, null, a boolean, a number or a string.
 * @param <T> the Java type of the value */
public interface BasePrimitive<T> extends BaseObject, Value<T> {
	@Override
	default boolean baseIsPrimitive() {
		return true;
	}

	@Override
	default BasePrimitive<?> baseToPrimitive(final ToPrimitiveHint hint) {
		return this;
	}

	@Override
	T baseValue();
}
