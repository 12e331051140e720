/*
 * Cache entry that holds its value through a plain strong reference, so the collector cannot clear
 * it while the entry lives. It keeps the exact key, the last access time and a fixed expiration,
 * and invalidation drops the value.
 */
package ru.elteza.ae3.cache;

import ru.elteza.ae3impl.time.CurrentTime;

final class EntryInstance<T> implements Entry<T> {
	private final String keyLocal;

	private T object;

	private final String keyExact;

	private final long expiration;

	private long accessed;

	private boolean invalid = false;

	EntryInstance(final T object, final String keyLocal, final String key, final long accessed, final long expiration) {

		this.object = object;
		this.keyLocal = keyLocal;
		this.keyExact = key;
		this.accessed = accessed;
		this.expiration = expiration;

	}

	@Override
	public final T baseValue() {

		return this.object;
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
	public boolean isEnqueued() {

		return false;
	}

	@Override
	public final boolean isId(final String key) {

		return this.keyLocal == key || this.keyLocal.equals(key);
	}

	@Override
	public final boolean isInvalid() {

		return this.invalid;
	}

	@Override
	public final void setAccessed() {

		// Refreshes only the access time; expiration stays as set at construction.
		this.accessed = CurrentTime.fastTime();
	}

	@Override
	public final void setInvalid() {

		this.invalid = true;
		this.object = null;
	}

	@Override
	public final String toString() {

		return getClass().getSimpleName() + ": id=" + this.keyExact;
	}
}
