package ru.elteza.ae3.base;

/** interface Error */
public final class BaseNativeEvalError extends BaseNativeError {
	
	/** Own native prototype shared for this class. */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseError.PROTOTYPE);

	private static final long serialVersionUID = -7712577593089076754L;

	/** Creates empty error object */
	public BaseNativeEvalError() {
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeEvalError(final BasePrimitiveString message) {
		super(message);
	}
	
	/** @param message creates error object with native prototype baseValue with message attached */
	public BaseNativeEvalError(final String message) {
		super(message);
	}
	
	/** @param message creates error object with native prototype baseValue with message attached
	 * @param cause underlying cause */
	public BaseNativeEvalError(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	@Override
	public BaseObject basePrototype() {
		return BaseNativeEvalError.PROTOTYPE;
	}
	
	@Override
	public String toString() {
		return this.message == null
				? "[error EvalError]"
				: "[error EvalError: " + this.message + "]";
	}
}
