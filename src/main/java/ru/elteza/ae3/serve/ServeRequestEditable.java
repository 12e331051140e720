package ru.elteza.ae3.serve;

import ru.elteza.ae3.base.BaseMessageEditable;

/** A request that changes in place.
 * @param <T> the type the setters return */
public interface ServeRequestEditable<T> extends ServeRequest<T>, BaseMessageEditable<T> {
	// a mark
}
