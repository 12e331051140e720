package ru.elteza.util;

/** Base64 text of RFC 4648, the standard alphabet. */
public final class Base64 {
	/** @param text base64 text
	 * @param mime true to skip the characters outside the alphabet, such as line breaks
	 * @return the bytes
	 * @throws IllegalArgumentException when the text is not base64 */
	public static byte[] decode(final String text, final boolean mime) {
		return (mime
			? java.util.Base64.getMimeDecoder()
			: java.util.Base64.getDecoder()).decode(text);
	}

	/** @param bytes the bytes
	 * @param mime true to break the text into lines of 76 characters
	 * @return base64 text */
	public static String encode(final byte[] bytes, final boolean mime) {
		return (mime
			? java.util.Base64.getMimeEncoder()
			: java.util.Base64.getEncoder()).encodeToString(bytes);
	}

	private Base64() {
		// static
	}
}
