package ru.elteza.ae3.e4.act;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;

/** A named manager, registered until stopped so that the JVM shutdown stops it.
 *
 * @param <T> the type of the tasks */
public abstract class AbstractManagerService<T extends Task<?>> implements ManagerService<T> {
	/** The managers not stopped yet, by key; synchronised on itself */
	static final Map<Object, Reference<AbstractManagerService<?>>> MANAGERS = new HashMap<>();

	/** Takes a worker, runs the task on it and gives the worker back.
	 *
	 * @param workerSource where the worker comes from
	 * @param workerRecycler where it goes back to
	 * @param task the task */
	static <T extends Task<?>, W extends Worker<T>> void runTask(final ObjectSource<W> workerSource, final ObjectTarget<W> workerRecycler, final T task) {
		final W worker = workerSource.next();
		if (worker == null) {
			throw new IllegalStateException("No worker for the task: " + task);
		}
		try {
			worker.execute(task);
		} finally {
			workerRecycler.absorb(worker);
		}
	}

	/** The key in {@link #MANAGERS} */
	final Object key = new Object();

	/** The name */
	final String name;

	/** true once stopped */
	volatile boolean stopped;

	/** @param name the name */
	AbstractManagerService(final String name) {
		this.name = name;
		synchronized (AbstractManagerService.MANAGERS) {
			AbstractManagerService.MANAGERS.put(this.key, new WeakReference<>(this));
		}
	}

	/** @throws IllegalStateException when stopped */
	final void checkRunning() {
		if (this.stopped) {
			throw new IllegalStateException("Manager is stopped: " + this);
		}
	}

	@Override
	public void stop() {
		this.stopped = true;
		synchronized (AbstractManagerService.MANAGERS) {
			AbstractManagerService.MANAGERS.remove(this.key);
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "(" + this.name + ")";
	}
}
