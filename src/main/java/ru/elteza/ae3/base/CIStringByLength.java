/*
 * Routes each string to one of three independent bucket caches by length: up to 7 characters,
 * longer even, longer odd. "abc" goes to the short cache, "abcdefgh" (8) to the even one and
 * "abcdefghi" (9) to the odd one. Each cache has its own buckets and locks.
 */
package ru.elteza.ae3.base;

/** Splits strings between three bucket caches: short ones, even length and odd length. */
final class CIStringByLength implements CacheStringImplEx {
	
	private final CacheStringImplEx cShort = new CIStringBuckets();
	
	private final CacheStringImplEx cEven = new CIStringBuckets();
	
	private final CacheStringImplEx cOdd = new CIStringBuckets();
	
	@Override
	public CEString cacheGetCreateInternal(final String key) {
		final int len = key.length();
		// All three methods must apply this same split, so that a removal reaches the cache that
		// created the entry.
		if (len <= 7) {
			return this.cShort.cacheGetCreateInternal( key );
		}
		if ((len & 1) == 0) {
			return this.cEven.cacheGetCreateInternal( key );
		}
		return this.cOdd.cacheGetCreateInternal( key );
	}
	
	@Override
	public void cachePutInternal(final BasePrimitiveString value) {
		final int len = value.length();
		if (len <= 7) {
			this.cShort.cachePutInternal( value );
			return;
		}
		if ((len & 1) == 0) {
			this.cEven.cachePutInternal( value );
			return;
		}
		this.cOdd.cachePutInternal( value );
	}
	
	@Override
	public void cacheRemove(final String key, final CEString value) {
		final int len = key.length();
		if (len <= 7) {
			this.cShort.cacheRemove( key, value );
			return;
		}
		if ((len & 1) == 0) {
			this.cEven.cacheRemove( key, value );
			return;
		}
		this.cOdd.cacheRemove( key, value );
	}
	
	@Override
	public String toString() {
		return "CacheStringByLength ["
				+ "short: " + this.cShort + ", "
				+ "even: " + this.cEven + ", "
				+ "odd: " + this.cOdd
				+ "]";
	}
}
