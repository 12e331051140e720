/*
 * Spreads long keys over 32 CILongHashMapNoHashField sub-caches, each sized initialCapacity / 30 +
 * 128, and forwards each lookup or removal to one of them.
 */
package ru.elteza.ae3.base;

class CILongHashMapNoHashField32 implements CacheLongImplEx {
	
	private final CacheLongImplEx[] cache;

	public CILongHashMapNoHashField32(final int initialCapacity, final float loadFactor) {
		this.cache = new CacheLongImplEx[32];
		for (int i = this.cache.length - 1; i >= 0; --i) {
			this.cache[i] = new CILongHashMapNoHashField( initialCapacity / 30 + 128, loadFactor );
		}
	}
	
	@Override
	public CELongWeak cacheGetCreateInternal(final long key) {
		// Uses the same index formula as cacheRemove; for example, key 8 gives 8 ^ 1 ^ 0 = 9.
		return this.cache[(int) ((key ^ key >>> 3 ^ key >>> 13) & 0x1F)].cacheGetCreateInternal( key );
	}
	
	@Override
	public void cacheRemove(final long key, final CELongWeak entry) {
		this.cache[(int) ((key ^ key >>> 3 ^ key >>> 13) & 0x1F)].cacheRemove( key, entry );
	}
}
