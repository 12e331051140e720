package ru.elteza.ae3.binary;

import java.io.File;

/** A buffer over a whole file, as long as the file is when the buffer is made. */
final class BufferFileComplete extends BufferFilePart {
	BufferFileComplete(final File file) {
		super(file, 0L, file.length());
	}
}
