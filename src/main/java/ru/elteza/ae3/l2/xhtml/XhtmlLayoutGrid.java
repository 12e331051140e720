/*
 * Lays out a flat list of elements as a table grid of a given width. The table gets col elements
 * that share exactly 100%. Its elements are regrouped into html-tr rows of top-aligned html-td
 * cells, and that row list is handed to enterSequence. Cells fill left to right, and the last row
 * holds the remainder.
 */
package ru.elteza.ae3.l2.xhtml;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;

class XhtmlLayoutGrid extends XhtmlLayoutDefinition {
	
	public static final XhtmlLayoutGrid INSTANCE = new XhtmlLayoutGrid();

	private XhtmlLayoutGrid() {
	}
	
	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {
		{
			context.dump("SEQUENCE-GRID: execute, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		}
		final long width = Base.getLong(layout, "width", 0L);
		// Width must be 1 to 256. Any other width, or a missing or empty elements array below,
		// returns null before any element is created.
		if (width <= 0L || width > 256L) {
			return null;
		}
		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		if (array == null) {
			return null;
		}
		final int length = array.length();
		if (length == 0) {
			return null;
		}
		{
			context.dump("setSequenceGrid: width=" + width + ", elementCount=" + length);
		}
		final Element element = context.html.createElement("table");
		element.setAttribute("width", "100%");
		element.setAttribute("cellpadding", "0");
		element.setAttribute("cellspacing", "0");
		if (Base.getBoolean(layout, "border", false)) {
			element.setAttribute("border", "1");
		}
		// Every column but the last gets the floored share: width 3 gives 33, width 1 gives 100.
		final int percent = (int) Math.floor(100.0 / width);
		for (int i = ((int) width) - 1; i > 0; --i) {
			final Element col = context.html.createElement("col");
			col.setAttribute("width", percent + "%");
			element.appendChild(col);
		}
		{
			// the last column takes whatever is left after rounding
			final Element col = context.html.createElement("col");
			// For width 3 this is 100 - 33*2 = 34%. For width 1 it is 100 - 0 = 100%, the only
			// column.
			col.setAttribute("width", 100 - percent * (width - 1) + "%");
			element.appendChild(col);
		}
		// The table is placed through setElement and then made the insertion point for the rows
		// entered below.
		context.setElement(element);
		context.targetElement = element;
		{
			// split elements into rows of 'width' cells
			long quantity = width + 1;
			// quantity counts the free cells left in the current row. Starting it one higher lets
			// the first decrement leave width cells. element_number is the next index into array.
			int element_number = 0;
			final BaseList<Object> sequenceCurrent = BaseObject.createArray();
			BaseList<Object> sequenceParent = BaseObject.createArray();
			while (true) {
				// A row closes when its cells run out or the input ends. Width 3 with 7 elements
				// gives rows of 3, 3 and 1. With 6 elements the last pass closes the second row
				// and breaks, so no empty row is added.
				if (--quantity == 0L || element_number == length) {
					final BaseObject object = BaseObject.createObject();
					object.baseDefine("layout", "html-tr", (short) 3);
					object.baseDefine("elements", sequenceParent, (short) 3);
					sequenceCurrent.baseDefaultPush(object);
					if (element_number == length) {
						break;
					}
					// Reset to width rather than width + 1, because this same pass still adds a
					// cell before the next decrement.
					quantity = width;
					sequenceParent = BaseObject.createArray();
				}
				final BaseObject baseChild = array.baseGet(element_number, BaseObject.UNDEFINED);
				final BaseObject baseElement = BaseObject.createObject();
				baseElement.baseDefine("layout", "html-td", (short) 3);
				baseElement.baseDefine("valign", "top", (short) 3);
				baseElement.baseDefine("content", baseChild, (short) 3);
				sequenceParent.baseDefaultPush(baseElement);
				++element_number;
			}
			// The generated row list, not the original elements, is what gets rendered inside the
			// table.
			return context.enterSequence(this, sequenceCurrent);
		}
	}
}
