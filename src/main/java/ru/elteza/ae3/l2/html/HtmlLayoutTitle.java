/*
 * Renders the layout's content inside an h1, with a class only when cssClass is non-blank. The
 * cursor moves into the h1 while the content is entered.
 */
package ru.elteza.ae3.l2.html;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class HtmlLayoutTitle<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutTitle<?> INSTANCE = new HtmlLayoutTitle<>();

	private HtmlLayoutTitle() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		final BaseObject content = layout.baseGet("content", BaseObject.UNDEFINED);
		final String cssClass = Base.getString(layout, "cssClass", "").trim();
		context.dump(
				"TITLE: layout=" + layout.baseGet("layout", BaseObject.UNDEFINED) + ", content=" + content);
		final Element block = context.html.createElement("h1");
		if (cssClass.length() != 0) {
			block.setAttribute("class", cssClass);
		}
		// The h1 is appended directly, not through setElement, so it gets no li or td wrapper
		// inside an ol or tr.
		context.targetElement.appendChild(block);
		context.targetElement = block;
		return context.enterContent(this, content);
	}
}
