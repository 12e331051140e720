/*
 * Reports where the engine's seven folders live and the capacity of the file systems that hold
 * them, printed as one structure in ECMAScript source. Under "ae3" each short folder name maps to
 * its absolute path and file store name; under "host" each file system appears once with its roots
 * and its file stores' type, writability and total, usable and unallocated space. The optional -h
 * argument switches amounts from raw longs to compact strings. An IOException from a file-store
 * query is raised through the process context.
 */
package ru.elteza.ae3.console.shell;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.ecma.Ecma;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Create;
import ru.elteza.ae3.help.Format;

public class CommandDf extends AbstractShellCommand {

	/**
	 * Pairs the key used in the "ae3" map with the folder it describes.
	 */
	static class CheckItem {

		final String shortName;

		final File folder;

		CheckItem(final String shortName, final File folder) {
			this.shortName = shortName;
			this.folder = folder;
		}
	}

	/**
	 * With human set, returns a string holding the compact form followed by the exact count in
	 * parentheses, e.g. 2048 gives the compact text then " (2048)"; otherwise returns the raw
	 * long.
	 */
	private static final BasePrimitive<?> formatAmount(final boolean human, final long bytes) {

		return human
				? Base.forString(Format.Compact.toBytes(bytes) + " (" + bytes + ")")
				: Base.forLong(bytes);
	}

	@Override
	public CommandDf clone() {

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
		final boolean human;
		// Arguments past index 1 are ignored; an unknown second argument prints the manual and
		// returns null without listing anything.
		if (length < 2) {
			human = false;
		} else {
			final String mode = Base.getString(arguments, 1, "");
			if ("-h".equals(mode)) {
				human = true;
			} else {
				console.sendMessage(this.getManual());
				return null;
			}
		}

		// Sent before any store is read, so it still appears when an IOException later aborts the
		// listing.
		console.sendMessage("Disk usage information:");

		try {
			final BaseMap result = BaseObject.createObject();
			{
				final BaseMap pathList = BaseObject.createObject();
				result.baseDefine("ae3", pathList);

				final BaseList<Object> stores = BaseObject.createArray();
				result.baseDefine("host", stores);

				{
					// Roots seen so far, shared across all folders so that a file system reached
					// through several folders is described only once.
					final Map<Path, Path> fileSystemChecklist = Create.tempMap();
					ITEMS: for (final CheckItem item : new CheckItem[] {
							new CheckItem("public", Engine.PATH_PUBLIC),
							new CheckItem("shared", Engine.PATH_SHARED),
							new CheckItem("protected", Engine.PATH_PROTECTED),
							new CheckItem("private", Engine.PATH_PRIVATE),
							new CheckItem("cache", Engine.PATH_CACHE),
							new CheckItem("logs", Engine.PATH_LOGS),
							new CheckItem("temp", Engine.PATH_TEMP),
					}) {
						final String shortName = item.shortName;
						final File folder = item.folder;
						{
							// Files.getFileStore throws IOException for a folder that does not
							// exist, which ends the whole command through the catch below.
							final BaseObject pathInfo = BaseObject.createObject()
									.putAppend("path", folder.getAbsolutePath())
									.putAppend("store", Files.getFileStore(folder.toPath()).name());
							pathList.baseDefine(shortName, pathInfo);
						}
						{
							final Path item2 = folder.toPath();
							final FileSystem fileSystem = item2.getFileSystem();
							/**
							 * a file system is reported only once: skip it when any
							 * of its roots was already seen
							 */
							for (final Path path : fileSystem.getRootDirectories()) {
								// put returns the earlier value for a root already present. The
								// jump to the next folder comes after this folder's "ae3" entry
								// was added, so "ae3" lists all seven. File.toPath yields paths on
								// the default file system, so when it has a root, only the first
								// folder adds a "host" entry.
								if (fileSystemChecklist.put(path, path) != null) {
									continue ITEMS;
								}
							}
							final BaseObject fs = BaseObject.createObject();
							stores.baseDefaultPush(fs);

							final BaseList<Object> rootDirectories = BaseObject.createArray();
							fs.baseDefine("roots", rootDirectories);

							for (final Path root : fileSystem.getRootDirectories()) {
								rootDirectories.baseDefaultPush(Base.forString(root.toAbsolutePath().toString()));
							}

							final BaseList<Object> fileStores = BaseObject.createArray();
							fs.baseDefine("stores", fileStores);
							for (final FileStore store : fileSystem.getFileStores()) {
								fileStores.baseDefaultPush(BaseObject.createObject()
										.putAppend("name", store.name())
										.putAppend("type", store.type())
										.putAppend("writable", !store.isReadOnly())
										.putAppend("total", CommandDf.formatAmount(human, store.getTotalSpace()))
										.putAppend("usable", CommandDf.formatAmount(human, store.getUsableSpace()))
										.putAppend("free", CommandDf.formatAmount(human, store.getUnallocatedSpace())));
							}
						}
					}
				}
			}
			console.sendMessage(Ecma.toEcmaSource(result, true, 0));
			return null;
		} catch (final IOException e) {
			return ctx.vmRaise(e);
		}
	}

	@Override
	public String getDescription() {

		return "Shows storage information";
	}

	@Override
	public String getName() {

		return "df";
	}

	@Override
	public String getManual() {

		return "Usage: df [-h]";
	}
}
