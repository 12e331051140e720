/*
 * Copies an entry to a target path, or into a target container under the source's own key.
 * execCallImpl parses the -r option and the two paths, resolves the target and refuses to copy a
 * container into itself. The static copy method then walks the source and writes each entry by its
 * kind.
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

final class CommandCp extends AbstractShellCommand {

	/**
	 * Copies by kind. A container makes the target a container and copies each child into a
	 * same-keyed, same-mode element of it; otherwise binary, text or primitive content is set on
	 * the target.
	 */
	private static void copy(final Entry source, final Entry target) {

		if (source.isContainer()) {
			target.doSetContainer().baseValue();
			final BaseList<Entry> children = source.toContainer().getContentCollection(TreeReadType.ANY).baseValue();
			// A null child list counts as no children, which leaves an empty container at the
			// target.
			if (children != null) {
				for (final Entry child : children) {
					CommandCp.copy(child, target.toContainer().getContentElement(child.getKey(), child.getMode()).baseValue());
				}
			}
			return;
		}
		if (source.isBinary()) {
			target.doSetBinary(source.toBinary().getBinary()).baseValue();
			return;
		}
		if (source.isCharacter()) {
			target.doSetText(source.toCharacter().getText()).baseValue();
			return;
		}
		target.doSetPrimitive(source.toPrimitive().getPrimitiveGuid()).baseValue();
	}

	@Override
	public CommandCp clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;

		int argIndex = 1;
		final int argCount = arguments.length();

		// Only the first argument is checked for options. For example, "cp -r a b" has four
		// entries, so argIndex becomes 2 and 2 + 2 matches the count.
		final String options = Base.getString(arguments, argIndex, "");
		final boolean recurse;
		if (options.startsWith("-")) {
			recurse = Shell.calculateOptions(options).contains("r");
			argIndex++;
		} else {
			recurse = false;
		}

		if (argIndex + 2 != argCount) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		final String sourcePath = Base.getString(arguments, argIndex, "");
		final String targetPath = Base.getString(arguments, argIndex + 1, "");

		final Entry source = Storage.getRelative(ctx, sourcePath, null);
		if (source == null) {
			return ctx.vmRaise("not found: " + sourcePath);
		}
		if (source.isContainer() && !recurse) {
			return ctx.vmRaise("is a container (use -r): " + sourcePath);
		}
		final Entry existing = Storage.getRelative(ctx, targetPath, null);
		// When the target exists and is a container, the copy goes inside it under the source key.
		// Otherwise the target path itself becomes the copy.
		final Entry target = existing != null && existing.isContainer()
				? existing.toContainer().getContentElement(source.getKey(), source.getMode()).baseValue()
				: Storage.getRelativeTreeFile(ctx, targetPath);
		if (target == null) {
			return ctx.vmRaise("cannot create: " + targetPath);
		}
		// The appended slash stops a sibling with a shared prefix from matching. For source /a/b,
		// target /a/bc gives "/a/bc/", which does not start with "/a/b/"; target /a/b/c does, so
		// it is refused.
		if (source.isContainer() && (target.getLocation() + '/').startsWith(source.getLocation() + '/')) {
			return ctx.vmRaise("cannot copy a container into itself: " + sourcePath);
		}
		CommandCp.copy(source, target);
		return null;
	}

	@Override
	public String getDescription() {

		return "Copies a file or a folder.";
	}

	@Override
	public String getManual() {

		return "Usage: cp [-r] <source> <target>" + "\r\n" //
				+ "Copies the source to the target path, or into the target when it is a folder." + "\r\n" //
				+ "Use -r option to copy a folder with all it contains." //
		;
	}

	@Override
	public String getName() {

		return "cp";
	}
}
