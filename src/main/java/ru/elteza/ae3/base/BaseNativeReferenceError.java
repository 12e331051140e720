package ru.elteza.ae3.base;

/** interface Error */
public final class BaseNativeReferenceError extends BaseNativeError {
	
	/** Own native prototype shared for this class. */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseError.PROTOTYPE);

	private static final long serialVersionUID = 2623847136091380281L;

	/** Creates empty error object */
	public BaseNativeReferenceError() {
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeReferenceError(final BasePrimitiveString message) {
		super(message);
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeReferenceError(final String message) {
		super(message);
	}
	
	@Override
	public BaseObject basePrototype() {
		return BaseNativeReferenceError.PROTOTYPE;
	}
	
	@Override
	public String toString() {
		return this.message == null
				? "[error ReferenceError]"
				: "[error ReferenceError: " + this.message + "]";
	}
}
