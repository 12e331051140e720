/*
 * Renders a sequence layout as a div that carries a non-blank cssClass when one is set. The div is
 * placed through setElement, made the insertion point, and then the elements array is entered
 * inside it.
 */
package ru.elteza.ae3.l2.xhtml;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

class XhtmlLayoutSequence extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutSequence INSTANCE = new XhtmlLayoutSequence();

	private XhtmlLayoutSequence() {
	}
	
	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		if (array == null) {
			// Without an elements array, null is returned and nothing is placed.
			return null;
		}
		{
			context.dump("setSequence: " + array.length());
		}
		final Element element = context.html.createElement("div");
		{
			String cssClass = Base.getString(layout, "cssClass", "");
			cssClass = cssClass.trim();
			if (cssClass.length() != 0) {
				element.setAttribute("class", cssClass);
			}
		}
		context.setElement(element);
		context.targetElement = element;
		// Unlike the other sequence handlers here, this passes the context itself to enterSequence
		// as the handler, not this class.
		return context.enterSequence(context, array);
	}
}
