package ru.elteza.ae3.xml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.help.Format;

/** Base values to XML and back: an object is an element with an element for each property, an
 * array repeats its element for each item, a primitive is an element of text. */
public final class Xml {

	/** @param id names the source in errors
	 * @param binary the XML
	 * @param charset its encoding
	 * @param unused1 not used
	 * @param unused2 not used
	 * @param unused3 not used
	 * @return the content of the root element: text, or an object whose repeated properties are arrays */
	public static BaseObject toBase(
			final String id,
			final TransferCopier binary,
			final Charset charset,
			final Object unused1,
			final Object unused2,
			final Object unused3) {

		try {
			final InputSource source = new InputSource(new InputStreamReader(binary.nextInputStream(), charset));
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			return Xml.toBase(factory.newDocumentBuilder().parse(source).getDocumentElement());
		} catch (final Exception e) {
			throw new IllegalArgumentException(id + ": not XML: " + e.getMessage(), e);
		}
	}

	private static BaseObject toBase(final Element element) {

		BaseObject result = null;
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				if (result == null) {
					result = BaseObject.createObject();
				}
				final String name = node.getNodeName();
				final BaseObject value = Xml.toBase((Element) node);
				final BaseObject existing = result.baseGet(name, BaseObject.UNDEFINED);
				if (existing == BaseObject.UNDEFINED) {
					result.baseDefine(name, value);
				} else if (existing instanceof BaseList<?>) {
					((BaseList<?>) existing).baseDefaultPush(value);
				} else {
					final BaseList<Object> array = BaseObject.createArray();
					array.baseDefaultPush(existing);
					array.baseDefaultPush(value);
					result.baseDefine(name, array);
				}
			}
		}
		return result == null
			? Base.forString(element.getTextContent())
			: result;
	}

	/** @param root the name of the root element
	 * @param value the value
	 * @param readable indented, one element a line
	 * @param namespace the namespace of the root element, or null
	 * @param attributes the attributes of the root element, or null
	 * @param level the indent level to start at
	 * @return the XML in UTF-8, with its declaration */
	public static TransferCopier toXmlBinary(
			final String root,
			final BaseObject value,
			final boolean readable,
			final String namespace,
			final BaseObject attributes,
			final int level) {

		final StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		Xml.write(builder, root, value, readable, namespace, attributes, level);
		return Transfer.createCopierUtf8(builder);
	}

	/** @param root the name of the root element
	 * @param value the value
	 * @param readable indented, one element a line
	 * @return the XML, without a declaration */
	public static String toXmlString(final String root, final BaseObject value, final boolean readable) {

		return Xml.write(new StringBuilder(), root, value, readable, null, null, 0).toString();
	}

	private static StringBuilder write(
			final StringBuilder builder,
			final String key,
			final BaseObject value,
			final boolean readable,
			final String namespace,
			final BaseObject attributes,
			final int level) {

		if (value == null || value == BaseObject.UNDEFINED) {
			return builder;
		}
		final BaseArray array = value.baseIsPrimitive()
			? null
			: value.baseArray();
		if (array != null && level > 0) {
			for (int i = 0; i < array.length(); ++i) {
				Xml.write(builder, key, array.baseGet(i, BaseObject.UNDEFINED), readable, null, null, level);
			}
			return builder;
		}
		final String name = key.replaceAll("[^\\w.-]", "_").replaceFirst("^([^A-Za-z_])", "_$1");
		try {
			if (readable) {
				builder.append("\t".repeat(level));
			}
			builder.append('<').append(name);
			if (namespace != null) {
				builder.append(" xmlns=\"");
				Format.Xml.xmlAttributeValueImpl(namespace, builder);
				builder.append('"');
			}
			if (attributes != null) {
				for (final Iterator<String> i = attributes.baseKeysOwn(); i.hasNext();) {
					final String attribute = i.next();
					builder.append(' ').append(attribute).append("=\"");
					Format.Xml.xmlAttributeValueImpl(Base.getString(attributes, attribute, ""), builder);
					builder.append('"');
				}
			}
			builder.append('>');
			if (value.baseIsPrimitive()) {
				if (value != BaseObject.NULL) {
					Format.Xml.xmlNodeValueImpl(value.baseToJavaString(), builder);
				}
			} else {
				if (readable) {
					builder.append('\n');
				}
				if (array != null) {
					Xml.write(builder, "item", array, readable, null, null, level + 1);
				} else {
					for (final Iterator<String> i = value.baseKeysOwn(); i.hasNext();) {
						final String property = i.next();
						Xml.write(builder, property, value.baseGet(property, BaseObject.UNDEFINED), readable, null, null, level + 1);
					}
				}
				if (readable) {
					builder.append("\t".repeat(level));
				}
			}
			builder.append("</").append(name).append('>');
			if (readable) {
				builder.append('\n');
			}
			return builder;
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** private constructor */
	private Xml() {

		// empty
	}
}
