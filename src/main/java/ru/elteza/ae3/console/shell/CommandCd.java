/*
 * Moves the process's current folder, held in fldVfsFocus, to a container found relative to it, or
 * back to fldVfsShare when no path is given.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

final class CommandCd extends AbstractShellCommand {

	@Override
	public CommandCd clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final BaseArray arguments = ctx;
		if (arguments.length() < 2) {
			// chroot sets fldVfsShare to the root, so a bare cd returns there.
			ctx.fldVfsFocus = ctx.fldVfsShare;
			return null;
		}
		final String path = Base.getString(arguments, 1, "");
		final Entry entry = Storage.getRelative(ctx, path, null);
		if (entry == null) {
			return ctx.vmRaise("not found: " + path);
		}
		// Only a container can become the current folder. A file path is refused and the focus is
		// left as it was.
		if (!entry.isContainer()) {
			return ctx.vmRaise("not a container: " + path);
		}
		ctx.fldVfsFocus = entry.toContainer();
		return null;
	}

	@Override
	public String getDescription() {

		return "Changes current working folder.";
	}

	@Override
	public String getManual() {

		return "Usage: cd [<path>]" + "\r\n" //
				+ "Changes current working folder, to the root ('/') when no path is given." //
		;
	}

	@Override
	public String getName() {

		return "cd";
	}
}
