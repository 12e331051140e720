package ru.elteza.ae3.base;

/** A reference from a cache entry to the value it hands out.
 * @param <O> the entry type
 * @param <V> the value type */
interface CacheReference<O, V> {
	/** @return the value, null when it is gone */
	V get();
}
