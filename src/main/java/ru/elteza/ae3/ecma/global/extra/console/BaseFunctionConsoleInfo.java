package ru.elteza.ae3.ecma.global.extra.console;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/** Sends a message to the console (information). */
public final class BaseFunctionConsoleInfo extends BaseFunctionConsoleAbstractOut {
	/** Writes the message of the arguments to the console of the process; without arguments
	 * nothing is written. */
	@Override
	public final ExecStateCode execCallImpl(final ExecProcess ctx) {
		final String message = BaseFunctionConsoleAbstractOut.message(ctx);
		if (message != null) {
			final Console console = ctx.getConsole();
			console.info(message);
		}
		return ctx.vmSetCallResultUndefined();
	}

	@Override
	public String toString() {
		return "[Function built-in global extra console.info() method]";
	}
}
