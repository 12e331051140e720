/*
 * Turns a pending link read into an entry: baseValue takes the reference from the future and wraps
 * it in an EntryNormal under the parent, sharing the parent's store. Nothing is cached, so each
 * call builds a new entry.
 */
package ru.elteza.ae3.vfs;

import ru.elteza.ae3.common.FutureValue;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** An entry of a container whose link is still being read. */
final class FutureEntry<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> implements Value<Entry> {

	private final EntryAbstract<O, R, A> parent;

	private final FutureValue<R> future;

	private final String key;

	FutureEntry(final EntryAbstract<O, R, A> parent, final FutureValue<R> future, final String key) {

		this.parent = parent;
		this.future = future;
		this.key = key;
	}

	@Override
	public Entry baseValue() {

		final R reference = this.future.baseValue();
		// No link at the key gives NULL instead of an entry.
		if (reference == null) {
			return null;
		}
		// The reference read must carry the key that was asked for; this is checked only when
		// assertions are enabled.
		assert this.key.equals(reference.getKeyString()) : "Wrong key: " + reference.getKeyString() + " vs " + this.key;
		return new EntryNormal<>(this.parent, this.parent.storage, reference);
	}
}
