package ru.elteza.ae3.e4.act;

/** A unit of work given to a manager, run by one of its workers.
 *
 * @param <R> the type of what the task gives */
public interface Task<R> {
	// marker: the worker knows what to do with it
}
