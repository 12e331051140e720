package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;

/** A thread that runs jobs, each in its process: the queues fill {@link #ctx}, {@link #job} and
 * {@link #arg}, {@link #execute()} runs the job.
 */
abstract class ActTaskContextThread extends ContextThread<ExecProcess> {
	
	/** The job to run, null while idle */
	Function<Object, Object> job;
	
	/** The argument of the job */
	Object arg;
	
	ActTaskContextThread(final ThreadGroup group, final String name) {
		
		super( group, name );
	}
	
	/** Runs the job in its process, reports what it throws and forgets the job.
	 */
	final void execute() {
		
		try {
			this.job.apply( this.arg );
		} catch (final Throwable t) {
			Report.createReceiver( null ).event( "ACT", "JOB-FAILED", Format.Throwable.toText( "job: " + this.job, t ) );
		} finally {
			this.job = null;
			this.arg = null;
			this.ctx = null;
		}
	}
	
	@Override
	public String toString() {
		
		final Function<Object, Object> job = this.job;
		return job == null
				? "WAITING FOR TASK."
				: "TASK: " + job;
	}
}
