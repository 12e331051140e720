/*
 * Hands the console to Discovery.discover and returns null once that call returns; no arguments
 * are read.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.discovery.Discovery;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

class CommandDiscover extends AbstractShellCommand {

	/**
	 * Returns the same instance, since the class holds no fields.
	 */
	@Override
	public CommandDiscover clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		Discovery.discover(console);
		return null;
	}

	@Override
	public String getDescription() {

		return "AE3 broadcast/multicast discovery";
	}

	@Override
	public String getName() {

		return "discover";
	}
}
