package ru.elteza.ae3.e4.act;

/** Takes tasks and has them run by its workers.
 *
 * @param <T> the type of the tasks */
public interface ManagerService<T extends Task<?>> {
	/** @param task the task to run */
	void submit(T task);

	/** Stops running tasks; the tasks not run yet are dropped. */
	void stop();
}
