package ru.elteza.ae3.l2;

import ru.elteza.ae3.base.BaseObject;

/** Base of layout definitions: passes every step but the execution on.
 *
 * @param <T> the target context */
public abstract class LayoutDefinitionAbstract<T> implements LayoutDefinition<T> {

	@Override
	public BaseObject onEnter(final T target, final BaseObject layout) {

		return layout;
	}

	@Override
	public abstract BaseObject onExecute(T target, BaseObject layout);

	@Override
	public void onLeave(final T target) {

		// empty
	}

	@Override
	public BaseObject onNest(final T target, final BaseObject layout) {

		return layout;
	}
}
