/*
 * Shows or switches the discovery service. With no argument it prints ACTIVE or INACTIVE from
 * Discovery.isActive(); "on" and "off" call Discovery.discoveryOn or discoveryOff with the
 * console. Any other second argument prints syntax help and returns ExecStateCode.ERROR.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.discovery.Discovery;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

class CommandDiscovery extends AbstractShellCommand {

	@Override
	public CommandDiscovery clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		/**
		 * arguments assumed
		 */
		final BaseArray arguments = ctx;
		final int length = arguments.length();
		// The subcommand is read from index 1, so a length below 2 means none was given.
		if (length < 2) {
			console.sendMessage("Current discovery service state: " + (Discovery.isActive()
																																	? "ACTIVE"
																																	: "INACTIVE"));
			return null;
		}
		final String subcommand = Base.getString(arguments, 1, "");
		if ("on".equals(subcommand)) {
			Discovery.discoveryOn(console);
			return null;
		}
		if ("off".equals(subcommand)) {
			Discovery.discoveryOff(console);
			return null;
		}
		// The attention state is set before the help text and is not reset here, unlike the error
		// paths in du and find.
		console.setStateAttention();
		console.sendMessage("Unknown command!");
		console.sendMessage("Syntax", "discovery [command]");
		console.sendMessage("Commands", "state - display service state (default operation)\non - turn discovery service ON\noff - turn discovery service OFF");
		return ExecStateCode.ERROR;
	}

	@Override
	public String getDescription() {

		return "AE3 broadcast discovery service control";
	}

	@Override
	public String getName() {

		return "discovery";
	}
}
