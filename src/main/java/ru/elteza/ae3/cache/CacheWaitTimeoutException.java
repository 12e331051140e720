package ru.elteza.ae3.cache;

/** The value another thread makes did not come in time. */
public class CacheWaitTimeoutException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** @param message what was waited for */
	public CacheWaitTimeoutException(final String message) {
		super(message);
	}
}
