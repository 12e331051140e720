/*
 * Implements "psample", which installs a Tracer built from the option arguments as the global
 * ExecProcess tracer for five seconds, then restores the previous tracer. When the tracer's
 * debug-stats flag is set, it is also scheduled through Act.later to run one second later. A null
 * tracer or any argument left in the list prints the manual and returns ERROR.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ExecTracer;

public class CommandPsample extends AbstractShellCommand {
	
	@Override
	public CommandPsample clone() {
		
		return this;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
		// Works on a copy of the process arguments; baseDefaultShift drops the command name, and
		// the isEmpty test after createTracer treats any argument still in the list as invalid
		// input.
		final BaseList<?> arguments = BaseObject.createArray(ctx);
		arguments.baseDefaultShift();
		final Tracer tracer = Tracer.createTracer(console, arguments);
		if (tracer != null && arguments.isEmpty()) {
			if (tracer.doStatsDebug) {
				Act.later(ctx, tracer, 1000L);
			}
			final ExecTracer old = ExecProcess.setTracerStatic(tracer);
			try {
				Thread.sleep(5000L);
			} catch (final InterruptedException e) {
				return ctx.vmRaise("Interrupted");
			} finally {
				tracer.statsDebug = null;
				ExecProcess.setTracerStatic(old);
			}
			return null;
		}
		console.sendMessage(getManual());
		return ExecStateCode.ERROR;
	}

	@Override
	public String getDescription() {
		
		return "Samples VM statistics.";
	}

	@Override
	public String getManual() {
		
		return "Usage: psample [-bcCds]" + "\r\n" //
				+ " Use -c to trace calls." + "\r\n" //
				+ " Use -C to trace calls (detailed arguments, slow, implies '-c' option)." + "\r\n" //
				+ " Use -d to trace debug." + "\r\n" //
				+ " Use -s for debug stats." + "\r\n" //
				+ " Use -S do not reset stats counters on each dump (cumulative stats, implies '-s' option)." //
		;
	}
	
	@Override
	public String getName() {
		
		return "psample";
	}
}
