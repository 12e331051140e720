/*
 * Builds cache entries and decides how strongly each value is held: strings shorter than 128 chars
 * and byte arrays shorter than 128 bytes are held strongly, streams are read into bytes and held
 * strongly or weakly by size, and any other object is held weakly. Weak entries share the queue
 * given to the constructor.
 */
package ru.elteza.ae3.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.ref.ReferenceQueue;

import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3impl.time.CurrentTime;

final class FactoryJavaWeak<V> implements Factory<V> {
	private final ReferenceQueue<Object> queue;

	FactoryJavaWeak(final ReferenceQueue<Object> queue) {
		this.queue = queue;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <T extends V> Entry<T> getEntry(
			final String keyLocal,
			final String keyExact,
			final long ttl,
			final T object) {
		// A null value produces no entry.
		if (object == null) {
			return null;
		}
		assert keyLocal != null : "keyLocal should not be null!";
		final long accessed = CurrentTime.fastTime();
		// A ttl of -1 means never expire; otherwise, for example, accessed 1000 and ttl 500 give
		// expiration 1500.
		final long expiration = ttl == -1L
			? Long.MAX_VALUE
			: accessed + ttl;
		if (object.getClass() == String.class && ((String) object).length() < 128) {
			return new EntryInstance<>(object, keyLocal, keyExact, accessed, expiration);
		}
		if (object.getClass() == byte[].class && ((byte[]) object).length < 128) {
			return new EntryInstance<>(object, keyLocal, keyExact, accessed, expiration);
		}
		// The stream is consumed here, and an IOException is rethrown unchecked; a result under
		// 128 bytes gets a strong EntryStream, a larger one an EntryWeakStream.
		if (object instanceof InputStream) {
			final InputStream inputStream = (InputStream) object;
			final byte[] bytes;
			try {
				bytes = Transfer.createBuffer(inputStream).toDirectArray();
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
			if (bytes.length < 128) {
				return (Entry<T>) (Entry<?>) new EntryStream(bytes, keyLocal, keyExact, accessed, expiration);
			}
			return (Entry<T>) (Entry<?>) new EntryWeakStream(bytes, this.queue, keyLocal, keyExact, accessed, expiration);
		}
		return new EntryWeakInstance<>(object, this.queue, keyLocal, keyExact, accessed, expiration);
	}

	@Override
	public Class<? super Object> getFactoryClass() {
		return Object.class;
	}
}
