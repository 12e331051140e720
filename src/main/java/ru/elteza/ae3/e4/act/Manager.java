package ru.elteza.ae3.e4.act;

import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;

/** Managers: services that run tasks on workers taken from a source and given back to a
 * recycler. */
public interface Manager {
	/** Creates managers of each kind. */
	final class Factory {
		/** What an implementation behind {@link Factory} gives. */
		public abstract static class Implement {
			/** @param name the name
			 * @param workerSource where workers come from
			 * @param workerRecycler where workers go back to
			 * @return a manager running tasks one at a time in a thread of its own */
			public abstract <T extends Task<?>, W extends Worker<T>> ManagerService<T> createSingleThreadManager(String name, ObjectSource<W> workerSource, ObjectTarget<W> workerRecycler);

			/** @param name the name
			 * @param poolSize the number of threads
			 * @param workerSource where workers come from
			 * @param workerRecycler where workers go back to
			 * @return a manager running tasks in a pool of threads */
			public abstract <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerPoolManager(String name, int poolSize, ObjectSource<W> workerSource, ObjectTarget<W> workerRecycler);

			/** @param name the name
			 * @param workerSource where workers come from
			 * @param workerRecycler where workers go back to
			 * @return a manager running tasks in a pool of threads of the engine's size */
			public abstract <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerPoolManager(String name, ObjectSource<W> workerSource, ObjectTarget<W> workerRecycler);

			/** @param name the name
			 * @param workerSource where workers come from
			 * @param workerRecycler where workers go back to
			 * @return a manager running each task at once in another thread */
			public abstract <T extends Task<?>, W extends Worker<T>> ManagerService<T> createParallelManager(String name, ObjectSource<W> workerSource, ObjectTarget<W> workerRecycler);

			/** @param name the name
			 * @param workerSource where the one worker comes from
			 * @param workerRecycler where the worker goes back to when stopped
			 * @return a manager running tasks in the thread that gives them, on one worker */
			public abstract <T extends Task<?>, W extends Worker<T>> ManagerService<T> createUniworkerInlineManager(String name, ObjectSource<W> workerSource, ObjectTarget<W> workerRecycler);

			/** @param worker the one worker
			 * @return a manager running tasks in the thread that gives them, on the worker */
			public abstract <T extends Task<?>> ManagerService<T> createUniworkerInlineManager(Worker<T> worker);

			/** @param name the name
			 * @param workerSource where the one worker comes from
			 * @param workerRecycler where the worker goes back to when stopped
			 * @return a manager running each task at once in another thread, on one worker */
			public abstract <T extends Task<?>, W extends Worker<T>> ManagerService<T> createUniworkerParallelManager(String name, ObjectSource<W> workerSource, ObjectTarget<W> workerRecycler);

			/** @param worker the one worker
			 * @return a manager running each task at once in another thread, on the worker */
			public abstract <T extends Task<?>> ManagerService<T> createUniworkerParallelManager(Worker<T> worker);

			/** @param name the name
			 * @param stickyCount how many workers stick to the manager
			 * @param workerSource where workers come from
			 * @param workerRecycler where workers go back to
			 * @return a manager */
			public abstract <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerStickyManager(String name, int stickyCount, ObjectSource<W> workerSource, ObjectTarget<W> workerRecycler);

			/** @param name the name
			 * @param workerSource where workers come from
			 * @param workerRecycler where workers go back to
			 * @return a manager */
			public abstract <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerStickyManager(String name, ObjectSource<W> workerSource, ObjectTarget<W> workerRecycler);
		}

		private static final Implement IMPL = new ImplementManagerFactory();

		/** @see Implement#createSingleThreadManager(String, ObjectSource, ObjectTarget) */
		public static <T extends Task<?>, W extends Worker<T>> ManagerService<T> createSingleThreadManager(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
			return Factory.IMPL.createSingleThreadManager(name, workerSource, workerRecycler);
		}

		/** @see Implement#createWorkerPoolManager(String, int, ObjectSource, ObjectTarget) */
		public static <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerPoolManager(final String name, final int poolSize, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
			return Factory.IMPL.createWorkerPoolManager(name, poolSize, workerSource, workerRecycler);
		}

		/** @see Implement#createWorkerPoolManager(String, ObjectSource, ObjectTarget) */
		public static <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerPoolManager(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
			return Factory.IMPL.createWorkerPoolManager(name, workerSource, workerRecycler);
		}

		/** @see Implement#createParallelManager(String, ObjectSource, ObjectTarget) */
		public static <T extends Task<?>, W extends Worker<T>> ManagerService<T> createParallelManager(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
			return Factory.IMPL.createParallelManager(name, workerSource, workerRecycler);
		}

		/** @see Implement#createUniworkerInlineManager(String, ObjectSource, ObjectTarget) */
		public static <T extends Task<?>, W extends Worker<T>> ManagerService<T> createUniworkerInlineManager(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
			return Factory.IMPL.createUniworkerInlineManager(name, workerSource, workerRecycler);
		}

		/** @see Implement#createUniworkerInlineManager(Worker) */
		public static <T extends Task<?>> ManagerService<T> createUniworkerInlineManager(final Worker<T> worker) {
			return Factory.IMPL.createUniworkerInlineManager(worker);
		}

		/** @see Implement#createUniworkerParallelManager(String, ObjectSource, ObjectTarget) */
		public static <T extends Task<?>, W extends Worker<T>> ManagerService<T> createUniworkerParallelManager(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
			return Factory.IMPL.createUniworkerParallelManager(name, workerSource, workerRecycler);
		}

		/** @see Implement#createUniworkerParallelManager(Worker) */
		public static <T extends Task<?>> ManagerService<T> createUniworkerParallelManager(final Worker<T> worker) {
			return Factory.IMPL.createUniworkerParallelManager(worker);
		}

		/** @see Implement#createWorkerStickyManager(String, int, ObjectSource, ObjectTarget) */
		public static <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerStickyManager(final String name, final int stickyCount, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
			return Factory.IMPL.createWorkerStickyManager(name, stickyCount, workerSource, workerRecycler);
		}

		/** @see Implement#createWorkerStickyManager(String, ObjectSource, ObjectTarget) */
		public static <T extends Task<?>, W extends Worker<T>> ManagerService<T> createWorkerStickyManager(final String name, final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler) {
			return Factory.IMPL.createWorkerStickyManager(name, workerSource, workerRecycler);
		}

		private Factory() {
			// static
		}
	}
}
