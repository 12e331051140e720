package ru.elteza.ae3.e4.act;

import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;

/** Runs tasks in the thread that gives them, on one worker taken when created and given back when
 * stopped.
 *
 * @param <T> the type of the tasks
 * @param <W> the type of the worker */
final class UniworkerInlineManagerService<T extends Task<?>, W extends Worker<T>> extends AbstractManagerService<T> {
	private final W worker;

	private final ObjectTarget<W> workerRecycler;

	/** @param name the name
	 * @param workerSource where the worker comes from
	 * @param workerRecycler where the worker goes back to */
	UniworkerInlineManagerService(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
		super(name);
		this.worker = workerSource.next();
		this.workerRecycler = workerRecycler;
		if (this.worker == null) {
			super.stop();
			throw new IllegalStateException("No worker for manager: " + name);
		}
	}

	@Override
	public void submit(final T task) {
		this.checkRunning();
		this.worker.execute(task);
	}

	@Override
	public void stop() {
		super.stop();
		this.workerRecycler.absorb(this.worker);
	}
}
