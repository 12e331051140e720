package ru.elteza.ae3.e4.act;

/** Runs tasks in the thread that gives them, on the worker given.
 *
 * @param <T> the type of the tasks */
final class UniworkerInlineManager<T extends Task<?>> implements ManagerService<T> {
	private final Worker<T> worker;

	/** @param worker the worker */
	UniworkerInlineManager(final Worker<T> worker) {
		this.worker = worker;
	}

	@Override
	public void submit(final T task) {
		this.worker.execute(task);
	}

	@Override
	public void stop() {
		// nothing to stop: no thread, and the worker is the caller's
	}
}
