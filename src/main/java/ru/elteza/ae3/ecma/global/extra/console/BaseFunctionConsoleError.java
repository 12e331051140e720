/*
 * Implements console.error. It builds the line with the shared message helper and, when the call
 * had arguments, writes the line through the console's error method. The call always returns
 * undefined.
 */
package ru.elteza.ae3.ecma.global.extra.console;

import java.io.IOException;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/**
 * @category Function facet
 * 
 * @category DefaultPrototype: Function
 * 
 */
public final class BaseFunctionConsoleError extends BaseFunctionConsoleAbstractOut {

	@Override
	public String toString() {

		return "[Function built-in global extra console.error() method]";
	}

	/**
	 * @param ctx
	 * @return control code
	 * @throws IOException
	 */
	public final ExecStateCode execCallImpl(final ExecProcess ctx) throws IOException {

		final String message = BaseFunctionConsoleAbstractOut.message( ctx );
		// A call with no arguments writes nothing, but still returns normally.
		if (message != null) {
			final Console console = ctx.getConsole();
			console.error( message );
		}
		// The result is undefined even when nothing was written.
		return ctx.vmSetCallResultUndefined();
	}
}
