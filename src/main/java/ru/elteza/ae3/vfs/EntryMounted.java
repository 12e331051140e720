package ru.elteza.ae3.vfs;

import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsInterface;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** An entry that shows another one (the mount target) in a container under its own key. */
class EntryMounted<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> extends EntryNormal<O, R, A> {

	private final Entry original;

	EntryMounted(final Entry parent, final Entry original, final ArsInterface<O, R, A> storage, final R reference) {

		super(parent, storage, reference);
		this.original = original;
	}

	@Override
	public Entry getMountTarget() {

		return this.original;
	}

	@Override
	public boolean isMount() {

		return true;
	}
}
