/*
 * Link entry bound to its source record. azimuth copies the source guid hash and keyCode holds the
 * key hash, and both are indexed.
 */
package ru.elteza.ae3.vfs.s4.lcl.jodb;

import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.TreeLinkType;
import ru.elteza.ae3.vfs.s4.common.RefImpl;

class RecRefA extends RefImpl<RecItem> {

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
}
