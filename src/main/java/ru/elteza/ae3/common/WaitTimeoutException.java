package ru.elteza.ae3.common;

/** Waiting for a value took too long. */
public class WaitTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
