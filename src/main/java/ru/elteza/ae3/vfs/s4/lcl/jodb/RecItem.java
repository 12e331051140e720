package ru.elteza.ae3.vfs.s4.lcl.jodb;

import ru.elteza.ae3.vfs.s4.common.RecImpl;
import ru.elteza.ae3.vfs.s4.common.RecTemplate;

final class RecItem extends RecImpl implements RecTemplate<Object> {

	int azimuth;

	/**
	 * the body of a new binary or the first links of a new container, not stored
	 */
	transient Object attachment;

	@Override
	public Object getAttachment() {

		return this.attachment;
	}

	@Override
	public void setAttachment(final Object attachment) {

		this.attachment = attachment;
	}

	@Override
	public String toString() {

		return "guid=" + this.guid + "&azimuth=" + this.azimuth + "&schedule=" + this.scheduleBits;
	}
}
