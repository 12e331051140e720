package ru.elteza.ae3.vfs.s4.lcl.db4o;

import java.util.Arrays;

import ru.elteza.ae3.know.Guid;

/**
 * A stored link: the container, the key as base64 text, the mode's ordinal, the time of the last
 * change and the target. Links come out of queries in the order of their keys' bytes.
 */
class RecRefA implements Comparable<RecRefA> {

	RecItem source;

	String key;

	byte mode;

	long modified;

	Guid target;

	RecRefA() {

		// query by example
	}

	RecRefA(final RecItem source, final String key, final byte mode, final long modified, final Guid target) {

		this.source = source;
		this.key = key;
		this.mode = mode;
		this.modified = modified;
		this.target = target;
	}

	@Override
	public int compareTo(final RecRefA o) {

		return Arrays.compareUnsigned(Guid.fromBase64(this.key).toBytes(), Guid.fromBase64(o.key).toBytes());
	}
}
