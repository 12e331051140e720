package ru.elteza.ae3.cache;

/** Gets the entries of a cache one by one. */
@FunctionalInterface
public interface CacheIterationHandler {
	/** @param entry an entry
	 * @return false to stop */
	boolean next(Entry<?> entry);
}
