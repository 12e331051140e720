package ru.elteza.ae3.binary;

import java.util.function.Function;

/** Something that can be stopped at once, its pending work dropped. */
public interface Abortable {
	/** Aborts its argument, for a task run later: returns null */
	Function<Abortable, Void> ABORT_FUNCTION = abortable -> {
		abortable.abort("Aborted");
		return null;
	};

	/** Stops at once, dropping the pending work.
	 *
	 * @param reason why, for the log */
	void abort(String reason);
}
