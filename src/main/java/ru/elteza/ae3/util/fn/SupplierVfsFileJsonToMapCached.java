/*
 * Parses a file's text as JSON and, when defaults are set, copies the parsed properties onto a
 * fresh object built from those defaults.
 */
package ru.elteza.ae3.util.fn;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.vfs.Entry;
import ru.elteza.sapi.JsonSAPI;

public class SupplierVfsFileJsonToMapCached extends SupplierVfsFileAbstractTextParseCached {
	
	protected BaseObject settingsDefaults = null;
	
	public SupplierVfsFileJsonToMapCached(final Entry file) {

		super(file);
	}

	/** @param text
	 * @return json */
	@Override
	protected BaseObject parseText(final CharSequence text) {

		// Null or empty text is not parsed, and yields UNDEFINED or, with defaults set, a fresh
		// object built from them.
		if (text == null || text.length() == 0) {
			return this.settingsDefaults == null
				? BaseObject.UNDEFINED
				: BaseObject.createObject(this.settingsDefaults);
		}
		try {
			final BaseObject json = JsonSAPI.parse(Exec.currentProcess(), String.valueOf(text));
			if (this.settingsDefaults == null) {
				return json;
			}
			final BaseObject result = BaseObject.createObject(this.settingsDefaults);
			// Own enumerable JSON properties are imported onto the defaults-based object.
			result.baseDefineImportOwnEnumerable(json);
			return result;
		} catch (final Exception e) {
			// Any parse failure is rethrown unchecked, naming the file and keeping the original
			// exception as its cause.
			throw new RuntimeException("Invalid JSON: " + this.file, e);
		}
	}

	/** @param defaults
	 * @return this */
	public SupplierTextInputAbstractTextCached setDefaults(final BaseObject defaults) {

		// Passing null turns defaults off, and this is returned for chaining.
		this.settingsDefaults = defaults;
		return this;
	}
}
