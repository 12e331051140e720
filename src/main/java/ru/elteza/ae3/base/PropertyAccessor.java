/*
 * A property backed by two functions: a read calls the getter with the instance, and a write calls
 * the setter with the instance and the new value. Without a getter it reads as undefined; without
 * a setter every write is refused.
 */
package ru.elteza.ae3.base;

/** A property whose value a getter function gives and a setter function takes. */
final class PropertyAccessor implements BaseProperty {
	private final short attributes;

	private final BaseFunction getter;

	private final BaseFunction setter;

	PropertyAccessor(final BaseFunction getter, final BaseFunction setter, final short attributes) {
		this.getter = getter;
		this.setter = setter;
		this.attributes = attributes;
	}

	@Override
	public short propertyAttributes(final CharSequence name) {
		// The name is not used: the attributes fixed at construction are given for any name.
		return this.attributes;
	}

	@Override
	public BaseObject propertyGet(final BaseObject instance, final String name) {
		return this.getter == null
			? BaseObject.UNDEFINED
			: this.getter.callNJ0(instance);
	}

	@Override
	public BaseObject propertyGetAndSet(final BaseObject instance, final String name, final BaseObject value) {
		// The old value is taken from the getter before the setter runs, so it is the value from
		// before the write.
		final BaseObject old = this.propertyGet(instance, name);
		// The stored attributes are passed, and the result of the write is not checked: without a
		// setter the old value is still returned and nothing changes.
		this.propertySet(instance, name, value, this.attributes);
		return old;
	}

	@Override
	public boolean propertySet(final BaseObject instance, final CharSequence name, final BaseObject value, final short attributes) {
		if (this.setter == null) {
			return false;
		}
		this.setter.callVJ1(instance, value);
		return true;
	}
}
