package ru.elteza.ae3.exec;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The queue of processes that are ready to run.
 * @param <T> the process type */
public final class ExecQueue<T extends ExecProcessTEMP<T>> {
	private final LinkedBlockingQueue<T> ready = new LinkedBlockingQueue<>();

	/** @param ms how long to wait
	 * @return the next process ready to run, null when none came in time
	 * @throws InterruptedException when interrupted */
	public T nextActiveProcess(final long ms) throws InterruptedException {
		return this.ready.poll(ms, TimeUnit.MILLISECONDS);
	}
}
