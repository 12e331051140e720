/*
 * Prints the manual of each command named on the command line, looking each up by name in
 * Shell.getCommands().
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandMan extends AbstractShellCommand {

	@Override
	public CommandMan clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		final int length = arguments.length();
		// With no name given, it prints its own usage and returns ERROR.
		if (length < 2) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		for (int i = 1; i < length; ++i) {
			final String name = Base.getString(arguments, i, "");
			final ShellCommand command = Shell.getCommands().get(name);
			// The first unknown name raises an error. Manuals for the names before it are already
			// printed, and names after it are not looked up.
			if (command == null) {
				return ctx.vmRaise("Unknown command: " + name);
			}
			console.sendMessage(command.getManual());
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Prints the manual of a command.";
	}

	@Override
	public String getManual() {

		return "Usage: man <command> [<command2> ...]" + "\r\n" //
				+ "Prints the manual of each command named. Use 'help' for a list of commands." //
		;
	}

	@Override
	public String getName() {

		return "man";
	}
}
