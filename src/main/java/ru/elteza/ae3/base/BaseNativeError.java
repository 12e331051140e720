package ru.elteza.ae3.base;

/** An Error object: 'new Error(message)'. */
public class BaseNativeError extends BaseAbstractException {
	private static final long serialVersionUID = 1L;

	/** the message, null for none */
	protected final String message;

	/** Creates an error without a message */
	public BaseNativeError() {
		this(null, null);
	}

	/** @param message the message */
	public BaseNativeError(final BasePrimitiveString message) {
		this(message.toString(), null);
	}

	/** @param message the message */
	public BaseNativeError(final String message) {
		this(message, null);
	}

	/** @param message the message
	 * @param cause what caused it */
	public BaseNativeError(final String message, final Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	@Override
	public BaseProperty baseGetOwnProperty(final String name) {
		return "message".equals(name) && this.message != null
			? new PropertyData(Base.forString(this.message), (short) 5)
			: null;
	}

	@Override
	public BasePrimitiveString baseToString() {
		return Base.forString(this.message == null
			? this.baseClass()
			: this.baseClass() + ": " + this.message);
	}

	@Override
	public String toString() {
		return this.message == null
			? "[error Error]"
			: "[error Error: " + this.message + "]";
	}
}
