/*
 * Renders a 'grid' layout as an HTML table: its elements are cut into rows of 'width' cells, each
 * wrapped in 'html-td' and 'html-tr' layouts, and these are walked with this grid as their
 * handler.
 */
package ru.elteza.ae3.l2.html;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;

class HtmlLayoutGrid<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutGrid<?> INSTANCE = new HtmlLayoutGrid<>();

	private HtmlLayoutGrid() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		context.dump("SEQUENCE-GRID: execute, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		final long width = Base.getLong(layout, "width", 0L);
		// A width outside 1..256, or absent or empty elements, render nothing; null ends the walk
		// of this layout.
		if (width <= 0L || width > 256L) {
			return null;
		}
		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		if (array == null || array.length() == 0) {
			return null;
		}
		final int length = array.length();
		context.dump("setSequenceGrid: width=" + width + ", elementCount=" + length);
		final Element table = context.html.createElement("table");
		table.setAttribute("width", "100%");
		table.setAttribute("cellpadding", "0");
		table.setAttribute("cellspacing", "0");
		if (Base.getBoolean(layout, "border", false)) {
			table.setAttribute("border", "1");
		}
		// Every column but the last gets the floored share; the last takes the rest so the widths
		// add up to 100, e.g. width 3 gives 33%, 33% and 34%.
		final int percent = (int) Math.floor(100.0 / width);
		for (int i = (int) width - 1; i > 0; --i) {
			final Element col = context.html.createElement("col");
			col.setAttribute("width", percent + "%");
			table.appendChild(col);
		}
		final Element last = context.html.createElement("col");
		last.setAttribute("width", 100 - percent * (width - 1) + "%");
		table.appendChild(last);
		context.setElement(table);
		// The table becomes the target element, so the rows walked below go into it.
		context.targetElement = table;
		final BaseList<Object> rows = BaseObject.createArray();
		// Rows start every 'width' elements and the last may be short, e.g. 5 elements at width 2
		// give rows of 2, 2 and 1 cells.
		for (int start = 0; start < length; start += width) {
			final BaseList<Object> cells = BaseObject.createArray();
			for (int i = start; i < length && i < start + width; ++i) {
				final BaseObject cell = BaseObject.createObject();
				cell.baseDefine("layout", "html-td", (short) 3);
				cell.baseDefine("valign", "top", (short) 3);
				cell.baseDefine("content", array.baseGet(i, BaseObject.UNDEFINED), (short) 3);
				cells.baseDefaultPush(cell);
			}
			final BaseObject row = BaseObject.createObject();
			row.baseDefine("layout", "html-tr", (short) 3);
			row.baseDefine("elements", cells, (short) 3);
			rows.baseDefaultPush(row);
		}
		// enterSequence returns null, so the walk stops here and does not walk the grid's own
		// elements a second time.
		return context.enterSequence(this, rows);
	}
}
