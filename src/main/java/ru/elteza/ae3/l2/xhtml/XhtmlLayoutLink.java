/*
 * Renders a link layout as an a element with a trimmed href, whose text is the title, or the URL
 * when no title is given.
 */
package ru.elteza.ae3.l2.xhtml;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class XhtmlLayoutLink extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutLink INSTANCE = new XhtmlLayoutLink();

	private XhtmlLayoutLink() {
	}
	
	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		String url = Base.getString(layout, "href", "");
		url = url.trim();
		// A blank href yields the layout unchanged, and no element is created.
		if (url.length() == 0) {
			return layout;
		}
		final Element element = context.html.createElement("a");
		element.setAttribute("href", url);
		{
			// The title defaults to the URL, so a link always has visible text.
			final String title = Base.getString(layout, "title", url);
			element.appendChild(context.html.createTextNode(title));
		}
		return context.setElement(element);
	}
}
