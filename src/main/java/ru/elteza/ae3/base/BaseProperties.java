package ru.elteza.ae3.base;

import java.util.Collections;
import java.util.Iterator;

/** Constants of the property model. */
public final class BaseProperties {
	/** No keys */
	public static final Iterator<BasePrimitiveString> ITERATOR_EMPTY_PRIMITIVE_STRING = Collections.emptyIterator();

	private BaseProperties() {
		// static
	}
}
