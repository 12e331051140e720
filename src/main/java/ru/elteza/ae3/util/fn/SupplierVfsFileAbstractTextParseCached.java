package ru.elteza.ae3.util.fn;

import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.vfs.Entry;

/** A map parsed from the text of a vfs file, parsed again only when the text has changed.
 */
public abstract class SupplierVfsFileAbstractTextParseCached extends SupplierTextInputAbstractTextCached {
	/** The file */
	protected final Entry file;

	/** @param file the file */
	protected SupplierVfsFileAbstractTextParseCached(final Entry file) {
		this.file = file;
	}

	@Override
	protected CharSequence readText() {
		if (this.file.isCharacter()) {
			return this.file.toCharacter().getText();
		}
		if (this.file.isBinary()) {
			return new String(this.file.toBinary().getBinary().nextDirectArray(), StandardCharsets.UTF_8);
		}
		if (this.file.isPrimitive()) {
			return String.valueOf(this.file.toPrimitive().getPrimitiveValue());
		}
		return null;
	}
}
