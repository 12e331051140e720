/*
 * Base class for the XHTML layout handlers. Each hook logs the handler class, and for onEnter and
 * onNest the layout name, through dump. It then delegates to the same hook on the target context.
 * Subclasses implement onExecute to build DOM nodes and may override a hook to rewrite a layout
 * before delegating.
 */
package ru.elteza.ae3.l2.xhtml;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.l2.LayoutDefinitionAbstract;

abstract class XhtmlLayoutDefinition extends LayoutDefinitionAbstract<XhtmlDomTargetContext> implements XhtmlContextHandler {

	@Override
	public BaseObject onEnter(final XhtmlDomTargetContext target, final BaseObject layout) {
		{
			target.dump(this.getClass().getName() + ", onEnter, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		}
		// The target is both receiver and argument. The context does the real entering, and the
		// value it returns is passed back unchanged.
		return target.onEnter(target, layout);
	}

	@Override
	public abstract BaseObject onExecute(final XhtmlDomTargetContext target, final BaseObject layout);

	@Override
	public void onLeave(final XhtmlDomTargetContext target) {
		{
			target.dump(this.getClass().getName() + ", onLeave");
		}
		target.onLeave(target);
	}

	@Override
	public BaseObject onNest(final XhtmlDomTargetContext target, final BaseObject layout) {
		{
			target.dump(this.getClass().getName() + ", onNest, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		}
		// Subclasses that override onNest can hand a rewritten layout to this same context call
		// instead of the original.
		return target.onNest(target, layout);
	}
}
