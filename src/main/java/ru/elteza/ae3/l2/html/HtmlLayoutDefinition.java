/*
 * Base of the HTML layouts: each handler step but execution is noted through dump and then passed
 * to the context's own step, so a subclass writes only onExecute.
 */
package ru.elteza.ae3.l2.html;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.l2.LayoutDefinitionAbstract;

/** A layout of the HTML target: passes its steps on to the context.
 *
 * @param <T> the concrete context */
abstract class HtmlLayoutDefinition<T extends HtmlDomTargetContext<T>>
		extends
			LayoutDefinitionAbstract<T> {

	@Override
	public BaseObject onEnter(final T target, final BaseObject layout) {

		target.dump(this.getClass().getName() + ", onEnter, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		// Entering and nesting under an HTML layout thus act as the context's own steps do,
		// whatever the context overrides.
		return target.onEnter(target, layout);
	}

	@Override
	public abstract BaseObject onExecute(T target, BaseObject layout);

	@Override
	public void onLeave(final T target) {

		target.dump(this.getClass().getName() + ", onLeave");
		// enterContent calls this once the content is walked, after this handler is already
		// popped.
		target.onLeave(target);
	}

	@Override
	public BaseObject onNest(final T target, final BaseObject layout) {

		target.dump(this.getClass().getName() + ", onNest, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		return target.onNest(target, layout);
	}
}
