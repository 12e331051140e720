package ru.elteza.ae3.vfs;

import ru.elteza.ae3.know.Guid;

/** An entry with a primitive value. */
public interface EntryPrimitive extends Entry {
	/** @return the value as a guid */
	Guid getPrimitiveGuid();

	/** @return the value */
	Object getPrimitiveValue();
}
