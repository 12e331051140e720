/*
 * Cache entry that keeps a stream value as a strongly held byte array and hands out a new stream
 * over it on each baseValue call, so readers never share a position. It has no reference queue and
 * is never enqueued; invalidation drops the array.
 */
package ru.elteza.ae3.cache;

import java.io.InputStream;

import ru.elteza.ae3impl.time.CurrentTime;
import ru.elteza.io.DataInputByteArrayFast;

final class EntryStream implements Entry<InputStream> {
	private final String keyLocal;

	private byte[] object;

	private final String keyExact;

	private final long expiration;

	private long accessed;

	private boolean invalid = false;

	EntryStream(final byte[] object, final String keyLocal, final String key, final long accessed, final long expiration) {

		this.object = object;
		this.keyLocal = keyLocal;
		this.keyExact = key;
		this.accessed = accessed;
		this.expiration = expiration;

	}

	@Override
	public final InputStream baseValue() {

		final byte[] bytes = this.object;
		if (bytes == null) {
			return null;
		}
		return new DataInputByteArrayFast(bytes);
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

		this.accessed = CurrentTime.fastTime();
	}

	@Override
	public final void setInvalid() {

		// Dropping the array lets it be collected even while the entry object itself is still
		// referenced.
		this.invalid = true;
		this.object = null;
	}

	@Override
	public final String toString() {

		return getClass().getSimpleName() + ": id=" + this.keyExact;
	}
}
