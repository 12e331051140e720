package ru.elteza.ae3.cache;

/** A cache by key and extra parameters: the values of one key with different parameters can be
 * removed together.
 * @param <V> the type of the values */
public interface CacheL2<V> {
	/** Removes all the values. */
	void clear();

	/** @param key the key
	 * @param extraParams the parameters, null for none
	 * @return the value, null when there is none */
	<T extends V> T get(String key, String extraParams);

	/** Gets the value, or makes it with the creator when there is none: for one key and
	 * parameters at most one creator runs at a time, the others wait for its value.
	 *
	 * @param key the key
	 * @param extraParams the parameters, null for none
	 * @param creationAttachment given to the creator
	 * @param creationKey given to the creator
	 * @param creator makes the value, and tells how long it lives
	 * @return the value, null when the creator made none */
	<A, R extends V> R get(String key, String extraParams, A creationAttachment, String creationKey, CreationHandlerObject<A, R> creator);

	/** @param id the key
	 * @param extraParams the parameters, null for none
	 * @param object the value; null changes nothing
	 * @param ttl how long the value lives, milliseconds */
	void put(String id, String extraParams, V object, long ttl);

	/** @param id the key whose values, with any parameters, are removed */
	void remove(String id);

	/** @param id the key
	 * @param extraParams the parameters, null for none */
	void remove(String id, String extraParams);

	/** @return the number of entries */
	int size();
}
