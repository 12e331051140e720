package ru.elteza.ae3.ecma.global.extra.console;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/** Reads a line from the console without echo. */
public final class BaseFunctionConsoleReadPassword extends BaseFunctionConsoleAbstractOut {
	/** Asks with the message of the arguments as the prompt; the result is the line typed, null
	 * at the end of input. */
	@Override
	public final ExecStateCode execCallImpl(final ExecProcess ctx) {
		final String prompt = BaseFunctionConsoleAbstractOut.message(ctx);
		return ctx.vmSetCallResultString(ctx.getConsole().readPassword(prompt == null
			? ""
			: prompt));
	}

	@Override
	public int execArgumentsMinimal() {
		return 0;
	}

	@Override
	public String toString() {
		return "[Function built-in global extra console.readPassword([prompt]) method]";
	}
}
