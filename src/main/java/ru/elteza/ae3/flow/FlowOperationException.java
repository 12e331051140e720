package ru.elteza.ae3.flow;

/** A step of a flow failed. */
public class FlowOperationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** @param message what failed
	 * @param cause why */
	public FlowOperationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
