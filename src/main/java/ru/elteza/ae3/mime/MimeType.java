package ru.elteza.ae3.mime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Content types by file name extension, from the table 'mime.types' beside this class: a line
 * per type, the type then its extensions, split by spaces; '#' starts a comment. */
public final class MimeType {
	private static final Map<String, String> TYPES = MimeType.readTable();

	/** @param file the file
	 * @param defaultType the type when the extension is not known
	 * @return the content type of the file by its extension, case ignored */
	public static String forFile(final File file, final String defaultType) {
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		if (dot == -1) {
			return defaultType;
		}
		return MimeType.TYPES.getOrDefault(name.substring(dot + 1).toLowerCase(), defaultType);
	}

	private static Map<String, String> readTable() {
		final Map<String, String> types = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(MimeType.class.getResourceAsStream("mime.types"), StandardCharsets.UTF_8))) {
			for (String line; (line = reader.readLine()) != null;) {
				final int hash = line.indexOf('#');
				final String[] words = (hash == -1
					? line
					: line.substring(0, hash)).trim().split("\\s+");
				for (int i = 1; i < words.length; ++i) {
					types.put(words[i].toLowerCase(), words[0]);
				}
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		return types;
	}

	private MimeType() {
		// static
	}
}
