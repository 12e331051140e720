/*
 * Prints the current date and time in the form given by java.util.Date.toString, which uses the
 * default time zone.
 */
package ru.elteza.ae3.console.shell;

import java.util.Date;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandDate extends AbstractShellCommand {

	@Override
	public CommandDate clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		// Arguments are never read, so any that are given are ignored.
		console.sendMessage(new Date().toString());
		return null;
	}

	@Override
	public String getDescription() {

		return "Prints current date and time.";
	}

	@Override
	public String getName() {

		return "date";
	}
}
