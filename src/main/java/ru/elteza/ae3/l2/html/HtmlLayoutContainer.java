/*
 * Renders a 'container' layout for the HTML target: with a 'cssClass' it wraps its content in a
 * div of that class, without one it hands the layout back unchanged.
 */
package ru.elteza.ae3.l2.html;

import org.w3c.dom.Element;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class HtmlLayoutContainer<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutContainer<?> INSTANCE = new HtmlLayoutContainer<>();

	private HtmlLayoutContainer() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		final String cssClass = Base.getString(layout, "cssClass", "").trim();
		// Returning the layout itself makes the walk go on into its 'content' and 'elements' with
		// the current handler, so nothing is wrapped.
		if (cssClass.length() == 0) {
			context.dump("CONTAINER: unhandled container type - passing through");
			return layout;
		}
		final BaseObject content = layout.baseGet("content", BaseObject.UNDEFINED);
		context.dump("CONTAINER: layout=" + layout.baseGet("layout", BaseObject.UNDEFINED) + ", content=" + content);
		final Element block = context.html.createElement("div");
		block.setAttribute("class", cssClass);
		context.targetElement.appendChild(block);
		// The div becomes the target element before the content is walked, so that content is
		// appended inside it.
		context.targetElement = block;
		return context.enterContent(this, content);
	}
}
