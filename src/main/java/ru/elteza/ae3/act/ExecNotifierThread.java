package ru.elteza.ae3.act;

import java.util.ArrayDeque;

import ru.elteza.ae3.exec.ExecProcess;

/** A thread that calls notifyAll() on the objects given, off the caller's thread.
 */
final class ExecNotifierThread extends ContextThread<ExecProcess> {
	
	private final ArrayDeque<Object> queue = new ArrayDeque<>();
	
	ExecNotifierThread(final ExecProcess ctx, final ThreadGroup group, final String name) {
		
		super( group, name );
		this.ctx = ctx;
	}
	
	/** @param object the object to call notifyAll() on */
	final void enqueue(final Object object) {
		
		synchronized (this.queue) {
			this.queue.addLast( object );
			this.queue.notify();
		}
	}
	
	@Override
	public final void run() {
		
		for (;;) {
			final Object object;
			synchronized (this.queue) {
				while (this.queue.isEmpty()) {
					try {
						this.queue.wait();
					} catch (final InterruptedException e) {
						return;
					}
				}
				object = this.queue.removeFirst();
			}
			synchronized (object) {
				object.notifyAll();
			}
		}
	}
}
