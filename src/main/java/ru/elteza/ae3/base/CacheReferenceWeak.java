package ru.elteza.ae3.base;

import java.lang.ref.WeakReference;

/** A weak reference that tells its entry when its value is collected.
 * @param <O> the entry type
 * @param <V> the value type */
final class CacheReferenceWeak<O extends CacheQueueOrigin, V> extends WeakReference<V> implements CacheReference<O, V> {
	final O origin;

	CacheReferenceWeak(final O origin, final V value, final CacheQueue queue) {
		super(value, queue);
		this.origin = origin;
	}
}
