/*
 * Lays out a sequence as a two-column table, with the col widths giving all spare width to the
 * second column, and enters its elements. onNest rewrites each child whose layout is replacement
 * into an html-tr row. The child's attachment goes into the first (west) cell, and the child
 * itself, relabelled html-td, goes into the second cell. Other children reach the context
 * unchanged.
 */
package ru.elteza.ae3.l2.xhtml;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.ecma.Ecma;

class XhtmlLayoutSequenceAttachmentWest extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutSequenceAttachmentWest INSTANCE = new XhtmlLayoutSequenceAttachmentWest();

	private XhtmlLayoutSequenceAttachmentWest() {
	}
	
	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		{
			context.dump("SEQUENCE-ATTACHMENT-WEST: execute, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		}
		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		if (array == null) {
			return null;
		}
		{
			context.dump("setSequenceAttachmentWest: " + array.length());
		}
		final Element element = context.html.createElement("table");
		{
			// The 0% and 100% col widths give all spare width to the second column.
			element.setAttribute("width", "100%");
			{
				final Element col = context.html.createElement("col");
				{
					col.setAttribute("width", "0%");
					element.appendChild(col);
				}
			}
			{
				final Element col = context.html.createElement("col");
				{
					col.setAttribute("width", "100%");
					element.appendChild(col);
				}
			}
		}
		context.setElement(element);
		// Making the table the insertion point means the rows built in onNest are placed inside
		// it.
		context.targetElement = element;
		return context.enterSequence(this, array);
	}

	@Override
	public BaseObject onNest(final XhtmlDomTargetContext target, final BaseObject layout) {
		{
			target.dump("SEQUENCE-ATTACHMENT-WEST: onBeforeNest, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		}
		// Only a layout named exactly replacement, after trimming, is rewritten. A missing layout
		// reads as empty and passes through.
		final String replacementKey = Base.getString(layout, "layout", "").trim();
		if (!"replacement".equals(replacementKey)) {
			return target.onNest(target, layout);
		}
		// wrap the replacement into a table row: attachment cell on the west, content cell after it
		final BaseObject cellWest = BaseObject.createObject();
		{
			cellWest.baseDefine("layout", "html-td", (short) 3);
			cellWest.baseDefine("valign", "top", (short) 3);
			// The attachment value, UNDEFINED when absent, becomes the west cell's content.
			cellWest.baseDefine("content", layout.baseGet("attachment", BaseObject.UNDEFINED), (short) 3);
		}
		// Created from the replacement layout itself, then relabelled html-td with top alignment,
		// so the child becomes the second cell.
		final BaseObject cellCenter = BaseObject.createObject(layout);
		{
			cellCenter.baseDefine("layout", "html-td", (short) 3);
			cellCenter.baseDefine("valign", "top", (short) 3);
		}
		// There are exactly two cells, west first, matching the table's two col elements.
		final BaseList<Object> tableRowElements = BaseObject.createArray(2);
		{
			tableRowElements.baseDefaultPush(cellWest);
			tableRowElements.baseDefaultPush(cellCenter);
		}
		final BaseObject tableRowObject = BaseObject.createObject();
		{
			tableRowObject.baseDefine("layout", "html-tr", (short) 3);
			tableRowObject.baseDefine("elements", tableRowElements, (short) 3);
		}
		{
			target.dump("SEQUENCE-ATTACHMENT-WEST: onBeforeNest, replacement=" + Ecma.toEcmaSourceCompact(tableRowObject));
		}
		// The context receives the built row in place of the original child layout.
		return target.onNest(target, tableRowObject);
	}
}
