/*
 * Renders a container layout with a non-blank cssClass as a div carrying that class, then descends
 * into its content inside that div. A container without a class is returned unchanged and adds
 * nothing to the DOM.
 */
package ru.elteza.ae3.l2.xhtml;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class XhtmlLayoutContainer extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutContainer INSTANCE = new XhtmlLayoutContainer();

	private XhtmlLayoutContainer() {
	}
	
	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		final String cssClass = Base.getString(layout, "cssClass", "").trim();
		// A missing or whitespace-only cssClass reads as empty. The layout itself is returned as
		// the pass-through result.
		if (cssClass.length() == 0) {
			context.dump("CONTAINER: unhandled container type - passing through");
			return layout;
		}
		final BaseObject content = layout.baseGet("content", BaseObject.UNDEFINED);
		{
			context.dump("CONTAINER: layout=" + layout.baseGet("layout", BaseObject.UNDEFINED) +
					", content=" + content
			);
		}
		final Element element = context.html.createElement("div");
		element.setAttribute("class", cssClass);
		context.targetElement.appendChild(element);
		// Moves the insertion point to the new div, so whatever enterContent renders ends up
		// nested inside it.
		context.targetElement = element;
		return context.enterContent(this, content);
	}
}
