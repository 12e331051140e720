package ru.elteza.ae3.vfs;

import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** An entry with binary content. */
public interface EntryBinary extends Entry {
	/** @return the content */
	TransferCopier getBinary();

	/** @return the content, may be still coming */
	Value<? extends TransferCopier> getBinaryContent();

	/** @return the length of the content in bytes */
	long getBinaryContentLength();
}
