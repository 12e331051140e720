/*
 * Link whose search and usage flags and targetAzimuth, the hash of the target guid, let searches
 * and reference checks pick links by their target.
 */
package ru.elteza.ae3.vfs.s4.lcl.jodb;

import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.TreeLinkType;

class RecRefS extends RecRefA {

	int targetAzimuth;
	boolean search;
	boolean usage;

	RecRefS() {
		// nothing
	}

	RecRefS(final Guid key, final TreeLinkType mode, final Guid target, final boolean search, final boolean usage) {

		this.key = key;
		this.mode = mode;
		this.value = target;
		this.targetAzimuth = target.hashCode();
		this.search = search;
		this.usage = usage;
	}
}
