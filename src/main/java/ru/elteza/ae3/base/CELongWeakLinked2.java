/*
 * Long cache entry with forward and backward links, for tables that chain entries in a doubly
 * linked list.
 */
package ru.elteza.ae3.base;

final class CELongWeakLinked2 extends CELongWeak {
	private static final long serialVersionUID = -342288214124297341L;

	CELongWeakLinked2 next;

	CELongWeakLinked2 prev;

	CELongWeakLinked2(final long longValue) {
		super( longValue );
	}
}
