package ru.elteza.ae3.cache;

/** Makes a value a cache has not got.
 * @param <A> the type of the attachment
 * @param <R> the type of the value */
public interface CreationHandlerObject<A, R> {
	/** @param attachment what the caller gave
	 * @param key the creation key the caller gave
	 * @return the value, null for none
	 * @throws Exception when it fails: the cache keeps nothing */
	R create(A attachment, String key) throws Exception;

	/** @return how long the values made live, milliseconds; -1 for ever */
	long getTTL();
}
