package ru.elteza.ae3.vfs.s4.lcl.jdbc_abstract;

import ru.elteza.ae3.vfs.s4.common.RefImpl;

class ReferenceJdbc extends RefImpl<RecordJdbc> {
	// the fields of RefImpl are all it needs
}
