/*
 * Shows a Java boolean array to scripts as an array whose elements read as the shared TRUE and
 * FALSE values; the array is held, not copied, so later changes to it show.
 */
package ru.elteza.ae3.base.reflected;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.reflect.ImplementReflect;
import ru.elteza.ae3.reflect.ReflectionDisable;

/** A Java boolean[] as a script array. */
@ReflectionDisable
public final class BaseReflectedArrayJavaBoolean extends BaseReflected<boolean[], boolean[]> implements BaseArray {
	/** @param value the array */
	public BaseReflectedArrayJavaBoolean(final boolean[] value) {
		super(value, ImplementReflect.basePrototypeForJavaClass(boolean[].class, false));
	}

	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		// An index below zero or at or past the length gives the caller's default, not an
		// exception; for a length of 3, index 3 gives defaultValue.
		return index < 0 || index >= this.value.length
			? defaultValue
			: this.value[index]
				? BaseObject.TRUE
				: BaseObject.FALSE;
	}

	@Override
	public int length() {
		return this.value.length;
	}
}
