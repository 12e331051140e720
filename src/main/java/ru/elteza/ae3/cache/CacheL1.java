package ru.elteza.ae3.cache;

/** A cache by key.
 * @param <V> the type of the values */
public interface CacheL1<V> {
	/** Removes all the values. */
	void clear();

	/** @param key the key
	 * @return the value, null when there is none */
	<T extends V> T get(String key);

	/** Gets the value, or makes it with the creator when there is none: for one key at most one
	 * creator runs at a time, the others wait for its value.
	 *
	 * @param key the key
	 * @param creationAttachment given to the creator
	 * @param creationKey given to the creator
	 * @param creator makes the value, and tells how long it lives
	 * @return the value, null when the creator made none */
	<A, R extends V> R getCreate(String key, A creationAttachment, String creationKey, CreationHandlerObject<A, R> creator);

	/** @param handler gets each entry until it returns false */
	void iterate(CacheIterationHandler handler);

	/** @param key the key
	 * @param object the value; null changes nothing
	 * @param ttl how long the value lives, milliseconds */
	void put(String key, V object, long ttl);

	/** @param key the key
	 * @return true when there was a value */
	boolean remove(String key);

	/** @return the number of entries */
	int size();
}
