/*
 * Script-callable function that reads the message through the parent helper and, if it is not
 * null, hands it to the process console as a warning; the call returns undefined either way.
 */
package ru.elteza.ae3.ecma.global.extra.console;

import java.io.IOException;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/**
 *
 * Sends a message to the console (warning).
 *
 */
public final class BaseFunctionConsoleWarn extends BaseFunctionConsoleAbstractOut {

	@Override
	public String toString() {
		
		return "[Function built-in global extra console.warn() method]";
	}

	public final ExecStateCode execCallImpl(final ExecProcess ctx) throws IOException {
		
		final String message = BaseFunctionConsoleAbstractOut.message( ctx );
		// A null message sends no warning.
		if (message != null) {
			final Console console = ctx.getConsole();
			console.warn( message );
		}
		return ctx.vmSetCallResultUndefined();
	}
}
