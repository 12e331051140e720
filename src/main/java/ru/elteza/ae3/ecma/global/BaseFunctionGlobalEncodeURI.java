package ru.elteza.ae3.ecma.global;

import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseNativeURIError;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

/** Function encodeURI(uri) */
public final class BaseFunctionGlobalEncodeURI extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {
	private static final String HEX = "0123456789ABCDEF";

	/** Writes each character that is not a letter, a digit or one of the characters given as %XX
	 * escapes of its UTF-8 bytes.
	 *
	 * @param text any text
	 * @param keep the other characters kept as they are
	 * @return the encoded text
	 * @throws BaseNativeURIError on a lone surrogate */
	static String encode(final String text, final String keep) {
		final StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length();) {
			final int c = text.codePointAt(i);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || keep.indexOf(c) != -1) {
				builder.append((char) c);
			} else {
				if (Character.isBmpCodePoint(c) && Character.isSurrogate((char) c)) {
					throw new BaseNativeURIError("URI malformed");
				}
				for (final byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
					builder.append('%').append(BaseFunctionGlobalEncodeURI.HEX.charAt(b >> 4 & 0x0F)).append(BaseFunctionGlobalEncodeURI.HEX.charAt(b & 0x0F));
				}
			}
			i += Character.charCount(c);
		}
		return builder.toString();
	}

	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject uri) {
		return Base.forString(BaseFunctionGlobalEncodeURI.encode(uri.baseToJavaString(), "-_.!~*'();/?:@&=+$,#"));
	}

	@Override
	public String toString() {
		return "[Function built-in global encodeURI(uri)]";
	}
}
