package ru.elteza.ae3.cache;

/** Something kept by key. */
abstract class Cache3Entry {
	/** the key */
	protected final String key;

	/** @param key the key */
	protected Cache3Entry(final String key) {
		this.key = key;
	}
}
