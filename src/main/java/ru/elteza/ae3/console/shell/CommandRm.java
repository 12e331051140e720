/*
 * Implements "rm", which deletes each path argument in order, resolved relative to the process. It
 * stops with ERROR at the first path that is missing, is a non-empty container without -r, or
 * fails to unlink. Paths handled before the failing one stay deleted.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

public class CommandRm extends AbstractShellCommand {

	@Override
	public CommandRm clone() {
		
		return this;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		
		int argIndex = 1;
		final int argCount = arguments.length();
		
		final String options = Base.getString(arguments, argIndex, "");
		final boolean recurse;
		// Only a first argument starting with "-" is read as options, and only r is looked at.
		if (options.startsWith("-")) {
			recurse = Shell.calculateOptions(options).contains("r");
			argIndex++;
		} else {
			recurse = false;
		}
		
		// Reached when nothing follows the options, e.g. "rm" or "rm -r" alone, which prints the
		// manual.
		if (argIndex >= argCount) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		
		for (int i = argIndex; i < argCount; i++) {
			final String path = Base.getString(arguments, i, "");
			
			final Entry entry = Storage.getRelative(ctx, path, null);
			if (entry == null) {
				console.setStateError();
				console.sendMessage("not found: " + path);
				console.setStateNormal();
				return ExecStateCode.ERROR;
			}
			// Container contents are removed with unlinkRecursive before the container itself is
			// unlinked below; without -r this runs only on containers already found empty. A false
			// result returns ERROR without a message.
			if (entry.isContainer()) {
				if (!recurse && !entry.toContainer().isContainerEmpty()) {
					console.setStateError();
					console.sendMessage("is a non-empty container.");
					console.setStateNormal();
					return ExecStateCode.ERROR;
				}
				if (!entry.toContainer().unlinkRecursive()) {
					return ExecStateCode.ERROR;
				}
			}
			// The comparison is by reference, so success means the exact Boolean.TRUE instance.
			if (entry.doUnlink().baseValue() != Boolean.TRUE) {
				console.setStateError();
				console.sendMessage("error unlinking: " + path);
				console.setStateNormal();
				return ExecStateCode.ERROR;
			}
		}
		return null;
	}

	@Override
	public String getDescription() {
		
		return "Removes file for specified pathname";
	}

	@Override
	public String getManual() {
		
		return "Usage: rm [-r] <path>" + "\r\n" //
				+ "Use -r option to recursively delete a folder." + "\r\n" //
				+ this.getDescription() //
		;
	}

	@Override
	public String getName() {
		
		return "rm";
	}
}
