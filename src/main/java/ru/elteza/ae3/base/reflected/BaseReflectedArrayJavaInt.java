/*
 * Shows a Java int array to scripts as an array whose elements are read as script integers through
 * Base.forInteger; the array is held, not copied, so later changes to it show.
 */
package ru.elteza.ae3.base.reflected;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.reflect.ImplementReflect;
import ru.elteza.ae3.reflect.ReflectionDisable;

/** A Java int[] as a script array. */
@ReflectionDisable
public final class BaseReflectedArrayJavaInt extends BaseReflected<int[], int[]> implements BaseArray {
	/** @param value the array */
	public BaseReflectedArrayJavaInt(final int[] value) {
		super(value, ImplementReflect.basePrototypeForJavaClass(int[].class, false));
	}

	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		// An index below zero or at or past the length gives the caller's default, not an
		// exception; index -1 gives defaultValue for any array.
		return index < 0 || index >= this.value.length
			? defaultValue
			: Base.forInteger(this.value[index]);
	}

	@Override
	public int length() {
		return this.value.length;
	}
}
