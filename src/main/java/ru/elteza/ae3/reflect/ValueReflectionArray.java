/*
 * Converts values to an arbitrary Java array class J, handing each element to a component
 * reflection. Values already of class J, or wrapping one, pass through unchanged, and array-like
 * natives are copied into a new array of the component's Java class. Anything else falls back to
 * unwrapping and otherwise throws ClassCastException.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Array;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;

final class ValueReflectionArray<J> extends ValueReflectionImpl<J> {

	ControlType<?, ?> component;

	ValueReflectionArray(final Class<J> cls) {
		super(cls);
		// Resolved once from the component type and reused for every element conversion.
		this.component = ImplementReflect.basePrototypeForJavaClass(cls.getComponentType(), false);
	}

	@Override
	public BaseObject basePrototype() {

		return BaseArray.PROTOTYPE;
	}

	@Override
	public J convertAnyJavaToJava(final Object value) {

		if (value == null) {
			return null;
		}
		if (this.cls.isInstance(value)) {
			return (J) value;
		}
		if (value instanceof Value<?>) {
			final Object v = ((Value<?>) value).baseValue();
			// The v != value test stops a Value that returns itself from recursing without end.
			if (v != null && v != value) {
				if (this.cls.isInstance(v)) {
					return (J) v;
				}
				if (v instanceof Value<?>) {
					return this.convertAnyJavaToJava(v);
				}
			}
			// A wrapper whose base value is null converts to null instead of throwing.
			if (v == null) {
				return null;
			}
		}
		throw new ClassCastException(this.getClass().getSimpleName() + ": cannot convert: '" + value.getClass().getName() + "' to '" + this.cls.getName()
				+ "'");
	}
	
	@SuppressWarnings({
			"rawtypes",
			"unchecked"
	})
	@Override
	public J convertAnyNativeToJava(final BaseObject value) {

		assert value != null : "NULL java value!";
		if (this.cls.isInstance(value)) {
			return (J) value;
		}
		final Object v = value.baseValue();
		
		/** null java == perfect! */
		if (v == null) {
			return null;
		}
		/** no array conversion in case of actual value match */
		if (v != value && this.cls.isInstance(v)) {
			return (J) v;
		}
		if (!(value instanceof CharSequence)) {
			final BaseArray array = value.baseArray();
			if (array != null) {
				final int length = array.length();
				// intentionally not using <J>
				final Object result = Array.newInstance(this.component.getJavaClass(), length);
				for (int i = 0; i < length; ++i) {
					final ControlType c = this.component;
					((Object[]) result)[i] = c.convertAnyNativeToJava(array.baseGet(i, BaseObject.NULL));
				}
				return (J) result;
			}
		}
		// Other wrapped values get a second chance through the Java-side rules, which throw if
		// they still do not fit.
		if (v != value) {
			return this.convertAnyJavaToJava(v);
		}
		throw new ClassCastException(this.getClass().getSimpleName() + ": cannot convert: '" + value.getClass().getName() + "' to '" + this.cls.getName()
				+ "'");
	}
}
