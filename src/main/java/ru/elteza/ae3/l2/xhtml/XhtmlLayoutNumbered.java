/*
 * Renders a numbered layout as an ol placed through setElement, and enters its elements array
 * inside that list.
 */
package ru.elteza.ae3.l2.xhtml;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

class XhtmlLayoutNumbered extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutNumbered INSTANCE = new XhtmlLayoutNumbered();

	private XhtmlLayoutNumbered() {
	}
	
	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		if (array == null) {
			// Without an elements array, null is returned before the ol is created.
			return null;
		}
		{
			context.dump("setNumbered: " + array.length());
		}
		final Element element = context.html.createElement("ol");
		context.setElement(element);
		// The ol becomes the insertion point so the entered elements nest inside the list.
		context.targetElement = element;
		return context.enterSequence(this, array);
	}
}
