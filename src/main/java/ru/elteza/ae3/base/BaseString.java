package ru.elteza.ae3.base;

/** Strings: primitive strings and String objects. */
public interface BaseString extends BaseObject {
	/** String.prototype */
	BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	/** The empty string */
	BasePrimitiveString EMPTY = new PrimitiveString("");
}
