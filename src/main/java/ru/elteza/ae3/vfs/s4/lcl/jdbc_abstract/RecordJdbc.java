package ru.elteza.ae3.vfs.s4.lcl.jdbc_abstract;

import ru.elteza.ae3.vfs.s4.common.RecImpl;

class RecordJdbc extends RecImpl {
	
	/**
	 * the local id of the stored record, 0 when not stored yet
	 */
	int luid;
}
