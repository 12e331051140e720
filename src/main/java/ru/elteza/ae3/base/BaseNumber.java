package ru.elteza.ae3.base;

/** Numbers: primitive numbers and Number objects.
 * @param <T> the Java type of the value */
public interface BaseNumber<T> extends BaseObject {
	/** Number.prototype */
	BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);
}
