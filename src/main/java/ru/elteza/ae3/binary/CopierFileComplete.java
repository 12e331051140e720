package ru.elteza.ae3.binary;

import java.io.File;

/** A copier of a whole file, as long as the file is when the copier is made. */
final class CopierFileComplete extends CopierFilePart {
	CopierFileComplete(final File file) {
		super(file, 0L, file.length());
	}
}
