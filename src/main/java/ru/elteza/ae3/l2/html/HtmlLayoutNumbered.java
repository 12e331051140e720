/*
 * Opens an ol block at the cursor through setElement, moves the cursor into it, and walks the
 * layout's elements with this class as handler.
 */
package ru.elteza.ae3.l2.html;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

class HtmlLayoutNumbered<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutNumbered<?> INSTANCE = new HtmlLayoutNumbered<>();

	private HtmlLayoutNumbered() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		final BaseArray array = layout.baseGet("elements", BaseObject.UNDEFINED).baseArray();
		// When elements is missing or is not an array, nothing is appended and the cursor stays
		// where it was.
		if (array == null) {
			return null;
		}
		context.dump("setNumbered: " + array.length());
		final Element block = context.html.createElement("ol");
		context.setElement(block);
		context.targetElement = block;
		return context.enterSequence(this, array);
	}
}
