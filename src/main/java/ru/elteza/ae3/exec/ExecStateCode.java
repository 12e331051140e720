package ru.elteza.ae3.exec;

/** What a call step tells its caller. By convention null means: go on, the result is in place. */
public enum ExecStateCode {
	/** go on with the next step */
	NEXT,
	/** leave the current loop */
	BREAK,
	/** the call is pending: its result handler runs when it completes */
	REPEAT,
	/** leave the current function */
	RETURN,
	/** an error is raised: the error value is in the result register */
	ERROR
}
