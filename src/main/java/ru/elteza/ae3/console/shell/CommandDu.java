/*
 * Computes the stored size for each path argument in the virtual storage. A non-container entry is
 * measured directly. A container is walked recursively in pages of up to 1024 children, summing
 * content lengths into one Counter and a per-level figure into another, then a summary line gives
 * bytes, file count and collection count. Paths are handled in order, and the first one not found
 * stops the command with ExecStateCode.ERROR after the earlier lines were printed.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.EntryContainer;
import ru.elteza.ae3.vfs.Storage;
import ru.elteza.ae3.vfs.TreeReadType;
import ru.elteza.util.Counter;

public class CommandDu extends AbstractShellCommand {

	/**
	 * For example, 5000 prints the compact form of 5000 followed by " (5000)".
	 */
	private static final String formatAmount(final long bytes) {

		return Format.Compact.toBytes(bytes) + " (" + bytes + ")";
	}

	@Override
	public CommandDu clone() {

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
		if (length < 2) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		for (int i = 1; i < length; ++i) {
			final String name = Base.getString(arguments, i, "");
			final Entry entry = Storage.getRelative(ctx, name, null);
			if (entry == null) {
				console.setStateError();
				console.sendMessage("Not found!");
				console.setStateNormal();
				return ExecStateCode.ERROR;
			}

			final String location = entry.getLocation();
			if (!entry.isContainer()) {
				// A primitive entry is measured by the bytes its GUID takes when written, a binary
				// one by its content length.
				final long files = entry.isPrimitive()
						? Guid.writeGuidByteCount(entry.toPrimitive().getPrimitiveGuid())
						: entry.toBinary().getBinaryContentLength();
				console.sendMessage(location + "\t" + CommandDu.formatAmount(files) + " bytes");
				continue;
			}

			final Counter files = new Counter();
			final Counter folders = new Counter();
			// cut is the location length plus a separator, so "/data" and "/data/" both give 6;
			// here it is only checked by assertions against child locations.
			this.recursionCalculateCollection(
					location.endsWith("/")
							? location.length()
							: location.length() + 1,
					entry.toContainer(),
					files,
					folders,
					console);
			console.sendMessage(
					location + "\t" + CommandDu.formatAmount(files.longValue()) + " bytes in "
							+ Format.Compact.toDecimal(files.getCount()) + " (" + files.getCount()
							+ ")" + " files and "
							+ Format.Compact.toDecimal(folders.getCount()) + " (" + folders.getCount()
							+ ")" + " collections ");
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Shows calculated disk usage";
	}

	@Override
	public String getManual() {

		return "Usage: du <path> [<path2>...]";
	}

	@Override
	public String getName() {

		return "du";
	}

	/**
	 * The two counters are shared down the whole recursion, so every nested container adds to the
	 * same objects.
	 */
	private void recursionCalculateCollection(
			final int cut,
			final EntryContainer entry,
			final Counter counterFiles,
			final Counter counterFolders,
			final Console console) {

		/**
		 * assert
		 */
		assert cut >= 0 : "Invalid range!";
		/**
		 * variables
		 */
		String keyStart = null;
		int pageNumber = 0;
		int collections = 0;
		final int limit = 1024;
		BASE_LIST: for (;;) {
			// Adds the index reached on the page just left; the index is reset before each fetch,
			// and the sum is registered once into counterFolders when this container is done.
			collections += pageNumber;
			pageNumber = 0;
			/**
			 *
			 * get page
			 */
			final BaseList<Entry> list = (BaseList<Entry>) entry.getContentRange(keyStart, null, limit, false, TreeReadType.PERSISTENT).baseValue();

			final int current2 = list.length();
			// An empty page ends this container, including a container with no children.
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
				if (child.isContainer()) {
					this.recursionCalculateCollection(
							cut,
							child.toContainer(),
							counterFiles,
							counterFolders,
							console);
				} else {
					final long contentLength = child.isPrimitive()
							? Guid.writeGuidByteCount(child.toPrimitive().getPrimitiveGuid())
							: child.toBinary().getBinaryContentLength();
					counterFiles.register(contentLength);
				}
				/**
				 * advance
				 */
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
		/**
		 * body
		 */
		counterFolders.register(collections);
	}

}
