/*
 * Wraps a store's root reference in a parentless EntryNormal and hands that out as the root
 * container of the tree.
 */
package ru.elteza.ae3.vfs;

import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsInterface;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** The root of a virtual file system over a store. */
final class EntryVfsRootImpl implements EntryVfsRoot {

	/**
	 * Mount lookup for this root; VfsStorage answers NULL for any container and key.
	 */
	final VfsStorage storage = new VfsStorage();

	private final EntryContainer root;

	<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> EntryVfsRootImpl(final ArsInterface<O, R, A> store, final R reference) {

		// The NULL parent makes this entry the root, so its location is "/".
		this.root = new EntryNormal<>(null, store, reference);
	}

	@Override
	public EntryContainer toContainer() {

		return this.root;
	}
}
