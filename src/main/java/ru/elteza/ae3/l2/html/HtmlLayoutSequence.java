/*
 * Wraps the layout's elements in a div, with a class attribute only when cssClass is non-blank. It
 * moves the cursor into the div and walks the elements there.
 */
package ru.elteza.ae3.l2.html;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

class HtmlLayoutSequence<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutSequence<?> INSTANCE = new HtmlLayoutSequence<>();

	private HtmlLayoutSequence() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		// When elements is missing or is not an array, null is returned and no div is created.
		if (array == null) {
			return null;
		}
		context.dump("setSequence: " + array.length());
		final Element block = context.html.createElement("div");
		final String cssClass = Base.getString(layout, "cssClass", "").trim();
		if (cssClass.length() != 0) {
			block.setAttribute("class", cssClass);
		}
		context.setElement(block);
		context.targetElement = block;
		return context.enterSequence(context, array);
	}
}
