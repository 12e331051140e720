package ru.elteza.ae3.binary;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Cleaner;

import ru.elteza.ae3.Engine;

/** Where binary data that is too large to keep in memory goes. */
final class Behavior {
	private static final Cleaner CLEANER = Cleaner.create();

	/** @return a new empty file in {@link Engine#PATH_TEMP}; it is deleted once this very File
	 *         object is no longer used, so the buffers and copiers over it keep it
	 * @throws IOException */
	static File tempFile() throws IOException {
		final File file = File.createTempFile("binary-", ".tmp", Engine.PATH_TEMP);
		final String path = file.getPath();
		Behavior.CLEANER.register(file, () -> new File(path).delete());
		return file;
	}

	private Behavior() {
		// static
	}
}
