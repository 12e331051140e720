/*
 * Builds the ManagerService variants that Manager.Factory asks for, each wrapping the given worker
 * source and recycler, or one fixed worker, in a concrete manager class and returning it. The
 * single-thread, worker-pool and sticky variants also pass whatever Exec.currentProcess() returns
 * at the moment of the call, so that value is fixed at creation. The parallel and uniworker
 * variants take no process argument.
 */
package ru.elteza.ae3.e4.act;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;

/** @see Manager */
public class ImplementManagerFactory extends Manager.Factory.Implement {

	/** Constructor. */
	public ImplementManagerFactory() {
		// empty
	}

	@Override
	public <T extends Task<?>, W extends Worker<T>> ManagerService<T> createSingleThreadManager(
			final String name,
			final ObjectSource<W> workerSource,
			final ObjectTarget<W> workerRecycler) {
		// The inner SingleThreadManager gets the source and recycler, and the outer service gets
		// the same name plus the captured process.
		return new SingleThreadManagerService<>(
				name,
				Exec.currentProcess(),
				new SingleThreadManager<>(name, workerSource, workerRecycler));
	}

	@Override
	public <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerPoolManager(
			final String name,
			final int poolSize,
			final ObjectSource<W> workerSource,
			final ObjectTarget<W> workerRecycler) {
		// poolSize is passed through as given; nothing here checks its range, so zero or a
		// negative count reaches ThreadPoolManagerService unchanged.
		return new ThreadPoolManagerService<>(
				name,
				Exec.currentProcess(),
				poolSize,
				workerSource,
				workerRecycler);
	}

	@Override
	public <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerPoolManager(
			final String name,
			final ObjectSource<W> workerSource,
			final ObjectTarget<W> workerRecycler) {
		// Same as the sized overload, with the pool size fixed to Engine.PARALLELISM.
		return new ThreadPoolManagerService<>(
				name,
				Exec.currentProcess(),
				Engine.PARALLELISM,
				workerSource,
				workerRecycler);
	}

	/**
	 * This and every method below is final, so a subclass can override only the single-thread and
	 * pool methods above.
	 */
	@Override
	public final <T extends Task<?>, W extends Worker<T>> ManagerService<T> createParallelManager(
			final String name,
			final ObjectSource<W> workerSource,
			final ObjectTarget<W> workerRecycler) {
		return new ParallelNormalManager<>(name, workerSource, workerRecycler);
	}

	@Override
	public final <T extends Task<?>, W extends Worker<T>> ManagerService<T> createUniworkerInlineManager(
			final String name,
			final ObjectSource<W> workerSource,
			final ObjectTarget<W> workerRecycler) {
		return new UniworkerInlineManagerService<>(name, workerSource, workerRecycler);
	}

	/**
	 * Overload for one fixed worker: there is no source, recycler or name.
	 */
	@Override
	public final <T extends Task<?>> ManagerService<T> createUniworkerInlineManager(final Worker<T> worker) {
		return new UniworkerInlineManager<>(worker);
	}

	@Override
	public final <T extends Task<?>, W extends Worker<T>> ManagerService<T> createUniworkerParallelManager(
			final String name,
			final ObjectSource<W> workerSource,
			final ObjectTarget<W> workerRecycler) {
		return new UniworkerParallelManagerService<>(name, workerSource, workerRecycler);
	}

	@Override
	public final <T extends Task<?>> ManagerService<T> createUniworkerParallelManager(final Worker<T> worker) {
		return new UniworkerParallelManager<>(worker);
	}

	/**
	 * Both sticky overloads return the same structure that createSingleThreadManager builds for
	 * the same name, source and recycler.
	 */
	@Override
	public final <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerStickyManager(
			final String name,
			final int stickyCount,
			final ObjectSource<W> workerSource,
			final ObjectTarget<W> workerRecycler) {
		return new SingleThreadManagerService<>(
				name,
				Exec.currentProcess(),
				new SingleThreadManager<>(name, workerSource, workerRecycler));
	}

	@Override
	public final <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerStickyManager(
			final String name,
			final ObjectSource<W> workerSource,
			final ObjectTarget<W> workerRecycler) {
		return new SingleThreadManagerService<>(
				name,
				Exec.currentProcess(),
				new SingleThreadManager<>(name, workerSource, workerRecycler));
	}

}
