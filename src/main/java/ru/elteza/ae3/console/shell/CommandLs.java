/*
 * A shell command that resolves one or more paths relative to the process. It prints a
 * non-container entry as a single line and lists a container's children page by page, each line
 * showing the key, its size or kind, the mode and the last-modified date.
 */
package ru.elteza.ae3.console.shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;
import ru.elteza.ae3.vfs.TreeReadType;

final class CommandLs extends AbstractShellCommand {
	/**
	 * PAD supplies the spaces that align keys, while the length of PAD_LENGTH is the column width
	 * keys are padded to.
	 */
	private static final String PAD = "                ";
	
	private static final String PAD_LENGTH = "                ";
	
	/**
	 * Children are read in pages of at most this many entries.
	 */
	private static final int PAGE_SIZE = 1024;
	
	static void dumpEntry(final Console console, final Entry item) {
		final String key = item.getKey();
		// Pad length is the column width minus the key length, clamped between 0 and the length of
		// PAD. With a 16-space column, a 5-character key gets 11 spaces and a key of 16 or more
		// characters gets none.
		final String pad = CommandLs.PAD.substring(
				0,
				Math.max(0, Math.min(
						CommandLs.PAD_LENGTH.length() - key.length(),
						CommandLs.PAD.length())));
		// The size column holds DIR for containers, the content length for binary or character
		// entries, and PRIM otherwise.
		console.sendMessage("\t"
				+ key
				+ pad
				+ '\t'
				+ (item.isContainer()
						? "DIR"
						: (item.isBinary()
								? String.valueOf(item.toBinary().getBinaryContentLength())
								: (item.isCharacter()
										? String.valueOf(item.toCharacter().getCharacterContentLength())
										: "PRIM")))
				+ '\t'
				+ item.getMode()
				+ '\t'
				+ Format.Compact.date(item.getLastModified()));
	}
	
	@Override
	public CommandLs clone() {
		return this;
	}
	
	/**
	 * Any argument starting with "-" resets all from whether its options contain "a", so the last
	 * option argument wins. The first path stays in entryName; a second path moves both into
	 * entryNames, and later paths are appended. With no path, "." is listed.
	 */
	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		final Console console = ctx.getConsole();
		String entryName = null;
		List<String> entryNames = null;
		boolean all = false;
		
		final BaseArray arguments = ctx;
		/* 1st is ls */
		for (int i = 1, length = arguments.length(); i < length; i++) {
			final String arg = Base.getString(arguments, i, "");
			if (arg.startsWith("-")) {
				all = Shell.calculateOptions(arg).contains("a");
				continue;
			}
			if (entryNames != null) {
				entryNames.add(arg);
				continue;
			}
			if (entryName == null) {
				entryName = arg;
				continue;
			}
			entryNames = new ArrayList<>(8);
			entryNames.add(entryName);
			entryNames.add(arg);
			entryName = null;
		}
		if (entryName == null) {
			entryName = ".";
		}
		
		for (final String name : entryNames == null
				? Collections.singleton(entryName)
				: entryNames) {
			
			final Entry entry = Storage.getRelative(ctx, name, null);
			
			// A missing path ends the whole command with ERROR and FALSE in ra0RB, even if earlier
			// paths were already printed.
			if (entry == null) {
				console.sendError("Not found!");
				ctx.ra0RB = BaseObject.FALSE;
				return ExecStateCode.ERROR;
			}
			
			assert entry.isExist() : "Have to exist - tree linkage mode value NULL used, should not create templates";
			
			if (!entry.isContainer()) {
				dumpEntry(console, entry);
				continue;
			}
			
			// The path header is printed only when several paths were given.
			if (entryNames != null) {
				console.sendMessage(name + ":");
			}
			
			String keyStart = null;
			boolean offset = false;
			for (;;) {
				// Each page asks for up to PAGE_SIZE children starting at keyStart, where null
				// means from the beginning. With -a, the read type is ANY instead of ITERABLE.
				final BaseList<Entry> children = (BaseList<Entry>) entry.toContainer()
				.getContentRange(
						keyStart,
						null,
						CommandLs.PAGE_SIZE,
						false,
						all
						? TreeReadType.ANY
						: TreeReadType.ITERABLE)
				.baseValue();
				if (children == null) {
					break;
				}
				final int length = children.length();
				if (length == 0) {
					break;
				}
				// A full page means more may follow, so the next page starts at the last key seen.
				// Because that page begins with the repeated key, index 0 is then skipped via
				// offset.
				final int start = offset
						? 1
						: 0;
				for (int i = start; i < length; ++i) {
					dumpEntry(console, children.get(i));
				}
				if (length == CommandLs.PAGE_SIZE) {
					offset = true;
					keyStart = children.get(length - 1).getKey();
					continue;
				}
				break;
			}
		}
		return ctx.vmSetCallResultTrue();
	}
	
	@Override
	public String getDescription() {
		return "Prints a list of files in specified folder.";
	}
	
	@Override
	public String getManual() {
		return "Usage: ls [-a] <path> [<path2> ...]\r\n" + //
				"Prints a list of files in specified folder(s) (current folder by default).\r\n" + //
				"To include hidden entries in result use -a option.";
	}
	
	@Override
	public String getName() {
		return "ls";
	}
	
}
