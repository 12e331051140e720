package ru.elteza.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/** Reads another stream, and leaves it open when closed: for the entries of an archive that are
 * read one by one from the stream of the archive. */
public final class InputStreamNoCloseFilter extends FilterInputStream {
	/** @param stream the stream read */
	public InputStreamNoCloseFilter(final InputStream stream) {
		super(stream);
	}

	/** Does nothing: the stream read stays open. */
	@Override
	public void close() {
		// the stream read stays open
	}
}
