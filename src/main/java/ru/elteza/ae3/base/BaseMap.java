package ru.elteza.ae3.base;

/** An object used as a map of named values. */
public interface BaseMap extends BaseObject {
	/** @param key property name
	 * @param value any Java value, converted with {@link Base#forUnknown(Object)}
	 * @return this map, to chain calls */
	default BaseMap putAppend(final String key, final Object value) {
		this.baseDefine(key, Base.forUnknown(value));
		return this;
	}
}
