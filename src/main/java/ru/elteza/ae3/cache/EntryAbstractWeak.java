/*
 * Base for cache entries whose value is weakly reachable and tied to a reference queue; it keeps
 * the lookup key that isId compares against.
 */
package ru.elteza.ae3.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class EntryAbstractWeak<T> extends WeakReference<Object> implements Entry<T> {
	private final String keyLocal;

	protected EntryAbstractWeak(final String keyLocal, final Object referent, final ReferenceQueue<Object> q) {

		super(referent, q);

		assert keyLocal != null : "keyLocal must not be null!";

		this.keyLocal = keyLocal;
	}

	/**
	 * Compares by identity first, then by equals, so a null key gives false.
	 */
	@Override
	public final boolean isId(final String key) {

		return this.keyLocal == key || this.keyLocal.equals(key);
	}
}
