/*
 * Renders a title layout as an h1 appended at the current insertion point, with a non-blank
 * cssClass when one is set. The h1 becomes the target, and the content is entered inside it.
 */
package ru.elteza.ae3.l2.xhtml;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class XhtmlLayoutTitle extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutTitle INSTANCE = new XhtmlLayoutTitle();

	private XhtmlLayoutTitle() {
	}
	
	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		final BaseObject content = layout.baseGet("content", BaseObject.UNDEFINED);
		String cssClass;
		{
			cssClass = Base.getString(layout, "cssClass", "");
			cssClass = cssClass.trim();
		}
		{
			context.dump("TITLE: layout=" + layout.baseGet("layout", BaseObject.UNDEFINED) +
					", content=" + content
			);
		}
		final Element element = context.html.createElement("h1");
		// A missing or whitespace-only cssClass leaves the h1 without a class attribute.
		if (cssClass.length() != 0) {
			element.setAttribute("class", cssClass);
		}
		context.targetElement.appendChild(element);
		// The h1 becomes the insertion point before enterContent, so the title content nests
		// inside the heading.
		context.targetElement = element;
		return context.enterContent(this, content);
	}
}
