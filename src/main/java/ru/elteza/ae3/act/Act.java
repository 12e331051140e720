package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;

/** Background work: jobs run soon or later, and long-lived services, each in a process. A null
 * process stands for the process of the current thread.
 */
public final class Act {
	
	private static final ImplementAct IMPL = new ImplementAct();
	
	/** The number of jobs the engine is made to run at once */
	public static final int PEAK_LOAD = Act.IMPL.getPeakLoad();
	
	/** Closes the object given; what close() throws is thrown as a RuntimeException */
	public static final Function<AutoCloseable, Void> FUNCTION_CLOSE_CLOSEABLE = closeable -> {
		try {
			closeable.close();
		} catch (final Exception e) {
			throw new RuntimeException( e );
		}
		return null;
	};
	
	private static final Function<Runnable, Void> FUNCTION_RUN_RUNNABLE = runnable -> {
		runnable.run();
		return null;
	};
	
	/** Runs the job soon, in another thread.
	 *
	 * @param ctx the process to run the job in
	 * @param job the job
	 * @param arg the argument of the job */
	public static <A, R> void launch(final ExecProcess ctx, final Function<A, R> job, final A arg) {
		
		Act.IMPL.launch( ctx, job, arg );
	}
	
	/** Runs the job in another thread once the delay is over.
	 *
	 * @param ctx the process to run the job in
	 * @param job the job
	 * @param delay milliseconds */
	public static void later(final ExecProcess ctx, final Runnable job, final long delay) {
		
		Act.IMPL.later( ctx, Act.FUNCTION_RUN_RUNNABLE, job, delay );
	}
	
	/** Runs the job in another thread once the delay is over.
	 *
	 * @param ctx the process to run the job in
	 * @param job the job
	 * @param arg the argument of the job
	 * @param delay milliseconds */
	public static <A, R> void later(final ExecProcess ctx, final Function<A, R> job, final A arg, final long delay) {
		
		Act.IMPL.later( ctx, job, arg, delay );
	}
	
	/** Runs the service in a thread of its own.
	 *
	 * @param ctx the process to run the service in
	 * @param service the service */
	public static void launchService(final ExecProcess ctx, final ActService service) {
		
		Act.IMPL.launchService( ctx, service );
	}
	
	private Act() {
		
		// static
	}
}
