/*
 * Each call reads the container's current link array and wraps every link, in array order, as a
 * new entry under the parent, sharing the parent's storage.
 */
package ru.elteza.ae3.vfs;

import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** The entries of a container for the links read from its store. */
final class CollectionList<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> implements Value<BaseList<Entry>> {

	private final EntryAbstract<O, R, A> parent;

	private final Value<A> links;

	CollectionList(final EntryAbstract<O, R, A> parent, final Value<A> links) {

		this.parent = parent;
		this.links = links;
	}

	@Override
	public BaseList<Entry> baseValue() {

		// The array is read once per call, so the size and the links come from the same state.
		final A array = this.links.baseValue();
		final int size = array.size();
		final BaseList<Entry> result = BaseObject.createArray(size);
		for (int i = 0; i < size; ++i) {
			// Entries are made fresh, so two calls give distinct lists.
			result.add(new EntryNormal<>(this.parent, this.parent.storage, array.get(i)));
		}
		return result;
	}
}
