/*
 * Renders a string layout as text through the context, from its content attribute, or an empty
 * string when that attribute is missing.
 */
package ru.elteza.ae3.l2.html;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class HtmlLayoutString<T extends HtmlDomTargetContext<T>>
		extends
			HtmlLayoutDefinition<T> {

	public static final HtmlLayoutString<?> INSTANCE = new HtmlLayoutString<>();

	private HtmlLayoutString() {

		// empty
	}

	@Override
	public BaseObject onExecute(final T context, final BaseObject layout) {

		return context.setString(Base.getString(layout, "content", ""));
	}
}
