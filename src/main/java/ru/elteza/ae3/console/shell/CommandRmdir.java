/*
 * Implements "rmdir": each path is resolved to a folder entry, which is unlinked if it exists and
 * is empty. With -p it then walks the ancestors, removing each one that exists, is an empty
 * container and is not a mount, and stops at the first existing ancestor that fails these tests. A
 * missing path is an error unless -p is given, in which case only the ancestor walk runs.
 * Processing stops with ERROR at the first failing path.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

public class CommandRmdir extends AbstractShellCommand {

	@Override
	public CommandRmdir clone() {
		
		return this;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		
		int argIndex = 1;
		final int argCount = arguments.length();
		
		if (argIndex >= argCount) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		final String options = Base.getString(arguments, argIndex, "");
		final boolean recursive;
		if (options.startsWith("-")) {
			recursive = Shell.calculateOptions(options).contains("p");
			argIndex++;
		} else {
			recursive = false;
		}
		// Checked a second time because an option word alone, e.g. "rmdir -p", leaves no path.
		if (argIndex >= argCount) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		while( argIndex < argCount ) {
			final String path = Base.getString(arguments, argIndex, "");
			
			final Entry entry = Storage.getRelativeTreeFolder(ctx, path);
			// The assert is checked only when assertions are enabled for the JVM.
			assert entry != null : "can't create, entry is null.";
			
			// Existing non-containers are refused here, before toContainer is called on the entry
			// below.
			if (!entry.isContainer() && entry.isExist()) {
				console.setStateError();
				console.sendMessage("not a container: " + path);
				console.setStateNormal();
				return ExecStateCode.ERROR;
			}
			if (!entry.isExist()) {
				if (!recursive) {
					console.setStateError();
					console.sendMessage("Not found: " + path);
					console.setStateNormal();
					return ExecStateCode.ERROR;
				}
			} else {
				if (!entry.toContainer().isContainerEmpty()) {
					console.setStateError();
					console.sendMessage("not an empty container: " + path);
					console.setStateNormal();
					return ExecStateCode.ERROR;
				}
				if (entry.doUnlink().baseValue() != Boolean.TRUE) {
					console.setStateError();
					console.sendMessage("error unlinking: " + path);
					console.setStateNormal();
					return ExecStateCode.ERROR;
				}
			}
			if (recursive) {
				Entry current = entry.getParent();
				// With -p on a/b/c, once c is removed, b is removed if it is now empty, then a,
				// and so on upward; ancestors that do not exist are passed over and the walk goes
				// on.
				for (; current != null; current = current.getParent()) {
					if (current.isExist()) {
						if (current.isMount() || !current.isContainer() || !current.toContainer().isContainerEmpty()) {
							break;
						}
						if (current.doUnlink().baseValue() != Boolean.TRUE) {
							console.setStateError();
							// The failing folder is reported by its path relative to the share
							// root.
							console.sendMessage("error purging empty folder: " + Storage.getRelativePath(ctx.fldVfsShare, current));
							console.setStateNormal();
							return ExecStateCode.ERROR;
						}
					}
				}
			}
			argIndex++;
		}
		
		return null;
	}

	@Override
	public String getDescription() {
		
		return "Removes directory for specified pathname";
	}

	@Override
	public String getManual() {
		
		return "Usage: rmdir <path>" + "\r\n" //
				+ this.getDescription() //
		;
	}

	@Override
	public String getName() {
		
		return "rmdir";
	}
}
