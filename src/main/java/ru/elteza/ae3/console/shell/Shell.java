package ru.elteza.ae3.console.shell;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecTracer;
import ru.elteza.ae3.exec.ExecStateCode;

/** The shell: the commands by name, and the runs of command lines. */
public final class Shell {
	private static final Map<String, ShellCommand> COMMANDS = new ConcurrentSkipListMap<>();

	static {
		ImplementConsoleShell.initialize();
		Shell.registerCommand(new CommandService());
		Shell.registerCommand(new CommandShell());
	}

	/** @param options the options as typed, "-abc"
	 * @return the letters of the options: "a", "b", "c" */
	public static Set<String> calculateOptions(final String options) {
		final Set<String> result = new HashSet<>();
		for (int i = 0; i < options.length(); ++i) {
			final char letter = options.charAt(i);
			if (letter != '-') {
				result.add(String.valueOf(letter));
			}
		}
		return result;
	}

	/** Runs a command line in the process: the command named by argument 0 gets the arguments as
	 * the process's argument list.
	 *
	 * @param ctx the process
	 * @param argv the command line
	 * @return the state code of the command: null or NEXT when it went well, ERROR with the error
	 *         in the result register of the process (a plain one when the command left none),
	 *         RETURN when the shell is to end */
	public static ExecStateCode exec(final ExecProcess ctx, final BaseArray argv) {
		final String name = Base.getString(argv, 0, "");
		final ShellCommand command = Shell.COMMANDS.get(name);
		if (command == null) {
			return ctx.vmRaise("Unknown command: " + name);
		}
		final ExecTracer tracer = ctx.getTracer();
		if (tracer != null) {
			tracer.traceCall(ctx, command, ctx.rb4CT, argv);
		}
		final BaseArray arguments = ctx.rb6CA;
		ctx.rb6CA = argv;
		ctx.ra0RB = BaseObject.UNDEFINED;
		try {
			final ExecStateCode code = command.clone().execCallImpl(ctx);
			return code == ExecStateCode.ERROR && ctx.ra0RB == BaseObject.UNDEFINED
				? ctx.vmRaise(name + ": failed")
				: code;
		} catch (final Exception e) {
			return ctx.vmRaise(e);
		} finally {
			ctx.rb6CA = arguments;
		}
	}

	/** @param ctx the process
	 * @param argv the command line
	 * @return the state code of the command, see {@link #exec(ExecProcess, BaseArray)} */
	public static ExecStateCode exec(final ExecProcess ctx, final String[] argv) {
		final BaseList<BaseObject> arguments = BaseObject.createArray(argv.length);
		for (final String argument : argv) {
			arguments.baseDefaultPush(Base.forString(argument));
		}
		return Shell.exec(ctx, arguments);
	}

	/** @return the commands by name, in the order of their names */
	public static Map<String, ShellCommand> getCommands() {
		return Shell.COMMANDS;
	}

	/** @param command a command to run by its name */
	public static void registerCommand(final ShellCommand command) {
		Shell.COMMANDS.put(command.getName(), command);
	}

	private Shell() {
		// static
	}
}
