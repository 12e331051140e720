package ru.elteza.sapi;

import java.io.IOException;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.help.Format;

/** Text forms of values for scripts and their hosts. */
public final class FormatSAPI {
	/** @param text any text
	 * @return the text as a double-quoted ECMAScript string literal */
	public static String jsString(final String text) {
		return Format.Ecma.string(text);
	}

	/** @param name the element name
	 * @param attribute the attribute name
	 * @param value the attribute value
	 * @param content the text content
	 * @return the XML element with one attribute and text content, as &lt;a href="value"&gt;content&lt;/a&gt; */
	public static String xmlElement(final String name, final String attribute, final BaseObject value, final BaseObject content) {
		final StringBuilder builder = new StringBuilder().append('<').append(name).append(' ').append(attribute).append('=');
		try {
			Format.Xml.xmlAttributeValueImpl(value.baseToJavaString(), builder);
			builder.append('>');
			Format.Xml.xmlNodeValueImpl(content.baseToJavaString(), builder);
		} catch (final IOException e) {
			// a StringBuilder does not throw
			throw new IllegalStateException(e);
		}
		return builder.append("</").append(name).append('>').toString();
	}

	private FormatSAPI() {
		// static
	}

	/** @param value any value
	 * @return the value described for debugging, as {@link Format.Describe} writes it */
	public static String jsDescribe(final BaseObject value) {
		return Format.Describe.toEcmaSource(value, "");
	}
}
