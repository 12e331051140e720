package ru.elteza.ae3.cache;

/** Caches: values by key that live for a time, kept softly or weakly. Expired values are removed
 * by the maintenance that runs every 11 seconds. */
public final class Cache {
	private static final AbstractCacheImpl IMPL = new ImplementCache();

	/** @param key the key of the cache
	 * @param cacheType the kind
	 * @return a new cache by key */
	public static <V> CacheL1<V> createL1(final String key, final CacheType cacheType) {
		return Cache.IMPL.createL1(key, cacheType);
	}

	/** @param key the key of the cache
	 * @param title the title, shown in the status
	 * @param cacheType the kind
	 * @return a new cache by key and extra parameters */
	public static <V> CacheL2<V> createL2(final String key, final String title, final CacheType cacheType) {
		return Cache.IMPL.createL2(key, title, cacheType);
	}

	private Cache() {
		// static
	}
}
