/*
 * Converts values to and from a Java array class whose elements are reference types. Java-side
 * input is accepted as is, or unwrapped through Value base values. Native input is accepted by
 * direct instance or base value, or is copied element by element from a native array into a new
 * Java array of the component class. Inputs that fit none of these raise ClassCastException.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Array;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;

final class ValueReflectionArray<J> extends ValueReflectionImpl<J> {
	/**
	 * Control type for the element class, used to pick the runtime class of arrays built from
	 * native arrays.
	 */
	ControlType<?, ?> component;

	ValueReflectionArray(final Class<J> cls) {
		super(cls);
		this.component = ImplementReflect.basePrototypeForJavaClass(
				cls.getComponentType(),
				Boolean.FALSE.booleanValue());
	}

	@Override
	public BaseObject basePrototype() {

		return BaseArray.PROTOTYPE;
	}

	@Override
	public J convertAnyJavaToJava(final Object object) {

		if (object == null) {
			return null;
		}
		if (this.cls.isInstance(object)) {
			return (J) object;
		}
		if (object instanceof Value<?>) {
			final Value<?> value = ((Value<?>) object);
			final Object baseValue = value.baseValue();
			// A base value equal to the object itself ends unwrapping, avoiding endless recursion.
			if (baseValue != null && baseValue != object) {
				if (this.cls.isInstance(baseValue)) {
					return (J) baseValue;
				}
				if (baseValue instanceof Value<?>) {
					return this.convertAnyJavaToJava(baseValue);
				}
			}
			// A Value whose base is null maps to a null array rather than an exception.
			if (baseValue == null) {
				return null;
			}
		}
		throw new ClassCastException(this.getClass().getSimpleName() + ": cannot convert: '"
				+ object.getClass().getName()
				+ "' to '"
				+ this.cls.getName()
				+ "'");
	}

	@Override
	public J convertAnyNativeToJava(final BaseObject object) {

		assert object != null : "NULL java value!";
		if (this.cls.isInstance(object)) {
			return (J) object;
		}
		final Object value = object.baseValue();
		if (value == null) {
			return null;
		}
		if (value != object && this.cls.isInstance(value)) {
			return (J) value;
		}
		// A native array of three items becomes a new array of length three whose slots hold each
		// item's base value; unread slots are read as BaseObject.NULL.
		final BaseArray array = object.baseArray();
		if (array != null) {
			final int size = array.length();
			// The cast to Object[] holds only when the component class is a reference type.
			final Object[] contents = (Object[]) Array.newInstance(this.component.getJavaClass(), size);
			for (int i = 0; i < size; ++i) {
				contents[i] = array.baseGet(i, BaseObject.NULL).baseValue();
			}
			return (J) contents;
		}
		// A differing base value gets one more try through the Java-side path, which may still
		// throw.
		if (value != object) {
			return this.convertAnyJavaToJava(value);
		}
		throw new ClassCastException(this.getClass().getSimpleName() + ": cannot convert: '"
				+ object.getClass().getName()
				+ "' to '"
				+ this.cls.getName()
				+ "'");
	}
}
