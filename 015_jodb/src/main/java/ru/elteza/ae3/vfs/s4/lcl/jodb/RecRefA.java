package ru.elteza.ae3.vfs.s4.lcl.jodb;

import java.util.Arrays;

import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.s4.common.RefImpl;

/**
 * A stored link. Links come out of queries in the order of their keys' bytes.
 */
class RecRefA extends RefImpl<RecItem> implements Comparable<RecRefA> {

	int azimuth;
	int keyCode;
	RecItem source;

	RecRefA() {
		// template
	}

	RecRefA(final Guid key, final TreeLinkType mode, final Guid target) {

		this.key = key;
		this.keyCode = key.hashCode();
		this.mode = mode;
		this.value = target;
	}

	@Override
	public int compareTo(final RecRefA o) {

		return Arrays.compareUnsigned(this.key.toBytes(), o.key.toBytes());
	}
}
