/*
 * Creates a container at each path given: the entry is resolved through
 * Storage.getRelativeTreeFolder and then made a container with doSetContainer.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

final class CommandMkdir extends AbstractShellCommand {

	@Override
	public CommandMkdir clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		final int argCount = arguments.length();
		if (argCount < 2) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		// Paths are handled in order and the first failure stops the loop. Folders made for
		// earlier paths remain.
		for (int i = 1; i < argCount; i++) {
			final String path = Base.getString(arguments, i, "");
			final Entry entry = Storage.getRelativeTreeFolder(ctx, path);
			if (entry == null) {
				return ctx.vmRaise("cannot create: " + path);
			}
			// An existing entry of any kind is refused rather than converted, so mkdir on an
			// existing folder is an error.
			if (entry.isExist()) {
				return ctx.vmRaise("already exists: " + path);
			}
			// Any result other than Boolean.TRUE, including null, counts as a failed create.
			if (entry.doSetContainer().baseValue() != Boolean.TRUE) {
				return ctx.vmRaise("cannot create: " + path);
			}
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Creates folders for specified pathnames";
	}

	@Override
	public String getManual() {

		return "Usage: mkdir <path> [<path2> ...]" + "\r\n" //
				+ "Creates each folder, and the missing folders on its path." //
		;
	}

	@Override
	public String getName() {

		return "mkdir";
	}
}
