package ru.elteza.ae3.vfs.s4.lcl.db4o;

import ru.elteza.ae3.know.Guid;

/**
 * A stored link that is indexed for search or keeps its target: adds the target as base64 text.
 */
class RecRefS extends RecRefA {

	String targetString;

	boolean search;

	boolean usage;

	RecRefS(final RecItem source, final String key, final byte mode, final long modified, final Guid target, final boolean search, final boolean usage) {

		super(source, key, mode, modified, target);
		this.targetString = target.toString();
		this.search = search;
		this.usage = usage;
	}
}
