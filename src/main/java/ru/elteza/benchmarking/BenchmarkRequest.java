package ru.elteza.benchmarking;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Format;

/** A measured run of a job: the nanoseconds it took by the clock, the processor time of the
 * thread and the part of it spent in user mode, written to the console of a process. */
public final class BenchmarkRequest {
	private final ExecProcess ctx;

	private final String title;

	private final Function<ExecProcess, ExecStateCode> job;

	private final ExecProcess argument;

	/** @param ctx the process whose console gets the measures
	 * @param title what is measured
	 * @param job the job
	 * @param argument the process to run the job in */
	public BenchmarkRequest(final ExecProcess ctx, final String title, final Function<ExecProcess, ExecStateCode> job, final ExecProcess argument) {
		this.ctx = ctx;
		this.title = title;
		this.job = job;
		this.argument = argument;
	}

	/** Runs the job once and writes the measures.
	 *
	 * @return the state code of the job */
	public ExecStateCode run() {
		final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		final long cpuStart = threads.getCurrentThreadCpuTime();
		final long userStart = threads.getCurrentThreadUserTime();
		final long nanosStart = System.nanoTime();
		final ExecStateCode result = this.job.apply(this.argument);
		final long nanosEnd = System.nanoTime();
		final long cpuEnd = threads.getCurrentThreadCpuTime();
		final long userEnd = threads.getCurrentThreadUserTime();
		this.ctx.getConsole().sendMessage(this.title //
				+ ": code=" + result //
				+ ", continiousTicks=" + Format.Compact.toDecimal(nanosEnd - nanosStart) //
				+ ", cpuTicks=" + Format.Compact.toDecimal(cpuEnd - cpuStart) //
				+ ", userTicks=" + Format.Compact.toDecimal(userEnd - userStart));
		return result;
	}
}
