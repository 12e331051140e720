/*
 * A property that holds its value and its attribute bits itself; the two write paths check
 * different bits before they change anything.
 */
package ru.elteza.ae3.base;

/** A property that holds a plain value. */
final class PropertyData implements BaseProperty {
	private short attributes;

	private BaseObject value;

	PropertyData(final BaseObject value, final short attributes) {
		this.value = value;
		this.attributes = attributes;
	}

	@Override
	public short propertyAttributes(final CharSequence name) {
		return this.attributes;
	}

	@Override
	public BaseObject propertyGet(final BaseObject instance, final String name) {
		return this.value;
	}

	@Override
	public BaseObject propertyGetAndSet(final BaseObject instance, final String name, final BaseObject value) {
		final BaseObject old = this.value;
		// Only bit 1 lets this path write; with it clear the old value is still returned and the
		// property stays as it was.
		if ((this.attributes & 1) != 0) {
			this.value = value;
		}
		return old;
	}

	@Override
	public boolean propertySet(final BaseObject instance, final CharSequence name, final BaseObject value, final short attributes) {
		// Bit 1 or bit 4 lets this write through, so attributes 4 allow it and attributes 2 do
		// not; a write that succeeds also replaces the attributes with the given ones.
		if ((this.attributes & 5) == 0) {
			return false;
		}
		this.value = value;
		this.attributes = attributes;
		return true;
	}

	@Override
	public String toString() {
		return String.valueOf(this.value);
	}
}
