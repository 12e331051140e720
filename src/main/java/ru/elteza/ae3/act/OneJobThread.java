package ru.elteza.ae3.act;

import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;

/** A thread that runs one job in its process.
 */
public final class OneJobThread extends ActTaskContextThread {
	
	/** @param ctx the process to run the job in
	 * @param job the job
	 * @param arg the argument of the job
	 * @param name the name of the thread */
	public <A, R> OneJobThread(final ExecProcess ctx, final Function<A, R> job, final A arg, final String name) {
		
		this( ctx, null, job, arg, name );
	}
	
	@SuppressWarnings("unchecked")
	<A, R> OneJobThread(final ExecProcess ctx, final ThreadGroup group, final Function<A, R> job, final A arg, final String name) {
		
		super( group, name );
		this.ctx = ctx;
		this.job = (Function<Object, Object>) job;
		this.arg = arg;
	}
	
	@Override
	public final void run() {
		
		this.execute();
	}
}
