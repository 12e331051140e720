/*
 * Cache implementation entry point that creates Cache1 and Cache2 instances for a key and cache
 * type. On start it schedules the first Maintainer run after 20000 and registers the cache status
 * provider with the root registry.
 */
package ru.elteza.ae3.cache;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.status.StatusRegistry;

public final class ImplementCache extends AbstractCacheImpl {

	public ImplementCache() {
	}

	public static void implementInitialize() {
	}
	
	public static void implementStart() {

		// schedule maintenance task
		Act.later( null, Maintainer.MAINTENANCE_JOB, 20000L );

		StatusRegistry.ROOT_REGISTRY
				.register( new CacheStatusProvider() );
	}
	
	@Override
	public final <V> CacheL1<V> createL1(final String key, final CacheType cacheType) {

		return new Cache1<>( key, cacheType );

	}

	@Override
	public final <V> CacheL2<V> createL2(final String key, final String title, final CacheType cacheType) {

		return new Cache2<>( key, title, cacheType );

	}
}
