/*
 * Sets the entry at a path to a number, parsed from the second argument as a Double and stored as
 * a primitive. The entry is resolved with Storage.getRelativeTreeFile.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

final class CommandMknumber extends AbstractShellCommand {

	@Override
	public CommandMknumber clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		// Exactly a path and one number are accepted. Any other count prints the usage and returns
		// ERROR.
		if (arguments.length() != 3) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		final String path = Base.getString(arguments, 1, "");
		final String text = Base.getString(arguments, 2, "");
		final Double number;
		try {
			// Double.valueOf accepts forms such as "42", "-1.5", "1e3" and "NaN". Any other text
			// raises an error before the entry is resolved.
			number = Double.valueOf(text);
		} catch (final NumberFormatException e) {
			return ctx.vmRaise("not a number: " + text);
		}
		final Entry entry = Storage.getRelativeTreeFile(ctx, path);
		if (entry == null) {
			return ctx.vmRaise("cannot create: " + path);
		}
		// Whatever the entry held before, it is now given the Double as a primitive value.
		entry.doSetPrimitive(number).baseValue();
		return null;
	}

	@Override
	public String getDescription() {

		return "Creates/updates a number entry";
	}

	@Override
	public String getManual() {

		return "Usage: mknumber <path> <number>" + "\r\n" //
				+ "Sets the entry to the number, a primitive value." //
		;
	}

	@Override
	public String getName() {

		return "mknumber";
	}
}
