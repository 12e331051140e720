package com.db4o.diagnostic;

/**
 * Stands in for db4o (com.db4o.diagnostic.DiagnosticToConsole): a listener that would print
 * diagnostics; the stand-in gives none.
 */
public class DiagnosticToConsole {
	// no diagnostics to print
}
