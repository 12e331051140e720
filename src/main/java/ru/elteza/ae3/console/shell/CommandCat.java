/*
 * Prints the content of each path on the command line to the process console, one message per
 * path, after checking that the entry exists and is not a container.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

final class CommandCat extends AbstractShellCommand {

	@Override
	public CommandCat clone() {

		// The command has no fields, so the same instance can serve every call.
		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		final int argCount = arguments.length();
		// Index 0 holds the command name, so fewer than two entries means no path was given.
		if (argCount < 2) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		for (int i = 1; i < argCount; i++) {
			final String path = Base.getString(arguments, i, "");
			final Entry entry = Storage.getRelative(ctx, path, null);
			if (entry == null) {
				// The first missing path ends the run, and files printed before it stay printed.
				return ctx.vmRaise("not found: " + path);
			}
			if (entry.isContainer()) {
				return ctx.vmRaise("is a container: " + path);
			}
			// Binary content is decoded as UTF-8 and text is printed as it is. Any other entry is
			// taken as a primitive and printed through String.valueOf.
			console.sendMessage(entry.isBinary()
					? entry.toBinary().getBinary().toStringUtf8()
					: entry.isCharacter()
							? entry.toCharacter().getText().toString()
							: String.valueOf(entry.toPrimitive().getPrimitiveValue()));
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Prints the contents of files.";
	}

	@Override
	public String getManual() {

		return "Usage: cat <path> [<path2> ...]" + "\r\n" //
				+ "Prints the contents of each file: binary contents as UTF-8 text, primitives as their value." //
		;
	}

	@Override
	public String getName() {

		return "cat";
	}
}
