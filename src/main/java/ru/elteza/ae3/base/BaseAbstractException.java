package ru.elteza.ae3.base;

/** An error object that can be thrown in Java. */
public abstract class BaseAbstractException extends RuntimeException implements BaseError {
	private static final long serialVersionUID = 1L;

	BaseAbstractException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
