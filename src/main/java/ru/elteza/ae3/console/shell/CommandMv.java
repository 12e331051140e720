/*
 * Moves or renames an entry with doMoveRename, either into a target container under the source's
 * key or to the target path itself. It refuses an entry with no parent, a target that already
 * exists, and a move of an entry under its own location.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

final class CommandMv extends AbstractShellCommand {

	@Override
	public CommandMv clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		if (arguments.length() != 3) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		final String sourcePath = Base.getString(arguments, 1, "");
		final String targetPath = Base.getString(arguments, 2, "");

		final Entry source = Storage.getRelative(ctx, sourcePath, null);
		if (source == null) {
			return ctx.vmRaise("not found: " + sourcePath);
		}
		// An entry without a parent is refused before any target is resolved.
		if (source.getParent() == null) {
			return ctx.vmRaise("cannot move a root: " + sourcePath);
		}
		final Entry existing = Storage.getRelative(ctx, targetPath, null);
		final Entry target = existing != null && existing.isContainer()
				? existing.toContainer().getContentElement(source.getKey(), source.getMode()).baseValue()
				: Storage.getRelative(ctx, targetPath, source.getMode());
		if (target == null) {
			return ctx.vmRaise("cannot create: " + targetPath);
		}
		// Nothing is overwritten: any existing entry at the target stops the move.
		if (target.isExist()) {
			return ctx.vmRaise("already exists: " + targetPath);
		}
		// As in cp, the slash keeps /a/bc from counting as inside /a/b, while moving /a/b to
		// /a/b/c is refused.
		if ((target.getLocation() + '/').startsWith(source.getLocation() + '/')) {
			return ctx.vmRaise("cannot move a container into itself: " + sourcePath);
		}
		// Any result other than Boolean.TRUE, including null, is reported as a failed move.
		if (source.doMoveRename(target).baseValue() != Boolean.TRUE) {
			return ctx.vmRaise("cannot move: " + sourcePath + " to " + targetPath);
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Moves or renames a file or a folder.";
	}

	@Override
	public String getManual() {

		return "Usage: mv <source> <target>" + "\r\n" //
				+ "Moves the source to the target path, or into the target when it is a folder." + "\r\n" //
				+ "The folder of the target path must exist; an existing entry is not replaced." //
		;
	}

	@Override
	public String getName() {

		return "mv";
	}
}
