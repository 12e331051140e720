/*
 * A shell command that puts the console in its attention state, prints a notice, restores the
 * normal state and then ends the whole JVM with the reboot exit code.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandReboot extends AbstractShellCommand {

	/**
	 * the exit code that tells the launcher to start the program again
	 */
	private static final int EXIT_CODE_REBOOT = 3;

	/**
	 * The command keeps no state, so the one instance serves every run that Shell.exec clones it
	 * for.
	 */
	@Override
	public CommandReboot clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		console.setStateAttention();
		console.sendMessage("rebooting...");
		console.setStateNormal();
		// Runtime.exit does not return normally, so the null below is reached only if the exit
		// throws.
		Runtime.getRuntime().exit(CommandReboot.EXIT_CODE_REBOOT);
		return null;
	}

	@Override
	public String getDescription() {

		return "Restarts the engine.";
	}

	@Override
	public String getManual() {

		return "Usage: reboot" + "\r\n" //
				+ "Stops the engine: the program exits with code " + CommandReboot.EXIT_CODE_REBOOT + ", which tells the launcher to start it again." //
		;
	}

	@Override
	public String getName() {

		return "reboot";
	}
}
