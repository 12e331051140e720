package ru.elteza.ae3.e4.act;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;

/** Runs each task at once in another thread, on a worker of its own, in the process that gives
 * the task.
 *
 * @param <T> the type of the tasks
 * @param <W> the type of the workers */
final class ParallelNormalManager<T extends Task<?>, W extends Worker<T>> extends AbstractManagerService<T> {
	private final ObjectSource<W> workerSource;

	private final ObjectTarget<W> workerRecycler;

	/** @param name the name
	 * @param workerSource where workers come from
	 * @param workerRecycler where workers go back to */
	ParallelNormalManager(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
		super(name);
		this.workerSource = workerSource;
		this.workerRecycler = workerRecycler;
	}

	@Override
	public void submit(final T task) {
		this.checkRunning();
		Act.launch(Exec.currentProcess(), (final T t) -> {
			AbstractManagerService.runTask(this.workerSource, this.workerRecycler, t);
			return null;
		}, task);
	}
}
