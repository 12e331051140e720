/*
 * Writes a BaseObject as JSON-style text into the caller's StringBuilder, either indented with a
 * nesting limit or compact. Both methods test the value in a fixed order: strings and inline
 * expressions, then primitives, arrays without own keys, keyless objects and finally keyed
 * objects. Nested values go back through Json's static entry points, so the shape of the output
 * follows the shape of the data. The text is not always strict JSON: inline expressions are
 * written raw, callables become comments and elided levels print as ' ... '.
 */
package ru.elteza.ae3.json;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.help.InlineEvalExpression;
import ru.elteza.ae3.know.Guid;
import ru.elteza.util.Base64;

public class ImplementJson extends AbstractJsonImpl {
	/**
	 * Indented form: each element or entry sits on its own CRLF line indented to ident + 1 by
	 * Json.ident, and limit counts the container levels still allowed to open, dropping by one per
	 * level.
	 */
	@Override
	public StringBuilder toJsonSource(final StringBuilder builder, final BaseObject thisPrimitive, final int ident, final int limit) {
		// Callers pass UNDEFINED, not Java null; UNDEFINED is what prints as null.
		assert thisPrimitive != null : "NULL java value";
		if (thisPrimitive instanceof CharSequence) {
			// An inline expression is copied in as expression text, unquoted, and the IOException
			// that toEvalExpression declares is rethrown unchecked.
			if (thisPrimitive instanceof InlineEvalExpression) {
				try {
					((InlineEvalExpression) thisPrimitive).toEvalExpression(builder);
					return builder;
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
			}
			return Format.Ecma.string(builder, (CharSequence) thisPrimitive);
		}
		if (thisPrimitive.baseIsPrimitive()) {
			if (thisPrimitive instanceof CharSequence) {
				return Format.Ecma.string(builder, thisPrimitive.toString());
			}
			// UNDEFINED maps to null; other primitives are appended unquoted through
			// baseToJavaString.
			if (thisPrimitive == BaseObject.UNDEFINED) {
				return builder.append("null");
			}
			return builder.append(thisPrimitive.baseToJavaString());
		}
		if (thisPrimitive instanceof Date) {
			builder.append('"');
			builder.append(Format.Ecma.date((Date) thisPrimitive));
			builder.append('"');
			return builder;
		}
		if (thisPrimitive instanceof Guid) {
			builder.append('"');
			builder.append(thisPrimitive.toString());
			builder.append('"');
			return builder;
		}
		// baseValue may return the object itself, so only a distinct, non-null value is examined;
		// a wrapped BaseObject recurses with the same ident and limit, so unwrapping costs no
		// level.
		final Object value = thisPrimitive.baseValue();
		if (value != thisPrimitive && value != null) {
			if (value instanceof CharSequence) {
				if (value instanceof InlineEvalExpression) {
					try {
						((InlineEvalExpression) value).toEvalExpression(builder);
						return builder;
					} catch (final IOException e) {
						throw new RuntimeException(e);
					}
				}
				return Format.Ecma.string(builder, (CharSequence) value);
			}
			if (value instanceof BaseObject) {
				return this.toJsonSource(builder, (BaseObject) value, ident, limit);
			}
			if (value instanceof Date) {
				builder.append('"');
				builder.append(Format.Ecma.date((Date) value));
				builder.append('"');
				return builder;
			}
			// no return here, will add keys/values later
		}
		// The array form is used only when there are no own keys; an array that also carries named
		// properties is printed by the object form below.
		final BaseArray array = thisPrimitive.baseArray();
		if (array != null && !thisPrimitive.baseHasKeysOwn()) {
			builder.append('[');
			// Example: with limit 1, [[x]] opens the outer brackets and calls the inner array with
			// limit 0, which prints '[ ... ]'. Primitives are never cut off, and a negative limit
			// never reaches 0, so nothing gets elided.
			if (limit == 0) {
				builder.append(" ... ]");
				return builder;
			}
			{
				final int length = array.length();
				// An empty array prints '[]' on one line; missing elements are read as UNDEFINED
				// and print as null.
				if (length > 0) {
					builder.append('\r').append('\n');
					Json.ident(builder, ident + 1);
					Json.toJsonSource(builder, array.baseGet(0, BaseObject.UNDEFINED), ident + 1, limit - 1);
					for (int i = 1; i < length; ++i) {
						builder.append(',').append('\r').append('\n');
						Json.ident(builder, ident + 1);
						Json.toJsonSource(builder, array.baseGet(i, BaseObject.UNDEFINED), ident + 1, limit - 1);
					}
					builder.append('\r').append('\n');
					Json.ident(builder, ident);
				}
			}
			builder.append(']');
			return builder;
		}
		// Keyless non-maps: a callable prints as its quoted text inside a comment, a binary copier
		// as 'Binary:' plus Base64, a socket address as quoted text, anything else as a quoted
		// 'unknown type' note.
		if (!(thisPrimitive instanceof BaseMap || Base.hasKeys(thisPrimitive))) {
			if (thisPrimitive.baseCall() != null) {
				return Format.Ecma.string(builder.append("/* "), String.valueOf(thisPrimitive)).append(" */");
			}
			if (value instanceof TransferCopier) {
				builder.append("\"Binary:");
				builder.append(Base64.encode(((TransferCopier) value).nextDirectArray(), false));
				return builder.append('"');
			}
			if (value instanceof SocketAddress) {
				builder.append('"');
				builder.append(value.toString());
				builder.append('"');
				return builder;
			}
			return Format.Ecma.string(builder,
					"unknown type: "
							+ String.valueOf(thisPrimitive.getClass())
							+ (value == null || value == thisPrimitive
									? ""
									: ", value=" + String.valueOf(value.getClass())));
		}
		builder.append('{');
		if (limit == 0) {
			builder.append(" ... }");
			return builder;
		}
		// Keys come in the order Base.keys yields them, each quoted by Format.Ecma.string and
		// followed by ':' with no space.
		final Iterator<String> iterator = Base.keys(thisPrimitive);
		if (iterator.hasNext()) {
			builder.append('\r').append('\n');
			// The first entry is written before the loop so commas fall only between entries, as
			// in the array branch.
			final String key = iterator.next();
			{
				final BaseObject variable = thisPrimitive.baseGet(key, BaseObject.UNDEFINED);
				Json.ident(builder, ident + 1);
				builder.append(Format.Ecma.string(key)).append(':');
				Json.toJsonSource(builder, variable, ident + 1, limit - 1);
			}
			while (iterator.hasNext()) {
				final String key2 = iterator.next();
				final BaseObject variable2 = thisPrimitive.baseGet(key2, BaseObject.UNDEFINED);
				builder.append(',').append('\r').append('\n');
				Json.ident(builder, ident + 1);
				builder.append(Format.Ecma.string(key2)).append(':');
				Json.toJsonSource(builder, variable2, ident + 1, limit - 1);
			}
			builder.append('\r').append('\n');
			Json.ident(builder, ident);
		}
		builder.append('}');
		return builder;
	}
	
	/**
	 * Compact form: no whitespace and no limit, so recursion depth equals the data's depth. Here
	 * primitives are tested before strings, and Date and Guid are checked only for keyless
	 * objects. Only a wrapped binary copier is unwrapped.
	 */
	@Override
	public StringBuilder toJsonSourceCompact(final StringBuilder builder, final BaseObject thisPrimitive) {
		assert thisPrimitive != null : "NULL java value";
		if (thisPrimitive.baseIsPrimitive()) {
			if (thisPrimitive.baseIsPrimitiveString()) {
				return Format.Ecma.string(builder, thisPrimitive.baseToJavaString());
			}
			if (thisPrimitive == BaseObject.UNDEFINED) {
				return builder.append("null");
			}
			return builder.append(thisPrimitive.baseToJavaString());
		}
		if (thisPrimitive instanceof CharSequence) {
			if (thisPrimitive instanceof InlineEvalExpression) {
				try {
					((InlineEvalExpression) thisPrimitive).toEvalExpression(builder);
					return builder;
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				return Format.Ecma.string(builder, (CharSequence) thisPrimitive);
			}
		}
		final BaseArray array = thisPrimitive.baseArray();
		if (array != null && !thisPrimitive.baseHasKeysOwn()) {
			builder.append('[');
			{
				final int length = array.length();
				// Elements are separated by a bare comma; an empty array prints '[]'.
				if (length > 0) {
					Json.toJsonSourceCompact(builder, array.baseGet(0, BaseObject.UNDEFINED));
					for (int i = 1; i < length; ++i) {
						builder.append(',');
						Json.toJsonSourceCompact(builder, array.baseGet(i, BaseObject.UNDEFINED));
					}
				}
			}
			builder.append(']');
			return builder;
		}
		if (!(thisPrimitive instanceof BaseMap || Base.hasKeys(thisPrimitive))) {
			if (thisPrimitive.baseCall() != null) {
				return Format.Ecma.string(builder.append("/* "), String.valueOf(thisPrimitive)).append(" */");
			}
			if (thisPrimitive instanceof Date) {
				builder.append('"');
				builder.append(Format.Ecma.date((Date) thisPrimitive));
				builder.append('"');
				return builder;
			}
			if (thisPrimitive instanceof Guid) {
				builder.append('"');
				builder.append(thisPrimitive.toString());
				builder.append('"');
				return builder;
			}
			final Object value = thisPrimitive.baseValue();
			if (value instanceof TransferCopier) {
				builder.append("\"Binary:");
				builder.append(Base64.encode(((TransferCopier) value).nextDirectArray(), false));
				return builder.append('"');
			}
			// A keyless value matching none of the cases above prints as an empty object.
			return builder.append("{}");
		}
		builder.append('{');
		final Iterator<String> iterator = Base.keys(thisPrimitive);
		if (iterator.hasNext()) {
			{
				final String key = iterator.next();
				builder.append(Format.Ecma.string(key)).append(':');
				Json.toJsonSourceCompact(builder, thisPrimitive.baseGet(key, BaseObject.UNDEFINED));
			}
			while (iterator.hasNext()) {
				final String key2 = iterator.next();
				builder.append(',');
				builder.append(Format.Ecma.string(key2)).append(':');
				Json.toJsonSourceCompact(builder, thisPrimitive.baseGet(key2, BaseObject.UNDEFINED));
			}
		}
		builder.append('}');
		return builder;
	}
}
