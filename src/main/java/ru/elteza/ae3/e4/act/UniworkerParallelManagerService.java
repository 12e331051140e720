package ru.elteza.ae3.e4.act;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;

/** Runs each task at once in another thread, all on one worker taken when created and given back
 * when stopped.
 *
 * @param <T> the type of the tasks
 * @param <W> the type of the worker */
final class UniworkerParallelManagerService<T extends Task<?>, W extends Worker<T>> extends AbstractManagerService<T> {
	private final W worker;

	private final ObjectTarget<W> workerRecycler;

	/** @param name the name
	 * @param workerSource where the worker comes from
	 * @param workerRecycler where the worker goes back to */
	UniworkerParallelManagerService(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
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
		Act.launch(Exec.currentProcess(), (final T t) -> {
			this.worker.execute(t);
			return null;
		}, task);
	}

	@Override
	public void stop() {
		super.stop();
		this.workerRecycler.absorb(this.worker);
	}
}
