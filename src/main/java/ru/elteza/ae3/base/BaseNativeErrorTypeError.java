/*
 * A TypeError whose single shared prototype is chained under Error.prototype. Its message is kept
 * in the field of the parent class.
 */
package ru.elteza.ae3.base;

/** A TypeError object. */
public final class BaseNativeErrorTypeError extends BaseNativeError {
	/** TypeError.prototype */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseError.PROTOTYPE);

	private static final long serialVersionUID = 1L;

	/** @param message the message */
	public BaseNativeErrorTypeError(final BasePrimitiveString message) {
		super(message);
	}

	/** @param message the message */
	public BaseNativeErrorTypeError(final String message) {
		super(message);
	}

	@Override
	public BaseObject basePrototype() {
		// Every TypeError returns this one object, and its prototype is Error.prototype.
		return BaseNativeErrorTypeError.PROTOTYPE;
	}

	@Override
	public String toString() {
		// Uses the same format as the parent class, with the TypeError name.
		return this.message == null
			? "[error TypeError]"
			: "[error TypeError: " + this.message + "]";
	}
}
