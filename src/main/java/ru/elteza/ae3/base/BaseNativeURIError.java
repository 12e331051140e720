package ru.elteza.ae3.base;

/** interface Error */
public final class BaseNativeURIError extends BaseNativeError {
	
	/** Own native prototype shared for this class. */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseError.PROTOTYPE);

	private static final long serialVersionUID = 4785036594595279280L;

	/** Creates empty error object */
	public BaseNativeURIError() {
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeURIError(final BasePrimitiveString message) {
		super(message);
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeURIError(final String message) {
		super(message);
	}
	
	@Override
	public BaseObject basePrototype() {
		return BaseNativeURIError.PROTOTYPE;
	}
	
	@Override
	public String toString() {
		return this.message == null
				? "[error URIError]"
				: "[error URIError: " + this.message + "]";
	}
}
