package ru.elteza.ae3.exec;

/** Marks a function whose state code is given to its caller as it is: RETURN, for one, is not a
 * plain return of its result. */
public interface ExecFunctionUncheckedResultCode {
	// marker
}
