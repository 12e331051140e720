package ru.elteza.ae3.cache;

import ru.elteza.ae3.common.Value;

/** An entry of a cache: the value, its keys and its times.
 * @param <T> the type of the value */
public interface Entry<T> extends Value<T> {
	/** @return when the value was last got, milliseconds */
	long getAccessed();

	/** @return when the value expires, milliseconds */
	long getExpiration();

	/** @return the exact key */
	String getKey();

	/** @return true when the collector has cleared the value */
	boolean isEnqueued();

	/** @param key a local key
	 * @return true when the entry has this local key */
	boolean isId(String key);

	/** @return true when the entry was made invalid */
	boolean isInvalid();

	/** Marks the value got now. */
	void setAccessed();

	/** Makes the entry invalid and drops the value. */
	void setInvalid();
}
