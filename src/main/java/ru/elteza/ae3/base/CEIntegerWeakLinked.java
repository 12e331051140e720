/*
 * Cache entry for one int value that lazily creates its primitive wrapper and holds it only
 * weakly, linked into a hash-table chain through next and prev. cleanup removes the entry from
 * ImplementBase.CACHE_INT only when it receives the reference the entry currently holds.
 */
package ru.elteza.ae3.base;

final class CEIntegerWeakLinked extends CEInteger implements CacheQueueOrigin {
	private static final long serialVersionUID = 7049992074129738712L;

	/** Shared placeholder reference used until a primitive is created.
	 */
	private static final CacheReference<CEIntegerWeakLinked, PrimitiveNumberTrueInteger> EMPTY_REFERENCE
			= new CacheReferenceWeak<>( null, null, null);

	transient CEIntegerWeakLinked next;

	private transient CacheReference<CEIntegerWeakLinked, PrimitiveNumberTrueInteger> object = CEIntegerWeakLinked.EMPTY_REFERENCE;

	transient CEIntegerWeakLinked prev;

	protected CEIntegerWeakLinked(final int intValue) {
		super( intValue );
	}

	@Override
	public final void cleanup(final CacheReference<?, ?> reference) {
		// A reference that getPrimitive has since replaced is ignored, so an entry whose wrapper
		// was recreated stays cached.
		if (reference == this.object) {
			ImplementBase.CACHE_INT.cacheRemove( this.value, this );
		}
	}

	@Override
	final PrimitiveNumberTrueInteger getPrimitive() {
		{
			final PrimitiveNumberTrueInteger primitive = this.object.get();
			if (primitive != null) {
				return primitive;
			}
		}
		synchronized (this) {
			final PrimitiveNumberTrueInteger primitive = this.object.get();
			if (primitive != null) {
				return primitive;
			}
			final PrimitiveNumberTrueInteger newObj = new PrimitiveNumberTrueInteger( this );
			this.object = new CacheReferenceWeak<>( this, newObj, CacheQueue.QUEUE_INTEGER );
			return newObj;
		}
	}
}
