package ru.elteza.ae3.vfs.s4.lcl.jodb;

import ru.elteza.ae3.vfs.s4.common.RecImpl;

final class RecItem extends RecImpl {

	int azimuth;

	@Override
	public String toString() {

		return "guid=" + this.guid + "&azimuth=" + this.azimuth + "&schedule=" + this.scheduleBits;
	}
}
