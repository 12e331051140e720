package ru.elteza.ae3.e4.act;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.exec.Exec;

/** Runs each task at once in another thread, on the worker given.
 *
 * @param <T> the type of the tasks */
final class UniworkerParallelManager<T extends Task<?>> implements ManagerService<T> {
	private final Worker<T> worker;

	/** @param worker the worker */
	UniworkerParallelManager(final Worker<T> worker) {
		this.worker = worker;
	}

	@Override
	public void submit(final T task) {
		Act.launch(Exec.currentProcess(), (final T t) -> {
			this.worker.execute(t);
			return null;
		}, task);
	}

	@Override
	public void stop() {
		// nothing to stop: the tasks run in the engine's threads, and the worker is the caller's
	}
}
