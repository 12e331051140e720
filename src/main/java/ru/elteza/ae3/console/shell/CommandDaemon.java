/*
 * Runs the rest of the command line as a shell command in a new daemon thread, under a process
 * created from the current one. It returns at once and does not wait for the command to finish.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.act.OneJobThread;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

final class CommandDaemon extends AbstractShellCommand {

	@Override
	public CommandDaemon clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		final int argumentsCount = arguments.length();
		if (1 >= argumentsCount) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		// Drops the word daemon itself, so "daemon cat /a" runs "cat /a" with an argv of two
		// entries.
		final BaseArray command = arguments.baseArraySlice(1, argumentsCount);
		final ExecProcess forkedCtx = Exec.createProcess(ctx, String.valueOf(command));
		final Thread thread = new OneJobThread(forkedCtx, (final BaseArray argv) -> {

			final ExecStateCode code = Shell.exec(forkedCtx, argv);
			if (code == ExecStateCode.ERROR) {
				// The calling command has already returned by this point, so a failure is reported
				// on the forked process's own console.
				forkedCtx.getConsole().error("daemon " + argv + ": " + forkedCtx.vmGetResultDetachable());
			}
			return code;
		}, command, "Daemon: " + command);
		// This must be set before start. A daemon thread does not keep the JVM running at exit.
		thread.setDaemon(true);
		thread.start();
		console.sendMessage("daemon started: " + thread.getName());
		return null;
	}

	@Override
	public String getDescription() {

		return "Executes a specified shell command in a daemon thread of its own.";
	}

	@Override
	public String getManual() {

		return "Usage: daemon <shell_command>" + "\r\n" //
				+ "Runs the command detached, in a daemon thread of its own, for commands that run long: the shell does not wait for it, nor does the program at exit." //
		;
	}

	@Override
	public String getName() {

		return "daemon";
	}
}
