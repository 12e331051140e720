package ru.elteza.ae3.base;

/** The cache of primitive integers beyond 32 bits. */
interface CacheLongImplEx {
	/** @param key the value
	 * @return its entry, created when missing */
	CELongWeak cacheGetCreateInternal(long key);

	/** @param key the value
	 * @param entry the entry to remove, if it is still the one cached */
	void cacheRemove(long key, CELongWeak entry);
}
