package ru.elteza.ae3.base;

/** The cache of primitive 32-bit integers. */
interface CacheIntegerImplEx {
	/** @param key the value
	 * @return its entry, created when missing */
	CEInteger cacheGetCreateInternal(int key);

	/** @param key the value
	 * @param entry the entry to remove, if it is still the one cached */
	void cacheRemove(int key, CEInteger entry);
}
