package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;

/** What an implementation of {@link Act} gives.
 */
public abstract class AbstractActImpl {
	
	/** Runs the job at once in this thread, in the given process.
	 *
	 * @param process the process to run the job in
	 * @param job the job
	 * @param argument the argument of the job
	 * @return what the job returns
	 * @throws Exception what the job throws */
	public abstract <A, R> R run(final ExecProcess process, final Function<A, R> job, final A argument) throws Exception;
	
	/** @return the number of jobs the engine is made to run at once */
	public abstract int getPeakLoad();
	
	/** @return the share of the peak load of one processor */
	public abstract int getThreadLoad();
}
