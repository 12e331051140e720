/*
 * Makes a container, found relative to the current folder, both the process's root (fldVfsShare)
 * and its current folder (fldVfsFocus). After that, a bare cd and later relative lookups start
 * from it.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

final class CommandChroot extends AbstractShellCommand {

	@Override
	public CommandChroot clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		// Exactly one path is accepted, because index 0 is the command name.
		if (arguments.length() != 2) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		final String path = Base.getString(arguments, 1, "");
		final Entry entry = Storage.getRelative(ctx, path, null);
		if (entry == null) {
			return ctx.vmRaise("not found: " + path);
		}
		if (!entry.isContainer()) {
			return ctx.vmRaise("not a container: " + path);
		}
		// Both fields get the same container, so the current folder starts at the new root instead
		// of staying where it was.
		ctx.fldVfsFocus = ctx.fldVfsShare = entry.toContainer();
		return null;
	}

	@Override
	public String getDescription() {

		return "Changes root folder.";
	}

	@Override
	public String getManual() {

		return "Usage: chroot <path>" + "\r\n" //
				+ "Makes the folder the root ('/') and the current working folder." //
		;
	}

	@Override
	public String getName() {

		return "chroot";
	}
}
