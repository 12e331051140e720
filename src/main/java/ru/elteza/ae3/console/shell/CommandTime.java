/*
 * Implements "time": runs the remaining arguments as a shell command in the same process through
 * Shell.exec, then prints the wall-clock difference as a period and the System.nanoTime difference
 * as a plain number. The command's own state is returned. With no command it prints a zero period
 * and returns null.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Format;

public class CommandTime extends AbstractShellCommand {
	
	@Override
	public CommandTime clone() {

		return this;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		final int argumentsCount = arguments.length();
		if (1 >= argumentsCount) {
			console.sendMessage(Format.Compact.toPeriod(0L));
			return null;
		}
		// The clocks are read in one order before and the reverse order after, so each pair
		// brackets only the command; currentTimeMillis can jump with clock changes, while nanoTime
		// is monotonic.
		final long realTimeBefore = System.currentTimeMillis();
		final long timeBefore = System.nanoTime();
		
		final BaseArray command = arguments.baseArraySlice(1, argumentsCount);
		final ExecStateCode rv = Shell.exec(ctx, command);
		
		final long timeAfter = System.nanoTime();
		final long realTimeAfter = System.currentTimeMillis();
		console.sendMessage("time: "//
				+ "calendarTime=" + Format.Compact.toPeriod(realTimeAfter - realTimeBefore) //
				+ ", continiousTicks=" + Format.Compact.toDecimal(timeAfter - timeBefore)//
		);
		return rv;
	}

	@Override
	public String getDescription() {

		return "Executes a specified shell command and measures the amount of time it took.";
	}

	@Override
	public String getManual() {

		return "Usage: time <shell_command>";
	}

	@Override
	public String getName() {

		return "time";
	}
}
