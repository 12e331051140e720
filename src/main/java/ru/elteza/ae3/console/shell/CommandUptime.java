/*
 * Prints how long the engine has been running, as the exact period between the engine's fast clock
 * and its start time.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Format;

/** Implementation of the 'uptime' shell command */
public class CommandUptime extends AbstractShellCommand {

	@Override
	public CommandUptime clone() {
		
		// Returns the same shared instance; the class declares no fields of its own.
		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
			
		console.sendMessage(Format.Exact.toPeriod(Engine.fastTime() - Engine.STARTED));
			
		return null;
	}

	@Override
	public String getDescription() {
		
		return null;
	}

	@Override
	public String getName() {
		
		return "uptime";
	}
	
}
