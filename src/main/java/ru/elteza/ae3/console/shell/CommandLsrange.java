/*
 * Lists a slice of a container's entries, between optional start and stop keys and up to a limit,
 * and prints each one with CommandLs.dumpEntry. Option -a reads with TreeReadType.ANY instead of
 * ITERABLE, and -b sets the backwards flag. An empty start or stop is passed as null to
 * getContentRange.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;
import ru.elteza.ae3.vfs.TreeReadType;

final class CommandLsrange extends AbstractShellCommand {

	@Override
	public CommandLsrange clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;

		int argIndex = 1;
		final int argCount = arguments.length();

		final String options = Base.getString(arguments, argIndex, "");
		final boolean all;
		final boolean backwards;
		// Only the first argument is checked for options. "-ab" sets both flags and moves the path
		// to index 2.
		if (options.startsWith("-")) {
			all = Shell.calculateOptions(options).contains("a");
			backwards = Shell.calculateOptions(options).contains("b");
			argIndex++;
		} else {
			all = false;
			backwards = false;
		}
		// The path is required and at most three more arguments are allowed. For "lsrange -a /x k"
		// the count is 4 and argIndex is 2, so 2 < 4 and 2 + 4 >= 4 both pass.
		if (argIndex >= argCount || argIndex + 4 < argCount) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		final String path = Base.getString(arguments, argIndex, "");
		final String start = Base.getString(arguments, argIndex + 1, "");
		final String stop = Base.getString(arguments, argIndex + 2, "");
		// The limit falls back to "0" when it is not given. The getManual text documents 0 as no
		// limit.
		final String limit = Base.getString(arguments, argIndex + 3, "0");
		final int limitValue;
		try {
			// The limit is parsed before the path is resolved, so a bad limit fails without any
			// lookup.
			limitValue = Integer.parseInt(limit);
		} catch (final NumberFormatException e) {
			return ctx.vmRaise("invalid limit: " + limit);
		}

		final Entry entry = Storage.getRelative(ctx, path, null);
		if (entry == null) {
			return ctx.vmRaise("not found: " + path);
		}
		if (!entry.isContainer()) {
			return ctx.vmRaise("not a container: " + path);
		}
		final BaseList<Entry> children = entry.toContainer()
				.getContentRange(
						start.isEmpty()
								? null
								: start,
						stop.isEmpty()
								? null
								: stop,
						limitValue,
						backwards,
						all
								? TreeReadType.ANY
								: TreeReadType.ITERABLE)
				.baseValue();
		// A null range counts as empty and prints nothing.
		if (children != null) {
			for (final Entry child : children) {
				CommandLs.dumpEntry(console, child);
			}
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Prints a range of files in specified folder.";
	}

	@Override
	public String getManual() {

		return "Usage: lsrange [-ab] <path> [<start> [<stop> [<limit>]]]" + "\r\n" //
				+ "Prints the entries of the folder with keys from start (inclusive) to stop (exclusive), at most limit of them." + "\r\n" //
				+ "Empty start or stop is open, limit 0 is no limit." + "\r\n" //
				+ "To include hidden entries in result use -a option, to list in descending key order use -b option." //
		;
	}

	@Override
	public String getName() {

		return "lsrange";
	}
}
