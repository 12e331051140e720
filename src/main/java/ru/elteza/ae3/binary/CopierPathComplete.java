/*
 * Reads a whole file through the java.nio file API on every call, so each copy shows the file as
 * it is at that moment. Read failures are thrown as UncheckedIOException, because the copier
 * methods declare no checked exceptions.
 */
package ru.elteza.ae3.binary;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A copier of a whole file on any file system, read on each copy. */
final class CopierPathComplete implements TransferCopier {
	private final Path path;

	CopierPathComplete(final Path path) {
		this.path = path;
	}

	@Override
	public long length() {
		try {
			// The size is asked of the file system on every call, so it can differ from the number
			// of bytes a later copy reads if the file changes.
			return Files.size(this.path);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public TransferBuffer nextCopy() {
		try {
			// Opens a new stream and reads the whole file into memory as a buffer.
			return Transfer.createBuffer(this.nextInputStream());
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public InputStream nextInputStream() {
		try {
			return Files.newInputStream(this.path);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
