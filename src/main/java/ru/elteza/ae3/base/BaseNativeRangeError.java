package ru.elteza.ae3.base;

/** interface Error */
public final class BaseNativeRangeError extends BaseNativeError {
	
	/** Own native prototype shared for this class. */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseError.PROTOTYPE);

	private static final long serialVersionUID = 6891352822318671976L;

	/** Creates empty error object */
	public BaseNativeRangeError() {
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeRangeError(final BasePrimitiveString message) {
		super(message);
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeRangeError(final String message) {
		super(message);
	}
	
	@Override
	public BaseObject basePrototype() {
		return BaseNativeRangeError.PROTOTYPE;
	}
	
	@Override
	public String toString() {
		return this.message == null
				? "[error RangeError]"
				: "[error RangeError: " + this.message + "]";
	}
}
