package ru.elteza.ae3.vfs.s4.lcl.db4o;

import ru.elteza.ae3.know.Guid;

/**
 * A stored link: the container, the key as base64 text, the mode's ordinal, the time of the last
 * change and the target.
 */
class RecRefA {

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
}
