package com.db4o.diagnostic;

/**
 * Stands in for db4o (com.db4o.diagnostic.DiagnosticConfiguration): the stand-in gives no
 * diagnostics.
 */
public class DiagnosticConfiguration {

	/**
	 * Not used by the stand-in.
	 *
	 * @param listener
	 */
	public void addListener(final DiagnosticToConsole listener) {

		// nothing to set
	}
}
