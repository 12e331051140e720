/*
 * Clears an interactive terminal by sending ANSI escape codes through the process console.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandClear extends AbstractShellCommand {

	@Override
	public CommandClear clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		// A console that is not interactive gets nothing, so piped output and logs are not filled
		// with escape codes.
		if (console.isInteractive()) {
			/**
			 * ANSI: cursor home, erase screen
			 */
			console.sendMessage("\u001B[H\u001B[2J");
		}
		// Returns null in both cases, so skipping the clear is not an error.
		return null;
	}

	@Override
	public String getDescription() {

		return "Clears the terminal screen.";
	}

	@Override
	public String getManual() {

		return "Usage: clear" + "\r\n" //
				+ "Clears the screen of an interactive terminal, does nothing otherwise." //
		;
	}

	@Override
	public String getName() {

		return "clear";
	}
}
