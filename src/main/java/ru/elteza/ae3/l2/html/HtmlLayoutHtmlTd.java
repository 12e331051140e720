/*
 * Renders a table-cell layout: it appends a td element to the context's current target element,
 * then makes that cell the target while the layout's content is entered.
 */
package ru.elteza.ae3.l2.html;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class HtmlLayoutHtmlTd<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutHtmlTd<?> INSTANCE = new HtmlLayoutHtmlTd<>();

	private HtmlLayoutHtmlTd() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		final BaseObject content = layout.baseGet("content", BaseObject.UNDEFINED);
		context.dump("HTML-TD: execute, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED) + ", content=" + content);
		final Element cell = context.html.createElement("td");
		// A missing or blank valign, after trimming, leaves the attribute off, so " top " is set
		// as "top".
		final String valign = Base.getString(layout, "valign", "").trim();
		if (valign.length() > 0) {
			cell.setAttribute("valign", valign);
		}
		context.targetElement.appendChild(cell);
		context.targetElement = cell;
		return context.enterContent(this, content);
	}
}
