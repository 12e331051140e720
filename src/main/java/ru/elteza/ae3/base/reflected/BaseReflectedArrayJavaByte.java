package ru.elteza.ae3.base.reflected;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.reflect.ImplementReflect;

/** A Java byte[] as a script array. Scripts make it as ArrayBuffer. */
public final class BaseReflectedArrayJavaByte extends BaseReflected<byte[], byte[]> implements BaseArray {
	/** @param value the array */
	public BaseReflectedArrayJavaByte(final byte[] value) {
		super(value, ImplementReflect.basePrototypeForJavaClass(byte[].class, false));
	}

	/** @param length the length of a new array of zeros */
	public BaseReflectedArrayJavaByte(final int length) {
		this(new byte[length]);
	}

	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		return index < 0 || index >= this.value.length
			? defaultValue
			: Base.forInteger(this.value[index]);
	}

	@Override
	public int length() {
		return this.value.length;
	}
}
