/*
 * Lists every registered shell command on the console, one per line after a "Commands:" header,
 * taking names and descriptions from Shell.getCommands().
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandHelp extends AbstractShellCommand {

	@Override
	public CommandHelp clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		console.sendMessage("Commands:");
		for (final ShellCommand element : Shell.getCommands().values()) {
			// Each line is the tab-indented name; a null description, as CommandFind returns,
			// leaves the name alone on its line.
			String command = "\t" + element.getName();
			if (element.getDescription() != null) {
				command += "\t\t" + element.getDescription();
			}
			console.sendMessage(command);
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Prints a list of known commands.";
	}

	@Override
	public String getName() {

		return "help";
	}

}
