package ru.elteza.ae3;

import ru.elteza.ae3.report.Report;

/** Helpers of the engine's own parts. */
public abstract class AbstractSAPI {
	/** Prints a start-up message in debug mode; called in assertions.
	 *
	 * @param message the message
	 * @return true */
	public static boolean logDebug(final String message) {
		if (Report.MODE_DEBUG) {
			System.out.println("AE3: " + message);
		}
		return true;
	}
}
