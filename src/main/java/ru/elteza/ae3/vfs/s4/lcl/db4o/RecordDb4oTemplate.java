package ru.elteza.ae3.vfs.s4.lcl.db4o;

import ru.elteza.ae3.vfs.s4.common.RecTemplate;

/**
 * A new record that carries the body of a binary or the first links of a container.
 */
class RecordDb4oTemplate extends RecordDb4o implements RecTemplate<Object> {

	private Object attachment;

	@Override
	public Object getAttachment() {

		return this.attachment;
	}

	@Override
	public void setAttachment(final Object attachment) {

		this.attachment = attachment;
	}
}
