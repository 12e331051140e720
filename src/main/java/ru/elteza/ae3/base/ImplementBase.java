package ru.elteza.ae3.base;

/** The interning caches of primitive values. */
public final class ImplementBase {
	static final CacheIntegerImplEx CACHE_INT = new CIIntegerHugeHash();

	static final CacheLongImplEx CACHE_LNG = new CILongHashMapNoHashField32(3000, 0.75f);

	static final CacheStringImplEx CACHE_STR = new CIStringBuckets();

	private ImplementBase() {
		// static
	}
}
