package ru.elteza.ae3.help;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

/** MIME header attributes: a value followed by ';'-separated name=value parameters, as
 * 'text/html; charset=UTF-8'. */
public final class Message {
	/** @param attributes the headers
	 * @param name the header
	 * @param defaultValue when there is no such header
	 * @return the header value without its parameters, as text/html */
	public static String cleanAttributeValue(final BaseObject attributes, final String name, final String defaultValue) {
		final String value = Base.getString(attributes, name, null);
		if (value == null) {
			return defaultValue;
		}
		final int end = value.indexOf(';');
		return (end == -1
			? value
			: value.substring(0, end)).trim();
	}

	/** @param attributes the headers
	 * @return the charset of the Content-Type header, UTF-8 when it names none or one not
	 *         known */
	public static Charset getCharset(final BaseObject attributes) {
		final String charset = Message.subAttributeValue(attributes, "Content-Type", "charset", null);
		if (charset == null) {
			return StandardCharsets.UTF_8;
		}
		try {
			return Charset.forName(charset);
		} catch (final IllegalArgumentException e) {
			return StandardCharsets.UTF_8;
		}
	}

	/** @param attributes the headers
	 * @param name the header
	 * @param parameter the parameter name, any case
	 * @param defaultValue when there is no such header or parameter
	 * @return the parameter value, without quotes, as UTF-8 for 'charset' */
	public static String subAttributeValue(final BaseObject attributes, final String name, final String parameter, final String defaultValue) {
		final String value = Base.getString(attributes, name, null);
		if (value == null) {
			return defaultValue;
		}
		final String[] parts = value.split(";");
		for (int i = 1; i < parts.length; ++i) {
			final int equals = parts[i].indexOf('=');
			if (equals != -1 && parts[i].substring(0, equals).trim().equalsIgnoreCase(parameter)) {
				final String found = parts[i].substring(equals + 1).trim();
				return found.length() > 1 && found.charAt(0) == '"' && found.charAt(found.length() - 1) == '"'
					? found.substring(1, found.length() - 1)
					: found;
			}
		}
		return defaultValue;
	}

	private Message() {
		// static
	}
}
