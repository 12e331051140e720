package ru.elteza.ae3.act;

/** A thread that carries the context its work runs in.
 *
 * @param <T> the type of the context */
public class ContextThread<T> extends Thread {
	
	/** The context of the work the thread does now */
	T ctx;
	
	/** @param group the group of the thread, null for the group of the current thread
	 * @param name the name of the thread; the thread is a daemon thread */
	public ContextThread(final ThreadGroup group, final String name) {
		
		super( group, name );
		this.setDaemon( true );
	}
	
	/** @return the context of the work the thread does now */
	public T getContext() {
		
		return this.ctx;
	}
}
