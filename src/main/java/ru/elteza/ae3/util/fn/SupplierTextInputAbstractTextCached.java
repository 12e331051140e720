package ru.elteza.ae3.util.fn;

import ru.elteza.ae3.base.BaseObject;

/** A map parsed from a text, parsed again only when the text has changed.
 */
public abstract class SupplierTextInputAbstractTextCached extends SupplierMapAbstractCached {
	private String lastText = null;

	/** @return the text now, null when there is none */
	protected abstract CharSequence readText();

	/** @param text the text, null when there is none
	 * @return the map */
	protected abstract BaseObject parseText(final CharSequence text);

	@Override
	protected BaseObject checkReload(final BaseObject current) {
		final CharSequence read = this.readText();
		final String text = read == null
			? null
			: read.toString();
		if (this.lastResult != null && (text == null
			? this.lastText == null
			: text.equals(this.lastText))) {
			return current;
		}
		this.lastText = text;
		return this.parseText(text);
	}
}
