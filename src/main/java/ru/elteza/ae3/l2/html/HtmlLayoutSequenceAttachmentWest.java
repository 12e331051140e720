/*
 * Places a sequence in a full-width table whose two col elements take 0% and 100% of the width,
 * then walks the elements inside it. Before each child is nested, onNest rewrites children whose
 * layout is "replacement" into a table row; all other children are nested unchanged.
 */
package ru.elteza.ae3.l2.html;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.ecma.Ecma;

class HtmlLayoutSequenceAttachmentWest<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutSequenceAttachmentWest<?> INSTANCE = new HtmlLayoutSequenceAttachmentWest<>();

	private HtmlLayoutSequenceAttachmentWest() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		context.dump("SEQUENCE-ATTACHMENT-WEST: execute, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		// With no elements array, no table is built and the cursor is left alone.
		if (array == null) {
			return null;
		}
		context.dump("setSequenceAttachmentWest: " + array.length());
		final Element block = context.html.createElement("table");
		block.setAttribute("width", "100%");
		final Element col0 = context.html.createElement("col");
		col0.setAttribute("width", "0%");
		block.appendChild(col0);
		final Element col1 = context.html.createElement("col");
		col1.setAttribute("width", "100%");
		block.appendChild(col1);
		context.setElement(block);
		// The cursor moves into the table, so rows from onNest land inside it.
		context.targetElement = block;
		return context.enterSequence(this, array);
	}

	/**
	 * A "replacement" child becomes {layout:"html-tr", elements:[cell0, cell1]}. cell0 is a
	 * top-aligned html-td whose content is the child's attachment. cell1 is built from the child
	 * itself, with layout set to html-td and valign to top. For example, {layout:"replacement",
	 * attachment:X} yields one row with X in the narrow first column and the child's own content
	 * in the wide second column.
	 */
	@Override
	public BaseObject onNest(final T target, final BaseObject layout) {

		target.dump("SEQUENCE-ATTACHMENT-WEST: onBeforeNest, layout=" + layout.baseGet("layout", BaseObject.UNDEFINED));
		// The layout value is trimmed before comparison, so " replacement " also counts.
		if (!"replacement".equals(Base.getString(layout, "layout", "").trim())) {
			return target.onNest(target, layout);
		}
		final BaseObject lay0 = BaseObject.createObject();
		lay0.baseDefine("layout", "html-td", (short) 3);
		lay0.baseDefine("valign", "top", (short) 3);
		lay0
				.baseDefine("content", layout.baseGet("attachment", BaseObject.UNDEFINED), (short) 3);
		final BaseObject lay1 = BaseObject.createObject(layout);
		lay1.baseDefine("layout", "html-td", (short) 3);
		lay1.baseDefine("valign", "top", (short) 3);
		final BaseList<Object> arr = BaseObject.createArray(2);
		arr.baseDefaultPush(lay0);
		arr.baseDefaultPush(lay1);
		final BaseObject replacement = BaseObject.createObject();
		replacement.baseDefine("layout", "html-tr", (short) 3);
		replacement.baseDefine("elements", arr, (short) 3);
		target.dump(
				"SEQUENCE-ATTACHMENT-WEST: onBeforeNest, replacement=" + Ecma.toEcmaSourceCompact(replacement));
		return target.onNest(target, replacement);
	}
}
