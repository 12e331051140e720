package ru.elteza.ae3.e4.act;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;

/** Runs tasks in a pool of threads that share one queue, in the process given.
 *
 * @param <T> the type of the tasks */
final class ThreadPoolManagerService<T extends Task<?>> extends AbstractManagerService<T> {
	private final SingleThreadManager<T, ?> manager;

	/** @param name the name
	 * @param process the process the tasks run in
	 * @param poolSize the number of threads
	 * @param workerSource where workers come from
	 * @param workerRecycler where workers go back to */
	<W extends Worker<T>> ThreadPoolManagerService(final String name, final ExecProcess process, final int poolSize, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
		super(name);
		this.manager = new SingleThreadManager<>(name, workerSource, workerRecycler);
		for (int i = poolSize; i > 0; --i) {
			Act.launchService(process, this.manager);
		}
	}

	@Override
	public void submit(final T task) {
		this.checkRunning();
		this.manager.enqueue(task);
	}

	@Override
	public void stop() {
		super.stop();
		this.manager.stopLoops();
	}
}
