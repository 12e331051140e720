/*
 * Prints Engine.HOST_NAME as one console message, ignoring any arguments and returning null.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

public class CommandHostname extends AbstractShellCommand {

	/**
	 * Returns the same instance; there are no fields to copy.
	 */
	@Override
	public CommandHostname clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		console.sendMessage(Engine.HOST_NAME);
		return null;
	}

	@Override
	public String getDescription() {

		return "Displays hostname";
	}

	@Override
	public String getName() {

		return "hostname";
	}

}
