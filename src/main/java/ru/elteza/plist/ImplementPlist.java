/*
 * Writes a base object tree as text that mixes plist XML tags for strings and true with
 * ECMAScript-like literals for arrays, maps, dates and binaries. toPlistSource tests the value
 * against a fixed order of cases and returns on the first match. Nested elements go to
 * Plist.toPlistSource with the indent one deeper and max one lower. Any value that matches no case
 * is wrapped in a string tag that names its class.
 */
package ru.elteza.plist;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.know.Guid;
import ru.elteza.util.Base64;

public class ImplementPlist extends AbstractPlistImpl {
	public static void implementStart() {

		// dummy
	}

	/**
	 * @param <T>
	 * @param strval
	 * @param out
	 * @return out
	 * @throws IOException
	 */
	private static final <T extends Appendable> T plistString(final CharSequence strval, final T out) throws IOException {

		// Escapes the text as XML node content and returns the same Appendable so callers can
		// return it directly.
		out.append("<string>");
		Format.Xml.xmlNodeValueImpl(strval, out);
		out.append("</string>");
		return out;
	}

	@Override
	public <T extends Appendable> T toPlistSource(final T out, final BaseObject object, final int ident, final int max) throws IOException {

		assert object != null : "NULL java value";
		if (object instanceof CharSequence) {
			return ImplementPlist.plistString((CharSequence) object, out);
		}
		// Only the TRUE singleton gets a tag; other values, including any false, go through the
		// later branches.
		if (object == BaseObject.TRUE) {
			out.append("<true/>");
			return out;
		}
		if (object.baseIsPrimitive()) {
			if (object.baseIsPrimitiveString()) {
				return ImplementPlist.plistString((CharSequence) object, out);
			}
			out.append(object.baseToJavaString());
			return out;
		}
		{
			final BaseArray array = object.baseArray();
			// An array that also has its own keys skips this branch and is written as a map below,
			// so those keys are kept.
			if (array != null && !object.baseHasKeysOwn()) {
				out.append('[');
				// max is a remaining depth budget: with max 2, a grandchild array is reached with
				// 0 and prints as "[ ... ]".
				if (max == 0) {
					out.append(" ... ]");
					return out;
				}
				final int length = array.length();
				// The first element is written before the loop so commas fall only between
				// elements; an empty array gives "[]".
				if (length > 0) {
					out.append('\r');
					out.append('\n');
					Plist.ident(out, ident + 1);
					Plist.toPlistSource(out, array.baseGet(0, BaseObject.UNDEFINED), ident + 1, max - 1);
					for (int i = 1; i < length; ++i) {
						out.append(',');
						out.append('\r');
						out.append('\n');
						Plist.ident(out, ident + 1);
						Plist.toPlistSource(out, array.baseGet(i, BaseObject.UNDEFINED), ident + 1, max - 1);
					}
					out.append('\r');
					out.append('\n');
					Plist.ident(out, ident);
				}
				out.append(']');
				return out;
			}
		}
		if (object instanceof BaseMap || Base.hasKeys(object)) {
			out.append('{');
			if (max == 0) {
				out.append(" ... }");
				return out;
			}
			final Iterator<String> iterator = Base.keys(object);
			if (iterator.hasNext()) {
				out.append('\r');
				out.append('\n');
				{
					final String key = iterator.next();
					Plist.ident(out, ident + 1);
					// Keys are quoted as ECMAScript string literals and followed by a colon.
					out.append(Format.Ecma.string(key)).append(':');
					Plist.toPlistSource(out, object.baseGet(key, BaseObject.UNDEFINED), ident + 1, max - 1);
				}
				while (iterator.hasNext()) {
					final String key = iterator.next();
					out.append(',');
					out.append('\r');
					out.append('\n');
					Plist.ident(out, ident + 1);
					out.append(Format.Ecma.string(key)).append(':');
					Plist.toPlistSource(out, object.baseGet(key, BaseObject.UNDEFINED), ident + 1, max - 1);
				}
				out.append('\r');
				out.append('\n');
				Plist.ident(out, ident);
			}
			out.append('}');
			return out;
		}
		if (object instanceof Date) {
			out.append("Date('");
			out.append(Format.Ecma.date((Date) object));
			out.append("')");
			return out;
		}
		if (object instanceof Guid) {
			out.append(object.toString());
			return out;
		}
		{
			final Object backing = object.baseValue();
			// Binary payloads are Base64-encoded into a Binary('b64', ...) literal.
			if (backing instanceof TransferCopier) {
				out.append("Binary('b64','");
				out.append(Base64.encode(((TransferCopier) backing).nextDirectArray(), false));
				out.append("')");
				return out;
			}
		}
		{
			final Object backing = object.baseValue();
			out.append("<string info=");
			// The class of the backing value is added only when it is non-null and differs from
			// the object; a null backing prints as "null".
			Format.Xml.xmlAttributeValueImpl("unknown type: " + object.getClass() + (backing == null || backing == object ? "" : ", value=" + backing.getClass()), out);
			out.append(">");
			Format.Xml.xmlNodeValueImpl(String.valueOf(backing), out);
			out.append("</string>");
			return out;
		}
	}

}
