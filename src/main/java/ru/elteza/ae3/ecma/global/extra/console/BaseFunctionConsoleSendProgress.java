/*
 * Script-callable function that passes the call's message to the process console as a progress
 * title and returns undefined; unlike the message and warning variants, it forwards whatever the
 * helper returns, null included, with no check.
 */
package ru.elteza.ae3.ecma.global.extra.console;

import java.io.IOException;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/**
 * Sends a progress title to the console
 *
 */
public final class BaseFunctionConsoleSendProgress extends BaseFunctionConsoleAbstractOut {

	@Override
	public String toString() {
		
		return "[Function built-in global extra console.sendProgress(title) method]";
	}

	/**
	 * A minimum of zero arguments lets a script call it with no title at all.
	 */
	@Override
	public final int execArgumentsMinimal() {
		
		return 0;
	}

	public final ExecStateCode execCallImpl(final ExecProcess ctx) throws IOException {
		
		final String message = BaseFunctionConsoleAbstractOut.message( ctx );
		final Console console = ctx.getConsole();
		console.sendProgress( message );
		return ctx.vmSetCallResultUndefined();
	}
}
