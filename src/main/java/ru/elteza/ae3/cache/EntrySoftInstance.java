/*
 * Cache entry that holds its value softly, so the collector may clear it under memory pressure and
 * then enqueue this entry on the queue given at construction. It also keeps the exact key, last
 * access time and a fixed expiration.
 */
package ru.elteza.ae3.cache;

import java.lang.ref.ReferenceQueue;

import ru.elteza.ae3impl.time.CurrentTime;

final class EntrySoftInstance<T> extends EntryAbstractSoft<T> {
	private final String keyExact;

	private final long expiration;

	private long accessed;

	private boolean invalid = false;

	EntrySoftInstance(final T object, final ReferenceQueue<Object> queue, final String keyLocal, final String keyExact, final long accessed, final long expiration) {

		super(keyLocal, object, queue);

		this.keyExact = keyExact;
		this.accessed = accessed;
		this.expiration = expiration;

	}

	@SuppressWarnings("unchecked")
	@Override
	public final T baseValue() {

		return (T) super.get();
	}

	@Override
	public final long getAccessed() {

		return this.accessed;
	}

	@Override
	public final long getExpiration() {

		return this.expiration;
	}

	@Override
	public final String getKey() {

		return this.keyExact;
	}

	@Override
	public final boolean isInvalid() {

		return this.invalid;
	}

	@Override
	public final void setAccessed() {

		this.accessed = CurrentTime.fastTime();
	}

	@Override
	public final void setInvalid() {

		this.invalid = true;
		clear();
	}

	@Override
	public final String toString() {

		return getClass().getSimpleName() + ": id=" + this.keyExact;
	}
}
