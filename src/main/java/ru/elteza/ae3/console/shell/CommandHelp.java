/*
 * A shell command that prints each registered command's name and, when present, its description.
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
	
	/**
	 * Null entries in the Shell command map are skipped, name and description are separated by
	 * tabs, and the call returns true.
	 */
	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		final Console console = ctx.getConsole();
		console.sendMessage("Commands:");
		for (final ShellCommand command : Shell.getCommands().values()) {
			if (null == command) {
				continue;
			}
			console.sendMessage("\t"
					+ command.getName()
					+ (command.getDescription() != null
							? "\t\t" + command.getDescription()
							: ""));
		}
		return ctx.vmSetCallResultTrue();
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
