package ru.elteza.ae3.base;

/** The cache of primitive strings. */
interface CacheStringImplEx {
	/** @param key the string
	 * @return its entry, created when missing */
	CEString cacheGetCreateInternal(String key);

	/** @param string a string to keep for good */
	void cachePutInternal(BasePrimitiveString string);

	/** @param key the string
	 * @param entry the entry to remove, if it is still the one cached */
	void cacheRemove(String key, CEString entry);
}
