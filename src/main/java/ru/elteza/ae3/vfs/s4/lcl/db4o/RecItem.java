package ru.elteza.ae3.vfs.s4.lcl.db4o;

/**
 * A stored record: its guid as base64 text, the guid's hash and its schedule bits.
 */
class RecItem {

	String guid;

	int azimuth;

	short scheduleBits;

	RecItem() {

		// query by example
	}

	RecItem(final String guid, final int azimuth, final short scheduleBits) {

		this.guid = guid;
		this.azimuth = azimuth;
		this.scheduleBits = scheduleBits;
	}
}
