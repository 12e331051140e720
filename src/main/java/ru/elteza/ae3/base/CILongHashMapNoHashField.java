/*
 * Maps long keys to their entries under this object's lock, creating an entry on the first request
 * for a key.
 */
package ru.elteza.ae3.base;

import java.util.HashMap;
import java.util.Map;

/** One part of {@link CILongHashMapNoHashField32}: a map of long values to their entries. */
final class CILongHashMapNoHashField implements CacheLongImplEx {
	private final Map<Long, CELongWeak> map;

	CILongHashMapNoHashField(final int initialCapacity, final float loadFactor) {
		this.map = new HashMap<>(initialCapacity, loadFactor);
	}

	@Override
	public synchronized CELongWeak cacheGetCreateInternal(final long key) {
		return this.map.computeIfAbsent(Long.valueOf(key), k -> new CELongWeak(key));
	}

	@Override
	public synchronized void cacheRemove(final long key, final CELongWeak entry) {
		// The two-argument remove drops the mapping only while it still points to this entry, so a
		// newer entry for the same key survives.
		this.map.remove(Long.valueOf(key), entry);
	}
}
