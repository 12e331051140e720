/*
 * Sets the entry at a path to a string primitive, built by joining all the arguments after the
 * path with single spaces.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

final class CommandMkstring extends AbstractShellCommand {

	@Override
	public CommandMkstring clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		final int length = arguments.length();
		// A path and at least one word after it are needed; otherwise the usage is printed.
		if (length < 3) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		final String path = Base.getString(arguments, 1, "");
		final StringBuilder text = new StringBuilder();
		for (int i = 2; i < length; ++i) {
			// A space goes before every part except the first, so parts "a", "b" and "c" at
			// indexes 2 to 4 give "a b c".
			if (i > 2) {
				text.append(' ');
			}
			text.append(Base.getString(arguments, i, ""));
		}
		final Entry entry = Storage.getRelativeTreeFile(ctx, path);
		if (entry == null) {
			return ctx.vmRaise("cannot create: " + path);
		}
		// doSetPrimitive gets the joined String here; mknumber makes the same call with a Double.
		entry.doSetPrimitive(text.toString()).baseValue();
		return null;
	}

	@Override
	public String getDescription() {

		return "Creates/updates a string entry";
	}

	@Override
	public String getManual() {

		return "Usage: mkstring <path> <string ...>" + "\r\n" //
				+ "Sets the entry to the string, a primitive value: the arguments separated by space." //
		;
	}

	@Override
	public String getName() {

		return "mkstring";
	}
}
