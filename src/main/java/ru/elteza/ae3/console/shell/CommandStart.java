/*
 * Implements "start", which runs the rest of its arguments as a shell command in a forked process
 * launched in the background through Act.launch, then returns at once. Fork is the task body run
 * for that process. With a non-interactive console it just runs the command; with an interactive
 * one it wraps the console with a prefix so the background output can be told apart, and prints a
 * closing line with the outcome.
 */
package ru.elteza.ae3.console.shell;

import java.util.function.Function;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.console.ConsolePrefixed;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

public class CommandStart extends AbstractShellCommand {
	
	/**
	 * Holds the forked process, not the caller's, so console changes made in apply stay with the
	 * background job.
	 */
	private static class Fork implements Function<BaseArray, ExecStateCode> {
		private final ExecProcess ctx;

		Fork(final ExecProcess ctx) {
			
			this.ctx = ctx;
		}
		
		@Override
		public ExecStateCode apply(final BaseArray arg) {
			
			final ExecProcess ctx = this.ctx;
			final boolean interactive = ctx.getConsole().isInteractive();
			if (!interactive) {
				return Shell.exec(ctx, arg);
			}
			// The tag is the identity hash code of this Fork instance.
			final String prefix = "[" + System.identityHashCode(this) + "]";
			ctx.setConsole(new ConsolePrefixed(prefix, ctx.getConsole()));
			final Console console = ctx.getConsole();
			assert console != null;
			console.info("");
			final ExecStateCode retState = Shell.exec(ctx, arg);
			assert console != null;
			// An ERROR result also prints the process result; the last line reads "Exit <state>"
			// for any state other than null or NEXT, and "Done" otherwise, followed by the
			// command.
			if (retState == ExecStateCode.ERROR) {
				console.error("+ " + ctx.vmGetResultDetachable());
			}
			console.info("+ " + (retState != null && retState != ExecStateCode.NEXT
					? "Exit " + retState
					: "Done") + " \t" + arg);
			return retState;
		}

	}

	@Override
	public CommandStart clone() {
		
		return this;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
		
		final BaseArray arguments = ctx;
		final int argumentsCount = arguments.length();
		// At least one word must follow "start".
		if (1 >= argumentsCount) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		/**
		 * Start as passthrough command
		 */
		final BaseArray command = arguments.baseArraySlice(1, argumentsCount);
		// The forked process is created from the caller and named by the command's text form.
		final ExecProcess forkedCtx = Exec.createProcess(ctx, String.valueOf(command));
		Act.launch(forkedCtx, new Fork( forkedCtx), command);
		
		return null;
	}

	@Override
	public String getDescription() {
		
		return "Executes a specified shell command in a background task.";
	}

	@Override
	public String getManual() {
		
		return "Usage: start <shell_command>";
	}

	@Override
	public String getName() {
		
		return "start";
	}
}
