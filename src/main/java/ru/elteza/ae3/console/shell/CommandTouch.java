/*
 * Implements "touch": each path is resolved to a file entry, whose last-modified time is set to
 * now if it exists; otherwise the entry is created by writing TransferCopier.NUL_COPIER as its
 * binary content. Processing stops with ERROR at the first path that cannot be resolved, and
 * earlier paths stay touched.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

public class CommandTouch extends AbstractShellCommand {

	@Override
	public CommandTouch clone() {
		
		return this;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		
		final int argCount = arguments.length();
		// At least one path must follow the command name.
		if (argCount < 2) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		for (int i = 1; i < argCount; i++) {
			final String last = Base.getString(arguments, i, "");
			
			final Entry entry = Storage.getRelativeTreeFile(ctx, last);
			if (entry == null) {
				console.sendMessage("can't create, entry is null.");
				return ExecStateCode.ERROR;
			}
			if (entry.isExist()) {
				entry.doSetLastModified(System.currentTimeMillis());
			} else {
				entry.doSetBinary(TransferCopier.NUL_COPIER);
			}
		}
		return null;
	}

	@Override
	public String getDescription() {
		
		return "Updates/creates specified file";
	}

	@Override
	public String getManual() {
		
		return "Usage: touch <path>";
	}

	@Override
	public String getName() {
		
		return "touch";
	}
}
