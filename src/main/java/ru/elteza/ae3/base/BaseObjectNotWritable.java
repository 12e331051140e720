package ru.elteza.ae3.base;

/** An object whose properties can't be set. */
public interface BaseObjectNotWritable extends BaseObject {
	@Override
	default boolean baseDefine(final String name, final BaseObject value, final short attributes) {
		return false;
	}
}
