/*
 * Runs another shell command with an execution tracer installed on the process, or inside a
 * benchmark request, and then reports how long it took. The leading option letters choose the
 * mode: "-b" benchmarks, and the letters that Tracer.createTracer understands build a Tracer. The
 * old tracer of the process is put back once the command finishes. When debug stats are on, the
 * Tracer is scheduled to dump itself every second until the finally block clears its stats map.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ExecTracer;
import ru.elteza.ae3.help.Format;
import ru.elteza.benchmarking.BenchmarkRequest;

/** Implementation of the 'trace' shell command */
public class CommandTrace extends AbstractShellCommand {
	
	/**
	 * Returns the same instance; the class declares no fields of its own.
	 */
	@Override
	public CommandTrace clone() {
		
		return this;
	}
	
	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole();
		// Works on a list built from the process arguments, so shifting options off it leaves the
		// command to run; the later "--sample-all" branch still reads the original arguments from
		// ctx.
		final BaseList<?> args = BaseObject.createArray(ctx);
		
		args.baseDefaultShift();
		
		{
			final BaseObject zero = args.baseGetFirst(BaseObject.UNDEFINED);
			// With no arguments left, test is empty and no branch below counts it as an option.
			final String test = zero == BaseObject.UNDEFINED
					? ""
					: zero.baseToJavaString();
			final boolean benchmark;
			final Tracer tracer;
			if (test.equals("-b")) {
				benchmark = true;
				tracer = null;
				// Only an exact "-b" is dropped here; any other option word is consumed by
				// createTracer instead.
				args.baseDefaultShift();
			} else {
				tracer = Tracer.createTracer(console, args);
				// A combined word such as "-cb" also asks for a benchmark, but createTracer has
				// already built a tracer from its 'c', so the check below rejects it.
				benchmark = test.length() > 1 && test.charAt(0) == '-' && test.charAt(1) != '-' && test.indexOf('b') != -1;
			}
			
			if (benchmark && tracer != null) {
				return ctx.vmRaise("cannot trace and benchmark at the same time!");
			}
			if (!benchmark && tracer == null) {
				return ctx.vmRaise("Must either trace, either benchmark!");
			}
			
			// next can be 'trace --sample-all'
			if (args.isEmpty()) {
				// The options were consumed but no command follows them.
				console.sendMessage(this.getManual());
				return ExecStateCode.ERROR;
			}
			
			// 'trace [-cCdsS] --sample-all' samples all processes: psample with the same options
			if (tracer != null && "--sample-all".equals(Base.getString(args, 0, ""))) {
				// Only "--sample-all" remains in args, so the new array has one slot per original
				// argument except that word; e.g. ctx ["trace","-c","--sample-all"] gives length
				// 3-1=2 and the command ["psample","-c"].
				final String[] sample = new String[ctx.length() - args.length()];
				sample[0] = "psample";
				for (int i = 1; i < sample.length; ++i) {
					sample[i] = Base.getString(ctx, i, "");
				}
				return Shell.exec(ctx, sample);
			}
			
			if (tracer != null && tracer.doStatsDebug) {
				// Starts the periodic stats dump; it stops itself once statsDebug is set to null
				// in the finally block below.
				Act.later(ctx, tracer, 1000L);
			}
			
			final ExecTracer tracerOld = ctx.setTracer(tracer);
			try {
				// Wall-clock millis give the calendar period, while nanoTime gives a monotonic
				// tick count that clock changes do not affect.
				final long millisStart = System.currentTimeMillis();
				final long nanosStart = System.nanoTime();
				
				final ExecStateCode result = benchmark
						? new BenchmarkRequest(ctx, "TRACE-BENCHMARK: " + args, c1 -> {
							
							return Shell.exec(c1, args);
						}, ctx).run()
						: Shell.exec(ctx, args);
				
				final long nanosEnd = System.nanoTime();
				final long millisEnd = System.currentTimeMillis();
				
				console.sendMessage("trace time: calendarTime=" + Format.Compact.toPeriod(millisEnd - millisStart) + ", continiousTicks=" + Format.Compact.toDecimal(nanosEnd - nanosStart));
				
				return result;
			} finally {
				if (tracer != null) {
					// Clearing the map makes the next scheduled Tracer.run return without
					// rescheduling itself.
					tracer.statsDebug = null;
				}
				// Runs even when the command throws, so a tracer never outlives this call on the
				// process.
				ctx.setTracer(tracerOld);
			}
		}
	}
	
	@Override
	public String getDescription() {
		
		return "Executes a specified shell command while tracing it's execution.";
	}
	
	@Override
	public String getManual() {
		
		return "Usage: trace [-bcCds] <shell_command>\r\n Use -b for benchmark.\r\n Use -c to trace calls.\r\n Use -C to trace calls (detailed arguments, slow, implies '-c' option).\r\n Use -d to trace debug.\r\n Use -s for debug stats.\r\n Use -S do not reset stats counters on each dump (cumulative stats, implies '-s' option).\r\n Replace shell_command with '--sample-all' to take a sample of all current processes.";
	}
	
	@Override
	public String getName() {
		
		return "trace";
	}

}
