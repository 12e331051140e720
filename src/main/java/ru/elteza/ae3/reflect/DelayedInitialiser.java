package ru.elteza.ae3.reflect;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Reflects the classes queued to it, one by one, in a thread of its own: a class needed only to
 * convert values is reflected there, so the class that needs it does not wait for it. Who reads a
 * member of a queued class waits until it is done. */
final class DelayedInitialiser implements Runnable {
	private final ArrayDeque<ValueReflectionImpl<?>> queue = new ArrayDeque<>();

	private Thread thread;

	/** @param reflection a reflection to initialise */
	synchronized void add(final ValueReflectionImpl<?> reflection) {
		this.queue.add(reflection);
		if (this.thread == null) {
			this.thread = new Thread(this, "AE3-ReflectInit");
			this.thread.setDaemon(true);
			this.thread.start();
		}
		this.notifyAll();
	}

	/** @param reflection a reflection
	 * @return true when it was queued and is not any more: the caller initialises it */
	synchronized boolean remove(final ValueReflectionImpl<?> reflection) {
		for (final Iterator<ValueReflectionImpl<?>> i = this.queue.iterator(); i.hasNext();) {
			if (i.next() == reflection) {
				i.remove();
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		for (;;) {
			final ValueReflectionImpl<?> reflection;
			synchronized (this) {
				while (this.queue.isEmpty()) {
					try {
						this.wait();
					} catch (final InterruptedException e) {
						return;
					}
				}
				reflection = this.queue.poll();
			}
			try {
				reflection.initialize();
			} catch (final RuntimeException e) {
				// that class stays uninitialised, the others go on
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
		}
	}
}
