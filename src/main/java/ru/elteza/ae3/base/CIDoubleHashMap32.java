/*
 * Routes each double key to one of 32 independent CIDoubleHashMap instances, so each lookup, put
 * or removal touches only one of them.
 */
package ru.elteza.ae3.base;

/** Number cache that spreads keys over 32 sub-caches.
 */
class CIDoubleHashMap32 implements CacheDoubleImplEx {
	
	private final CacheDoubleImplEx[] cache;
	
	public CIDoubleHashMap32(final int initialCapacity, final float loadFactor) {
		this.cache = new CacheDoubleImplEx[32];
		for (int i = this.cache.length - 1; i >= 0; --i) {
			// Each sub-cache gets initialCapacity / 30 + 128 slots; for example, 3000 gives 228.
			this.cache[i] = new CIDoubleHashMap( initialCapacity / 30 + 128, loadFactor );
		}
	}
	
	@Override
	public CacheNumber cacheGetCreateInternal(final double key) {
		final long bits = Double.doubleToLongBits( key );
		// Mixes the key's bits and keeps the low five, giving an index from 0 to 31. Put and
		// remove use the same formula, so a key always reaches the same sub-cache.
		return this.cache[(int) ((bits ^ bits >>> 3 ^ bits >>> 7) & 0x1F)].cacheGetCreateInternal( key );
	}
	
	@Override
	public void cachePutInternal(final double key, CacheNumber value) {
		final long bits = Double.doubleToLongBits( key );
		this.cache[(int) ((bits ^ bits >>> 3 ^ bits >>> 7) & 0x1F)].cachePutInternal( key, value );
	}
	
	@Override
	public void cacheRemove(final double key, final CacheNumber entry) {
		final long bits = Double.doubleToLongBits( key );
		this.cache[(int) ((bits ^ bits >>> 3 ^ bits >>> 7) & 0x1F)].cacheRemove( key, entry );
	}
}
