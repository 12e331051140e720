/*
 * Renders a table-row layout as a tr element appended to the current target, which then becomes
 * the target for the sequence of the layout's elements.
 */
package ru.elteza.ae3.l2.html;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

class HtmlLayoutHtmlTr<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutHtmlTr<?> INSTANCE = new HtmlLayoutHtmlTr<>();

	private HtmlLayoutHtmlTr() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		context.dump("HTML-TR: execute, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		// Without an elements array, no row is made, null is returned and the target element stays
		// as it was.
		if (array == null) {
			return null;
		}
		context.dump("setTableRow");
		final Element row = context.html.createElement("tr");
		context.targetElement.appendChild(row);
		context.targetElement = row;
		return context.enterSequence(this, array);
	}
}
