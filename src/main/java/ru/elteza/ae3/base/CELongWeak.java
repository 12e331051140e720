/*
 * Cache entry for a long value outside the int range that compares, equals and converts as a
 * Number, and lazily creates a weakly held primitive wrapper. The wrapper is created under the
 * entry's lock with CacheQueue.QUEUE_LONG. cleanup removes the entry from ImplementBase.CACHE_LNG
 * only for the reference it currently holds.
 */
package ru.elteza.ae3.base;

class CELongWeak extends CacheNumber implements CacheQueueOrigin {
	private static final long serialVersionUID = 3569412318170056271L;

	/** Shared placeholder reference used until a primitive is created.
	 */
	private static final CacheReference<CELongWeak, PrimitiveNumberTrueLong> EMPTY_REFERENCE
			= new CacheReferenceWeak<>( null, null, null);

	final long value;

	private CacheReference<CELongWeak, PrimitiveNumberTrueLong> object;

	CELongWeak(final long longValue) {
		// Values in the int range are rejected here by assertion only: 5L fails, while 1L << 40
		// passes because its int cast is 0.
		assert longValue != (int) longValue : "No int32 values allowed for CacheLong instances";
		this.value = longValue;
		this.object = CELongWeak.EMPTY_REFERENCE;
	}

	@Override
	public final void cleanup(final CacheReference<?, ?> reference) {
		if (reference == this.object) {
			ImplementBase.CACHE_LNG.cacheRemove( this.value, this );
		}
	}

	@Override
	public final int compareTo(final Number o) {
		// Both sides are compared as doubles, so a long beyond 2^53 is rounded first. When neither
		// side is smaller, the doubleToLongBits patterns decide: 7L against 7.0 gives equal bits
		// and 0.
		final double thisValue = this.value;
		final double otherValue = o.doubleValue();
		if (thisValue < otherValue) {
			return -1;
		}
		if (thisValue > otherValue) {
			return 1;
		}
		{
			final long thisBits = Double.doubleToLongBits( thisValue );
			final long otherBits = Double.doubleToLongBits( otherValue );
			return thisBits == otherBits ? 0 : thisBits < otherBits ? -1 : 1;
		}
	}

	@Override
	public final double doubleValue() {
		return this.value;
	}

	@Override
	public final boolean equals(final Object obj) {
		final Object local = this;
		// Equality is by double value, so the entry for 1L << 40 equals a Double of the same
		// magnitude.
		return obj == local || obj instanceof Number && ((Number) obj).doubleValue() == this.value;
	}

	@Override
	public final float floatValue() {
		return this.value;
	}

	@Override
	final PrimitiveNumberTrueLong getPrimitive() {
		{
			final PrimitiveNumberTrueLong primitive = this.object.get();
			if (primitive != null) {
				return primitive;
			}
		}
		synchronized (this) {
			final PrimitiveNumberTrueLong primitive = this.object.get();
			if (primitive != null) {
				return primitive;
			}
			final PrimitiveNumberTrueLong newObj = new PrimitiveNumberTrueLong( this );
			this.object = new CacheReferenceWeak<>( this, newObj, CacheQueue.QUEUE_LONG );
			return newObj;
		}
	}

	@Override
	public final int hashCode() {
		return this.getPrimitive().hashCode();
	}

	@Override
	public final int intValue() {
		return (int) this.value;
	}

	@Override
	public final long longValue() {
		return this.value;
	}

	@Override
	public final String toString() {
		return String.valueOf( this.value );
	}
}
