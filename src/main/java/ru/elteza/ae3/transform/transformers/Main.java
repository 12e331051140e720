/*
 * Turns the remaining content of a TransferBuffer into a String for the text materializers in this
 * package. The charset comes from the charset sub-attribute of Content-Type. Without one, the
 * bytes are copied out while being scanned for UTF-8 structure, then decoded as UTF-8 if they pass
 * or with the platform default charset if not.
 */
package ru.elteza.ae3.transform.transformers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.help.Message;

final class Main {
	
	static final String getString(final TransferBuffer buf, final BaseObject attributes) throws IOException {
		final String encoding = Message.subAttributeValue(attributes, "Content-Type", "charset", null);
		// Without a declared charset, utf8len counts the continuation bytes still owed by the last
		// lead byte, and mayBeUTF drops to false at the first byte that breaks the pattern.
		if (encoding == null) {
			final byte[] buffer = new byte[128];
			final ByteArrayOutputStream bos = new ByteArrayOutputStream(128);
			try (InputStream in = buf.toInputStream()) {
				// no charset given: detect whether the content is valid UTF-8
				boolean mayBeUTF = true;
				int utf8len = 0;
				for (int read; (read = in.read(buffer)) >= 1;) {
					if (mayBeUTF) {
						for (int i = 0; i < read; ++i) {
							final int character = buffer[i] & 0xFF;
							// Bytes 0xFE and 0xFF never occur in UTF-8, so either one rules it out
							// at once.
							if (character == 0xFE || character == 0xFF) {
								mayBeUTF = false;
								break;
							}
							if (utf8len > 0) {
								// A continuation byte has the form 10xxxxxx, so shifting right by
								// 6 gives 2; for example, 0xD0 sets utf8len to 1 and a following
								// 0x90 brings it back to 0.
								if (character >> 6 == 2) {
									--utf8len;
								} else {
									mayBeUTF = false;
									break;
								}
							} else if ((character & 0x80) != 0) {
								// Lead bytes are matched from 2-byte to 6-byte forms; any other
								// byte with the high bit set, such as a stray 0x80, rules out
								// UTF-8.
								if (character >> 5 == 0x06) {
									utf8len = 1;
								} else if (character >> 4 == 0x0E) {
									utf8len = 2;
								} else if (character >> 3 == 0x1E) {
									utf8len = 3;
								} else if (character >> 2 == 0x3E) {
									utf8len = 4;
								} else if (character >> 1 == 0x7E) {
									utf8len = 5;
								} else {
									mayBeUTF = false;
									break;
								}
							}
						}
					}
					// Copying continues after detection stops, so the whole content is kept either
					// way.
					bos.write(buffer, 0, read);
				}
				final byte[] bytes = bos.toByteArray();
				// A nonzero utf8len means the content ended inside a multibyte sequence, so it is
				// not treated as UTF-8.
				if (mayBeUTF && utf8len == 0) {
					return new String(bytes, StandardCharsets.UTF_8);
				}
				// Uses the platform default charset.
				return new String(bytes);
			}
		}
		// When isDirectAbsolutely holds, the array from toDirectArray is decoded in one call
		// rather than through a reader; an unknown charset name raises an IOException on either
		// path.
		if (buf.isDirectAbsolutely()) {
			return new String(buf.toDirectArray(), encoding);
		}
		final char[] buffer = new char[128];
		// Initial capacity is capped at 65536 characters so a large remaining count does not
		// preallocate a huge builder.
		final StringBuilder sb = new StringBuilder((int) Math.min(buf.remaining(), 0x10000));
		try (Reader reader = new InputStreamReader(buf.toInputStream(), encoding)) {
			for (int read; (read = reader.read(buffer)) >= 1;) {
				sb.append(buffer, 0, read);
			}
		}
		return sb.toString();
	}
}
