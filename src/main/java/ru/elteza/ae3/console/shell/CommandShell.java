/*
 * An interactive shell command that reads console lines, splits each into arguments and runs them
 * through Shell.exec in the same process. It goes on until input ends or a command returns RETURN,
 * and it prints errors without stopping.
 */
package ru.elteza.ae3.console.shell;

import java.util.ArrayList;
import java.util.List;

import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandShell extends AbstractShellCommand {

	/** @param line a command line
	 * @return its arguments: blanks part them, quotes (' or ") keep blanks in them; null when a
	 *         quote is not closed */
	static List<String> split(final String line) {

		final List<String> result = new ArrayList<>();
		final StringBuilder argument = new StringBuilder();
		boolean inArgument = false;
		char quote = 0;
		for (int i = 0; i < line.length(); ++i) {
			final char c = line.charAt(i);
			// Inside quotes every character is kept as it is, blanks and the other quote sign
			// included.
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					argument.append(c);
				}
				continue;
			}
			if (c == '"' || c == '\'') {
				quote = c;
				// Marking the argument on the opening quote lets an empty pair '' yield an empty
				// argument.
				inArgument = true;
				continue;
			}
			if (Character.isWhitespace(c)) {
				if (inArgument) {
					result.add(argument.toString());
					argument.setLength(0);
					inArgument = false;
				}
				continue;
			}
			argument.append(c);
			inArgument = true;
		}
		if (quote != 0) {
			// Arguments gathered so far are dropped.
			return null;
		}
		if (inArgument) {
			result.add(argument.toString());
		}
		return result;
	}

	@Override
	public CommandShell clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		for (;;) {
			final String line = console.readString("> ");
			// A null line means the input has ended, and this ends the shell normally.
			if (line == null) {
				return null;
			}
			final List<String> arguments = CommandShell.split(line);
			if (arguments == null) {
				console.setStateError();
				console.sendMessage("unclosed quote: " + line);
				console.setStateNormal();
				continue;
			}
			// Blank lines are skipped without running anything.
			if (arguments.isEmpty()) {
				continue;
			}
			final ExecStateCode code = Shell.exec(ctx, arguments.toArray(new String[arguments.size()]));
			// Only RETURN ends the loop; null and NEXT go on to the next line.
			if (code == ExecStateCode.RETURN) {
				return null;
			}
			if (code == ExecStateCode.ERROR) {
				console.setStateError();
				// Shell.exec makes sure an ERROR always leaves an error in the result register, so
				// there is always a message to print.
				console.sendMessage(ctx.vmGetResultImmediate().baseToJavaString());
				console.setStateNormal();
			}
		}
	}

	@Override
	public String getDescription() {

		return "Reads commands from the console and runs them, until 'exit' or the end of input.";
	}

	@Override
	public String getManual() {

		return "Usage: shell" + "\r\n" //
				+ "Reads command lines from the console and runs them, until 'exit' or the end of input." + "\r\n" //
				+ "Arguments are separated by blanks; quote an argument (\"...\" or '...') to keep blanks in it." //
		;
	}

	@Override
	public String getName() {

		return "shell";
	}
}
