/*
 * Joins the arguments after the command name with single spaces and sends them as one console
 * message; a leading -n is consumed as a flag.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandEcho extends AbstractShellCommand {

	@Override
	public CommandEcho clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		/**
		 * arguments assumed
		 */
		final BaseArray arguments = ctx;

		final boolean newline;
		String echo;

		final int length = arguments.length();
		// "echo" sends an empty message, "echo -n" sends nothing, and "echo a b" and "echo -n a b"
		// both send "a b".
		if (length < 2) {
			newline = true;
			echo = null;
		} else {
			final int base;
			final String flag = Base.getString(arguments, 1, "");
			// Only index 1 is checked, so a -n in any later position is echoed as text.
			if (flag.equals("-n")) {
				newline = false;
				base = 2;
			} else {
				newline = true;
				base = 1;
			}
			if (length == base) {
				echo = null;
			} else if (length == base + 1) {
				echo = Base.getString(arguments, base, "");
			} else {
				final StringBuilder sb = new StringBuilder();
				for (int i = base; i < length; ++i) {
					if (i > base) {
						sb.append(' ');
					}
					sb.append(Base.getString(arguments, i, ""));
				}
				echo = sb.toString();
			}
		}

		final Console console = ctx.getConsole();
		if (echo != null) {
			console.sendMessage(echo);
		}
		// The empty message is sent only when there is no text and no -n; when there is text, -n
		// changes nothing here.
		if (newline && echo == null) {
			console.sendMessage("");
		}
		return null;
	}

	@Override
	public String getDescription() {

		return "Write arguments to the standard output.";
	}

	@Override
	public String getManual() {

		return "Usage: echo [-n] [string ...]\r\nPrints all arguments to the standard output separated by space (32 decimal) followed by newline (CRLF).\r\nTo omit newline (CRLF) use -n option.";
	}

	@Override
	public String getName() {

		return "echo";
	}
}
