package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseError;

/** An error that goes through script handlers unchanged, as it is, to the Java caller. */
public abstract class ExecNonMaskedException extends RuntimeException implements BaseError {
	private static final long serialVersionUID = 1L;
}
