package ru.elteza.ae3.vfs.ars;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.know.Guid;

/** A record of a store: a container, a binary, a text or an inline primitive; also used for keys. */
public interface ArsRecord {

	/** @return the length of the binary content, in bytes */
	long getBinaryContentLength();

	/** @return the primitive value as a script object */
	BaseObject getPrimitiveBaseValue();

	/** @return the guid of the record's value */
	Guid getPrimitiveGuid();

	/** @return the primitive value */
	Object getPrimitiveValue();

	/** @return true when the record holds binary content */
	boolean isBinary();

	/** @return true when the record holds character content */
	boolean isCharacter();

	/** @return true when the record is a container of links */
	boolean isContainer();

	/** @return true when the record holds an inline primitive */
	boolean isPrimitive();
}
