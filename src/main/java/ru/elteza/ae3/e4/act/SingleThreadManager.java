package ru.elteza.ae3.e4.act;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.console.ConsoleStdio;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.help.Format;

/** A queue of tasks and the service loop that runs them, one at a time in each thread that runs
 * the loop.
 *
 * @param <T> the type of the tasks
 * @param <W> the type of the workers */
final class SingleThreadManager<T extends Task<?>, W extends Worker<T>> implements ActService {
	private final String name;

	private final ObjectSource<W> workerSource;

	private final ObjectTarget<W> workerRecycler;

	private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();

	private volatile boolean stopped;

	/** @param name the name
	 * @param workerSource where workers come from
	 * @param workerRecycler where workers go back to */
	SingleThreadManager(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
		this.name = name;
		this.workerSource = workerSource;
		this.workerRecycler = workerRecycler;
	}

	/** @param task the task to run */
	void enqueue(final T task) {
		this.queue.add(task);
	}

	/** Ends the loops; the tasks not run yet are dropped. */
	void stopLoops() {
		this.stopped = true;
		this.queue.clear();
	}

	@Override
	public boolean main() throws Throwable {
		if (this.stopped) {
			return false;
		}
		// waits a little at a time, so that a stop ends the loop soon
		final T task = this.queue.poll(250L, TimeUnit.MILLISECONDS);
		if (task != null && !this.stopped) {
			AbstractManagerService.runTask(this.workerSource, this.workerRecycler, task);
		}
		return !this.stopped;
	}

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public boolean stop() {
		return true;
	}

	@Override
	public boolean unhandledException(final Throwable t) {
		ConsoleStdio.INSTANCE.sendError(Format.Throwable.toText("Manager " + this.name + ": task failed", t));
		return !this.stopped;
	}

	@Override
	public String toString() {
		return "Manager " + this.name;
	}
}
