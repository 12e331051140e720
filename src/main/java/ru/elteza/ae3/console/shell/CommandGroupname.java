/*
 * Prints Engine.GROUP_NAME as a single console message; it reads no arguments and returns null.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

public class CommandGroupname extends AbstractShellCommand {

	/**
	 * Returns the same instance, as the class has no fields to copy.
	 */
	@Override
	public CommandGroupname clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		console.sendMessage(Engine.GROUP_NAME);
		return null;
	}

	@Override
	public String getDescription() {

		return "Displays ae3 group name";
	}

	@Override
	public String getName() {

		return "groupname";
	}

}
