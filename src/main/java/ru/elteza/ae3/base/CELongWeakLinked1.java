/*
 * Long cache entry with one forward link, for tables that chain entries in a singly linked list.
 */
package ru.elteza.ae3.base;

final class CELongWeakLinked1 extends CELongWeak {
	private static final long serialVersionUID = 6435853147344685730L;

	CELongWeakLinked1 next;

	CELongWeakLinked1(final long longValue) {
		super( longValue );
	}
}
