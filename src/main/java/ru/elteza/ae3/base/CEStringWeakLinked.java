/*
 * Chained string cache entry whose object field also serves as its state: either a live weak
 * reference or one of three shared placeholders, for initial, removal pending and removed. cleanup
 * marks removal pending before asking the cache to unlink the entry. The cache then calls
 * checkRemoving to confirm the removal, while a lookup that meets the entry calls clearRemoving to
 * keep it or replace it.
 */
package ru.elteza.ae3.base;

class CEStringWeakLinked extends CEStringLinked implements CacheQueueOrigin {
	private static final CacheReference<CEStringWeakLinked, BasePrimitiveString> PT_REMOVING
			= new CacheReferenceWeak<>( null, null, null);

	private static final CacheReference<CEStringWeakLinked, BasePrimitiveString> PT_REMOVED
			= new CacheReferenceWeak<>( null, null, null);

	private static final CacheReference<CEStringWeakLinked, BasePrimitiveString> PT_INITIAL
			= new CacheReferenceWeak<>( null, null, null);

	private CacheReference<CEStringWeakLinked, BasePrimitiveString> object;

	CEStringWeakLinked(final String value, final int hash) {
		super( value, hash );
		this.object = CEStringWeakLinked.PT_INITIAL;
	}

	@Override
	boolean checkRemoving() {
		if (this.object == CEStringWeakLinked.PT_REMOVING) {
			this.object = CEStringWeakLinked.PT_REMOVED;
			return true;
		}
		return false;
	}

	@Override
	public final void cleanup(final CacheReference<?, ?> reference) {
		if (this.object == reference) {
			this.object = CEStringWeakLinked.PT_REMOVING;
			ImplementBase.CACHE_STR.cacheRemove( this.value, this );
		}
	}

	@Override
	boolean clearRemoving() {
		final Object startValue = this.object;
		// A pending removal is cancelled so the entry is reused. An entry already removed answers
		// false, so the caller installs a fresh one.
		if (startValue == CEStringWeakLinked.PT_REMOVING) {
			this.object = CEStringWeakLinked.PT_INITIAL;
			return true;
		}
		if (startValue == CEStringWeakLinked.PT_REMOVED) {
			return false;
		}
		return true;
	}

	@Override
	final BasePrimitiveString getPrimitive() {
		{
			final BasePrimitiveString r = this.object.get();
			if (r != null) {
				return r;
			}
		}
		synchronized (this) {
			{
				final BasePrimitiveString r = this.object.get();
				if (r != null) {
					return r;
				}
			}
			// Leaving the pending-removal state before the wrapper is built makes a later
			// checkRemoving answer false, so the entry now in use is not unlinked.
			this.object = CEStringWeakLinked.PT_INITIAL;
			final BasePrimitiveString result = new PrimitiveString( this.value );
			this.object = new CacheReferenceWeak<>( this, result, CacheQueue.QUEUE_STRING );
			return result;
		}
	}
}
