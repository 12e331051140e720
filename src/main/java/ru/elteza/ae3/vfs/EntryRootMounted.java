package ru.elteza.ae3.vfs;

import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsInterface;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** An entry that shows another one as a root, without a parent. */
final class EntryRootMounted<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> extends EntryMounted<O, R, A> {

	EntryRootMounted(final Entry original, final ArsInterface<O, R, A> storage, final R reference) {

		super(null, original, storage, reference);
	}
}
