/*
 * Places a stored entry in the tree by keeping a link to its parent container, so the location is
 * built by walking parent links up to the entry that has none, which is the root.
 */
package ru.elteza.ae3.vfs;

import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsInterface;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** An entry of a store in its parent container; without a parent it is the root. */
class EntryNormal<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> extends EntryAbstract<O, R, A> {

	private final Entry parent;

	EntryNormal(final Entry parent, final ArsInterface<O, R, A> storage, final R reference) {

		super(storage, reference);
		this.parent = parent;
	}

	@Override
	public String getLocation() {

		if (this.parent == null) {
			return "/";
		}
		// A root's location already ends in '/', so key "a" under the root gives "/a", while key
		// "b" under "/a" needs the slash added and gives "/a/b".
		final String location = this.parent.getLocation();
		return location.endsWith("/")
			? location + this.getKey()
			: location + '/' + this.getKey();
	}

	@Override
	public Entry getParent() {

		return this.parent;
	}
}
