/*
 * Prints one line for each file path: its digest in hex, two spaces, then the path. Binary entries
 * are digested through their own getMessageDigest. Text and primitives are first turned into a
 * string and its UTF-8 bytes are digested with Engine.getMessageDigestInstance.
 */
package ru.elteza.ae3.console.shell;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.ae3.vfs.Storage;

final class CommandMd5 extends AbstractShellCommand {

	@Override
	public CommandMd5 clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		final int argCount = arguments.length();
		if (argCount < 2) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		for (int i = 1; i < argCount; i++) {
			final String path = Base.getString(arguments, i, "");
			final Entry entry = Storage.getRelative(ctx, path, null);
			if (entry == null) {
				return ctx.vmRaise("not found: " + path);
			}
			// A container has no content to digest, so it stops the run with an error.
			if (entry.isContainer()) {
				return ctx.vmRaise("is a container: " + path);
			}
			// A primitive is digested in its String.valueOf form, so a number 1.0 is digested as
			// the UTF-8 bytes of "1.0", not as raw bytes.
			final byte[] digest = entry.isBinary()
					? entry.toBinary().getBinary().getMessageDigest().digest()
					: Engine.getMessageDigestInstance().digest((entry.isCharacter()
							? entry.toCharacter().getText().toString()
							: String.valueOf(entry.toPrimitive().getPrimitiveValue())).getBytes(StandardCharsets.UTF_8));
			// HexFormat.of() gives lowercase hex with two digits per byte and no separators.
			console.sendMessage(HexFormat.of().formatHex(digest) + "  " + path);
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Prints MD5 digests of files.";
	}

	@Override
	public String getManual() {

		return "Usage: md5 <path> [<path2> ...]" + "\r\n" //
				+ "Prints the MD5 digest of each file: of its bytes, of the UTF-8 bytes of a text or of a primitive's value." //
		;
	}

	@Override
	public String getName() {

		return "md5";
	}
}
