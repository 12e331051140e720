/*
 * Implements "throw", a test command that produces one of three failures chosen by options: j
 * throws a Java RuntimeException with a nested cause, o throws a plain string object through the
 * VM, and with neither it raises a VM error. Giving j and o together is refused with a syntax
 * error.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

class CommandThrow extends AbstractShellCommand {

	@Override
	public CommandThrow clone() {
		
		return this;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		final String options = Base.getString(arguments, 1, "");
		// A non-empty first argument without a dash is refused; an empty one passes through and
		// selects the default VM error.
		if (options.length() > 0 && !options.startsWith("-")) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		final boolean mode0 = Shell.calculateOptions(options).contains("j");
		final boolean mode1 = Shell.calculateOptions(options).contains("o");
		if (mode0) {
			if (mode1) {
				return ctx.vmRaiseSyntax("cannot be both: object and exception!");
			}
			// Thrown straight out of execCallImpl rather than returned as a state, so it travels
			// as an ordinary Java exception.
			throw new RuntimeException("thrown exception: generated", new RuntimeException("thrown exception: enclosed"));
		}
		if (mode1) {
			return ctx.vmThrow(Base.forString("vm-thrown object"));
		}
		return ctx.vmRaise("vm-raised error");
	}

	@Override
	public String getDescription() {
		return "throws test exception";
	}

	@Override
	public String getManual() {
		return "Usage: throw [-eo]" + "\r\n" //
				+ "Throws error." + "\r\n" //
				+ "By default it raises VM error, use -j to throw a java exception, use -o to throw an object (non-error object)." //
		;
	}

	@Override
	public String getName() {
		return "throw";
	}
}
