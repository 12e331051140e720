package ru.elteza.ae3.cache;

/** Makes the entries of a cache.
 * @param <V> the type of the values */
interface Factory<V> {
	/** @param keyLocal the local key
	 * @param keyExact the exact key
	 * @param ttl how long the value lives, milliseconds; -1 for ever
	 * @param object the value
	 * @return the entry, null for a null value */
	<T extends V> Entry<T> getEntry(String keyLocal, String keyExact, long ttl, T object);

	/** @return the class of the values it takes */
	Class<? super Object> getFactoryClass();
}
