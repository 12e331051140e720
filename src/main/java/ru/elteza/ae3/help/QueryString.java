package ru.elteza.ae3.help;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;

/** URL query strings. */
public final class QueryString {
	/** @param object the parameters: its enumerable properties
	 * @param charset of the encoded bytes
	 * @return name=value pairs joined by '&amp;', both URL-encoded */
	public static String toQueryString(final BaseObject object, final Charset charset) {
		final StringBuilder builder = new StringBuilder();
		for (final Iterator<String> i = Base.keys(object); i.hasNext();) {
			final String key = i.next();
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(URLEncoder.encode(key, charset)).append('=');
			builder.append(URLEncoder.encode(object.baseGet(key, BaseObject.UNDEFINED).baseToJavaString(), charset));
		}
		return builder.toString();
	}

	private QueryString() {
		// static
	}
}
