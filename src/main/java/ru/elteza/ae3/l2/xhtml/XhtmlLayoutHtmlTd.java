/*
 * Renders an html-td cell. It appends a td to the current insertion point, copies a non-blank
 * valign onto it, and enters the cell's content inside it. The grid and west-attachment handlers
 * build such cells with valign top.
 */
package ru.elteza.ae3.l2.xhtml;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class XhtmlLayoutHtmlTd extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutHtmlTd INSTANCE = new XhtmlLayoutHtmlTd();

	private XhtmlLayoutHtmlTd() {
	}
	
	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		{
			context.dump("HTML-TD: execute" +
					", layout=" + layout.baseGet("layout", BaseObject.UNDEFINED) +
					", content=" + layout.baseGet("content", BaseObject.UNDEFINED) +
					", elements=" + layout.baseGet("elements", BaseObject.UNDEFINED)
			);
		}
		final BaseObject content = layout.baseGet("content", BaseObject.UNDEFINED);
		{
			// Primitive content is logged by value. An object is logged by its own layout name
			// instead.
			context.dump("setTableCell: " + (content.baseIsPrimitive()
					? "content=" + content
					: "layout=" + content.baseGet("layout", BaseObject.UNDEFINED)));
		}
		final Element element = context.html.createElement("td");
		// A missing or blank valign leaves the td without that attribute.
		String valign = Base.getString(layout, "valign", "");
		valign = valign.trim();
		if (valign.length() > 0) {
			element.setAttribute("valign", valign);
		}
		context.targetElement.appendChild(element);
		// The td becomes the insertion point before enterContent, so the content nests in the
		// cell.
		context.targetElement = element;
		return context.enterContent(this, content);
	}
}
