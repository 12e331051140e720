/*
 * Implements "pwd", printing "/" when the process focus entry is the very same object as its share
 * root, and the focus entry's location otherwise. The test compares references, so a different
 * entry object for the root folder prints its location.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandPwd extends AbstractShellCommand {
	
	@Override
	public CommandPwd clone() {
		
		return this;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
		console.sendMessage(ctx.fldVfsShare == ctx.fldVfsFocus
				? "/"
				: ctx.fldVfsFocus.getLocation());
		return null;
	}

	@Override
	public String getDescription() {
		
		return "Prints current working folder pathname.";
	}

	@Override
	public String getManual() {
		
		return "Usage: pwd" + "\r\n" //
				+ "Prints current working directory path." //
		;
	}

	@Override
	public String getName() {
		
		return "pwd";
	}
}
