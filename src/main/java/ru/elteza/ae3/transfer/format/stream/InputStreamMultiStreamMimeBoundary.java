package ru.elteza.ae3.transfer.format.stream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/** Reads the parts of a multipart MIME body one after another: each part ends where a line
 * '--boundary' starts, and '--boundary--' ends the last one. The text before the first boundary
 * is skipped. Closing it closes neither a part nor the body: the parts are read to their ends
 * and the body belongs to the caller. */
public final class InputStreamMultiStreamMimeBoundary extends InputStream {
	private final byte[] delimiter;

	private final PushbackInputStream in;

	private boolean partEnd = false;

	private boolean finished = false;

	/** @param in the body
	 * @param boundary the boundary parameter of its Content-Type */
	public InputStreamMultiStreamMimeBoundary(final InputStream in, final String boundary) {
		this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// a CR LF is put before the body, so the first boundary line is found like the others
		this.in = new PushbackInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] {
				'\r', '\n'
		}), in), this.delimiter.length);
	}

	/** Skips the rest of the current part.
	 *
	 * @return true when another part follows
	 * @throws IOException when the body cannot be read */
	public boolean hasMoreStreams() throws IOException {
		while (this.read() != -1) {
			// skip
		}
		return !this.finished;
	}

	/** Starts reading the next part; call after {@link #hasMoreStreams()} gives true. */
	public void nextStream() {
		this.partEnd = false;
	}

	/** @return the next byte of the current part, -1 at its end */
	@Override
	public int read() throws IOException {
		if (this.partEnd) {
			return -1;
		}
		final int b = this.in.read();
		if (b == -1) {
			this.partEnd = true;
			this.finished = true;
			return -1;
		}
		if (b != this.delimiter[0]) {
			return b;
		}
		final byte[] rest = new byte[this.delimiter.length - 1];
		int count = 0;
		while (count < rest.length) {
			final int read = this.in.read(rest, count, rest.length - count);
			if (read == -1) {
				break;
			}
			count += read;
		}
		for (int i = 0; i < rest.length; ++i) {
			if (i >= count || rest[i] != this.delimiter[i + 1]) {
				this.in.unread(rest, 0, count);
				return b;
			}
		}
		this.partEnd = true;
		final int first = this.in.read();
		if (first == -1 || first == '-' && this.in.read() == '-') {
			this.finished = true;
			return -1;
		}
		// the rest of the boundary line, spaces included, is skipped
		for (int c = first; c != -1 && c != '\n'; c = this.in.read()) {
			// skip
		}
		return -1;
	}
}
