/*
 * Script-callable function that reads the call's message through the shared helper in its parent
 * class, sends it to the process console as a plain message when there is one, and always returns
 * undefined to the script.
 */
package ru.elteza.ae3.ecma.global.extra.console;

import java.io.IOException;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/**
 * Sends a message to the console
 *
 */
public final class BaseFunctionConsoleSendMessage extends BaseFunctionConsoleAbstractOut {

	@Override
	public String toString() {
		
		return "[Function built-in global extra console.sendMessage(message) method]";
	}

	public final ExecStateCode execCallImpl(final ExecProcess ctx) throws IOException {
		
		final String message = BaseFunctionConsoleAbstractOut.message( ctx );
		// A null message skips the console call entirely, but the call still returns undefined.
		if (message != null) {
			final Console console = ctx.getConsole();
			console.sendMessage( message );
		}
		return ctx.vmSetCallResultUndefined();
	}
}
