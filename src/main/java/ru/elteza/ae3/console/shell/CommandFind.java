/*
 * Prints the relative locations of all entries under each container path, depth first, with an
 * optional --list-limit=X capping how many are printed per path. Arguments are read left to right,
 * so a limit applies only to the paths after it. A missing path or one that is not a container
 * stops the command with ExecStateCode.ERROR.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.EntryContainer;
import ru.elteza.ae3.vfs.Storage;
import ru.elteza.ae3.vfs.TreeReadType;

public class CommandFind extends AbstractShellCommand {

	/**
	 * Largest number of entries requested from a container at once.
	 */
	private static final int PAGE_SIZE = 1024;

	@Override
	public CommandFind clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		/**
		 * arguments assumed
		 */
		final BaseArray arguments = ctx;
		final int length = arguments.length();
		int listLimit = Integer.MAX_VALUE;
		if (length < 2) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		for (int i = 1; i < length; ++i) {
			final String name = Base.getString(arguments, i, "");
			if (name.startsWith("--list-limit=")) {
				// A value that is not an integer makes Integer.parseInt throw
				// NumberFormatException.
				listLimit = Integer.parseInt(name.substring("--list-limit=".length()));
				continue;
			}
			final Entry entry = Storage.getRelative(ctx, name, null);
			if (entry == null) {
				console.setStateError();
				console.sendMessage("Not found!");
				console.setStateNormal();
				return ExecStateCode.ERROR;
			}

			if (!entry.isContainer()) {
				console.setStateError();
				console.sendMessage("not a container.");
				console.setStateNormal();
				return ExecStateCode.ERROR;
			}

			final String location = entry.getLocation();
			// cut skips the location and its separator: for "/a" or "/a/" it is 3, so the child
			// "/a/b" prints as "b".
			this.recursionCreateCollection(
					location.endsWith("/")
							? location.length()
							: location.length() + 1,
					entry.toContainer(),
					console,
					listLimit);
		}
		return null;
	}

	@Override
	public String getDescription() {

		return null;
	}

	@Override
	public String getManual() {

		return "Usage: find [--list-limit=X] <path> [<path2>...]";
	}

	@Override
	public String getName() {

		return "find";
	}

	private void recursionCreateCollection(final int cut, final EntryContainer entry, final Console console, final int listLimit) {

		// A limit of zero or below means no limit. The single-element array lets every recursion
		// level decrement one shared budget, created fresh for each path.
		this.recursionCreateCollection(cut, entry, console, new int[]{listLimit > 0 ? listLimit : Integer.MAX_VALUE});
	}

	private void recursionCreateCollection(final int cut, final EntryContainer entry, final Console console, final int[] listLimit) {

		/**
		 * assert
		 */
		assert cut >= 0 : "Invalid range!";
		/**
		 * variables
		 */
		String keyStart = null;
		int pageNumber = 0;
		BASE_LIST: for (;;) {
			pageNumber = 0;
			/**
			 *
			 * get page
			 */
			final BaseList<Entry> list = (BaseList<Entry>) entry.getContentRange(keyStart, null, Math.min(
					CommandFind.PAGE_SIZE,
					listLimit[0]), false, TreeReadType.ITERABLE).baseValue();

			final int current2 = list.length();
			if (current2 == 0) {
				break;
			}

			ENTRIES: for (;;) {
				final Entry child = list.get(pageNumber);
				final String location2 = child.getLocation();
				/**
				 * assert
				 */
				assert child != entry : "Entry contains itself as a child, entry=" + entry;
				assert location2.length() > cut : "Invalid location: " + location2 + ", cut=" + cut + ", child=" + child;

				/**
				 * body
				 */
				console.sendMessage(location2.substring(cut));


				--listLimit[0];

				// The walk descends only while budget remains; once the budget reaches zero, each
				// level breaks out after its recursive call returns.
				if (child.isContainer() && listLimit[0] > 0) {
					this.recursionCreateCollection(cut, child.toContainer(), console, listLimit);
				}

				/**
				 * advance
				 */

				if (listLimit[0] <= 0) {
					break BASE_LIST;
				}

				// As in du, the last entry of a page is not visited here and its key starts the
				// next request. With a limit of 2 and two children, child 0 is printed and the
				// next request, starting at child 1's key, asks for a single entry. Printing that
				// entry spends the rest of the budget and ends the walk.
				if (pageNumber >= current2 - 2) {
					if (current2 == 1) {
						break BASE_LIST;
					}
					keyStart = list.get(pageNumber + 1).getKey();
					continue BASE_LIST;
				}
				++pageNumber;
				continue ENTRIES;
			}
		}
	}
}
