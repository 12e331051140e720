/*
 * Cache entry for stream values that weakly holds the bytes and builds a new stream on each read,
 * so each caller gets its own read position over the shared array. The collector may clear the
 * array and enqueue this entry; access time and expiration are kept alongside.
 */
package ru.elteza.ae3.cache;

import java.io.InputStream;
import java.lang.ref.ReferenceQueue;

import ru.elteza.ae3impl.time.CurrentTime;
import ru.elteza.io.DataInputByteArrayFast;

final class EntryWeakStream extends EntryAbstractWeak<InputStream> {
	private final String keyExact;

	private final long expiration;

	private long accessed;

	private boolean invalid = false;

	EntryWeakStream(final byte[] bytes,
			final ReferenceQueue<Object> queue,
			final String keyLocal,
			final String keyExact,
			final long accessed,
			final long expiration) {

		super(keyLocal, bytes, queue);

		this.keyExact = keyExact;
		this.accessed = accessed;
		this.expiration = expiration;

	}

	@Override
	public final InputStream baseValue() {

		final byte[] bytes = (byte[]) super.get();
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
