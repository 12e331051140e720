/*
 * Pairs a record's guid and schedule bits with its stored RecItem, which stays null until the
 * driver first stores it.
 */
package ru.elteza.ae3.vfs.s4.lcl.db4o;

import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.s4.common.RecImpl;

class RecordDb4o extends RecImpl {

	RecItem record;

	RecordDb4o() {

		this.record = null;
	}

	RecordDb4o(final RecItem rec) {

		this.record = rec;
		this.guid = Guid.fromBase64(rec.guid);
		this.scheduleBits = rec.scheduleBits;
	}

	@Override
	public String toString() {

		return "guid=" + this.guid + "&schedule=" + this.scheduleBits;
	}
}
