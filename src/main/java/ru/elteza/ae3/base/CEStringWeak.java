/*
 * String cache entry that lazily creates a PrimitiveString and holds it through a weak reference
 * created with CacheQueue.QUEUE_STRING. It asks ImplementBase.CACHE_STR to remove it when cleanup
 * receives its current reference.
 */
package ru.elteza.ae3.base;

class CEStringWeak extends CEString implements CacheQueueOrigin {
	private CacheReference<CEStringWeak, BasePrimitiveString> object;

	CEStringWeak(final String value) {
		super( value, value.hashCode() );
	}

	@Override
	boolean checkRemoving() {
		return false;
	}

	@Override
	public final void cleanup(final CacheReference<?, ?> reference) {
		if (reference == this.object) {
			ImplementBase.CACHE_STR.cacheRemove( this.value, this );
		}
	}

	@Override
	boolean clearRemoving() {
		return true;
	}

	@Override
	final BasePrimitiveString getPrimitive() {
		// object stays null until the first call, so null here means no primitive yet. The second
		// read under the lock keeps two threads from creating two wrappers.
		final BasePrimitiveString primitive = this.object == null ? null : this.object.get();
		if (primitive != null) {
			return primitive;
		}
		synchronized (this) {
			final BasePrimitiveString primitive2 = this.object == null ? null : this.object.get();
			if (primitive2 != null) {
				return primitive2;
			}
			final BasePrimitiveString newObj = new PrimitiveString( this.value );
			this.object = new CacheReferenceWeak<>( this, newObj, CacheQueue.QUEUE_STRING );
			return newObj;
		}
	}
}
