/*
 * A shell command that starts or stops a named service by passing the action to Discovery, whose
 * on and off methods report their outcome on the console themselves.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.discovery.Discovery;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandService extends AbstractShellCommand {

	@Override
	public CommandService clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		// Argument 0 is the command name, so "service start discovery" gives exactly 3 arguments.
		if (arguments.length() != 3) {
			console.sendMessage(this.getManual());
			// No error is left in the result register here, so Shell.exec raises the plain
			// "service: failed".
			return ExecStateCode.ERROR;
		}
		final String action = Base.getString(arguments, 1, "");
		final String name = Base.getString(arguments, 2, "");
		// The name is checked before the action, so a bad name is reported even when the action is
		// bad too.
		if (!"discovery".equals(name)) {
			return ctx.vmRaise("Unknown service: " + name);
		}
		if ("start".equals(action)) {
			// discoveryOn also returns true when the service is already active, so a second start
			// is not an error.
			return Discovery.discoveryOn(console)
				? null
				: ctx.vmRaise("Service failed to start: " + name);
		}
		if ("stop".equals(action)) {
			Discovery.discoveryOff(console);
			return null;
		}
		// Any action other than start or stop lands here.
		console.sendMessage(this.getManual());
		return ExecStateCode.ERROR;
	}

	@Override
	public String getDescription() {

		return "Starts or stops a service.";
	}

	@Override
	public String getManual() {

		return "Usage: service start|stop <name>" + "\r\n" //
				+ "Services: discovery." //
		;
	}

	@Override
	public String getName() {

		return "service";
	}
}
