/*
 * Renders a string layout into the XHTML context as text from its content attribute, or an empty
 * string when it is missing.
 */
package ru.elteza.ae3.l2.xhtml;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

class XhtmlLayoutString extends XhtmlLayoutDefinition {

	public static final XhtmlLayoutString INSTANCE = new XhtmlLayoutString();

	private XhtmlLayoutString() {

		// empty
	}

	@Override
	public BaseObject onExecute(final XhtmlDomTargetContext context, final BaseObject layout) {

		return context.setString(Base.getString(layout, "content", ""));
	}
}
