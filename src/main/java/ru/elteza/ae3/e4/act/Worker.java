package ru.elteza.ae3.e4.act;

/** Does the tasks a manager gives it.
 *
 * @param <T> the type of the tasks */
public interface Worker<T extends Task<?>> {
	/** @param task the task to do */
	void execute(T task);
}
