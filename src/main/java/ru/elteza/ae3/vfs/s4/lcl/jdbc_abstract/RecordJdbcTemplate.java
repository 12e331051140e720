/*
 * Extends the JDBC record with one attachment object, held in a field that setAttachment replaces
 * and getAttachment returns as is.
 */
package ru.elteza.ae3.vfs.s4.lcl.jdbc_abstract;

import ru.elteza.ae3.vfs.s4.common.RecTemplate;

class RecordJdbcTemplate extends RecordJdbc implements RecTemplate<Object> {
	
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
