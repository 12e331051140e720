package ru.elteza.ae3.l2;

import ru.elteza.ae3.base.BaseObject;

/** A layout as a target renders it.
 *
 * @param <T> the target context */
public interface LayoutDefinition<T> extends ContextHandler<T, BaseObject> {
	// the handler steps
}
