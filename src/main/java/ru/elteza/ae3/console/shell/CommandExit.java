/*
 * Ends the current shell: it resets the console to the normal state, says "bye!" and returns
 * ExecStateCode.RETURN instead of null.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecFunctionUncheckedResultCode;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandExit extends AbstractShellCommand implements ExecFunctionUncheckedResultCode {

	@Override
	public CommandExit clone() {

		return this;
	}

	@Override
	public String getDescription() {

		return "Quit current shell.";
	}

	@Override
	public String getName() {

		return "exit";
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		// The normal state is set first so that the farewell is not shown in an error or attention
		// state left by an earlier command.
		console.setStateNormal();
		console.sendMessage("bye!");
		return ExecStateCode.RETURN;
	}

}
