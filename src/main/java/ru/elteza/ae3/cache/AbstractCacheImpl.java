package ru.elteza.ae3.cache;

/** What an implementation behind {@link Cache} gives. */
public abstract class AbstractCacheImpl {
	/** @param key the key of the cache
	 * @param cacheType the kind
	 * @return a new cache by key */
	public abstract <V> CacheL1<V> createL1(String key, CacheType cacheType);

	/** @param key the key of the cache
	 * @param title the title, shown in the status
	 * @param cacheType the kind
	 * @return a new cache by key and extra parameters */
	public abstract <V> CacheL2<V> createL2(String key, String title, CacheType cacheType);
}
