package ru.elteza.ae3.vfs.s4.lcl.db4o;

import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.s4.common.RefImpl;

/**
 * A link as the store reads it, over its stored link.
 */
class ReferenceDb4o extends RefImpl<RecordDb4o> {

	RecRefA record;

	ReferenceDb4o() {

		this.record = null;
	}

	ReferenceDb4o(final RecRefA rec) {

		this.record = rec;
		this.key = Guid.fromBase64(rec.key);
		this.mode = TreeLinkType.valueForIndex(rec.mode);
		this.modified = rec.modified;
		this.value = rec.target;
	}
}
