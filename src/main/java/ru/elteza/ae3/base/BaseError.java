/*
 * Gives error objects the class name Error and one shared Error.prototype, which is chained under
 * Object.prototype.
 */
package ru.elteza.ae3.base;

/** Errors. */
public interface BaseError extends BaseObject {
	/** Error.prototype */
	BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	@Override
	default String baseClass() {
		return "Error";
	}

	@Override
	default BaseObject basePrototype() {
		return BaseError.PROTOTYPE;
	}
}
