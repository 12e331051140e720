package ru.elteza.ae3.base;

/** interface Error */
public final class BaseNativeSyntaxError extends BaseNativeError {
	
	/** Own native prototype shared for this class. */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseError.PROTOTYPE);

	private static final long serialVersionUID = -4271187673651249033L;

	/** Creates empty error object */
	public BaseNativeSyntaxError() {
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeSyntaxError(final BasePrimitiveString message) {
		super(message);
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeSyntaxError(final String message) {
		super(message);
	}
	
	/** @param message creates error object with native prototype baseValue with message attached
	 * @param cause underlying cause */
	public BaseNativeSyntaxError(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	@Override
	public BaseObject basePrototype() {
		return BaseNativeSyntaxError.PROTOTYPE;
	}
	
	@Override
	public String toString() {
		return this.message == null
				? "[error SyntaxError]"
				: "[error SyntaxError: " + this.message + "]";
	}
}
