/*
 * Turns a layout with an href into an a element whose text is the title, or the href when there is
 * no title; an empty or blank href adds nothing.
 */
package ru.elteza.ae3.l2.html;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class HtmlLayoutLink<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutLink<?> INSTANCE = new HtmlLayoutLink<>();

	private HtmlLayoutLink() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		final String url = Base.getString(layout, "href", "").trim();
		if (url.length() == 0) {
			return layout;
		}
		final Element link = context.html.createElement("a");
		link.setAttribute("href", url);
		// The title falls back to the href: {href:"x"} gives a link whose text is also x.
		final String title = Base.getString(layout, "title", url);
		link.appendChild(context.html.createTextNode(title));
		return context.setElement(link);
	}
}
