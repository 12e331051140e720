/*
 * Renders an html-tr row. It appends a tr to the current insertion point, makes it the target, and
 * enters the elements array so the cells nest inside it.
 */
package ru.elteza.ae3.l2.xhtml;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

class XhtmlLayoutHtmlTr extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutHtmlTr INSTANCE = new XhtmlLayoutHtmlTr();

	private XhtmlLayoutHtmlTr() {
	}
	
	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		{
			context.dump("HTML-TR: execute, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		}
		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		// Without an elements array, null is returned and no tr is created.
		if (array == null) {
			return null;
		}
		{
			context.dump("setTableRow");
		}
		final Element element = context.html.createElement("tr");
		context.targetElement.appendChild(element);
		context.targetElement = element;
		return context.enterSequence(this, array);
	}
}
