/*
 * Builds the script global environment and renders script values back as source text.
 * setupGlobalObject installs the built-ins on an empty global in a fixed order, global functions
 * first, and adds a JSON object last. toEcmaSource writes an indented multiline literal whose
 * nesting is cut off by a limit, recursing through Ecma for array elements and keyed values.
 * toEcmaSourceCompact writes the same kinds of values on one line with no limit. Both try string,
 * primitive, date, id, array, keyed object, callable and binary forms in turn, and the first match
 * decides the output.
 */
package ru.elteza.ae3.ecma;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;

import ru.elteza.ae3.AbstractSAPI;
import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.ecma.array.ImplBaseGlobalArray;
import ru.elteza.ae3.ecma.boolean_.ImplBaseGlobalBoolean;
import ru.elteza.ae3.ecma.date.ImplBaseGlobalDate;
import ru.elteza.ae3.ecma.error.ImplBaseGlobalError;
import ru.elteza.ae3.ecma.function.ImplBaseGlobalFunction;
import ru.elteza.ae3.ecma.global.ImplBaseGlobalGlobal;
import ru.elteza.ae3.ecma.math.ImplBaseGlobalMath;
import ru.elteza.ae3.ecma.number.ImplBaseGlobalNumber;
import ru.elteza.ae3.ecma.object.ImplBaseGlobalObject;
import ru.elteza.ae3.ecma.regexp.ImplBaseGlobalRegExp;
import ru.elteza.ae3.ecma.string.ImplBaseGlobalString;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.help.InlineEvalExpression;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.reflect.ImplementReflect;
import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.sapi.JsonSAPI;
import ru.elteza.util.Base64;

/** @see Ecma
 * @see BaseObject */
public class ImplementEcma extends AbstractEcmaImpl {

	/** Starts the Ecma implementation. */
	public static void implementStart() {
		
		// The debug lines run only with assertions enabled, since they sit inside assert
		// statements.
		assert AbstractSAPI.logDebug("Ecma, starting...");
		// Touching Engine through Reflect and creating one string object loads those parts before
		// any script runs.
		Reflect.getClassString(Engine.class);
		/** Warm up. */
		Base.createStringObject("");
		assert AbstractSAPI.logDebug("Ecma, starting: active phase completed.");
	}
	
	@Override
	public void setupGlobalObject(final BaseObject global) {
		
		assert AbstractSAPI.logDebug("Ecma, setting up global (id=" + System.identityHashCode(global) + ") object...");
		// These checks, active only with assertions enabled, fail if the object already holds
		// these names, for example from a second setup.
		assert global.baseGet("Object", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		assert global.baseGet("Array", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		assert global.baseGet("Math", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		assert global.baseGet("JSON", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		ImplBaseGlobalGlobal.initialize(global);
		assert ImplementReflect.basePrototypeForJavaClass(JsonSAPI.class, true) != null : "Reflector is not available";
		assert Reflect.classToBasePrototype(JsonSAPI.class) != null : "Reflector is not available";
		ImplBaseGlobalObject.initialize(global);
		ImplBaseGlobalBoolean.initialize(global);
		ImplBaseGlobalNumber.initialize(global);
		ImplBaseGlobalString.initialize(global);
		ImplBaseGlobalMath.initialize(global);
		ImplBaseGlobalArray.initialize(global);
		ImplBaseGlobalFunction.initialize(global);
		ImplBaseGlobalDate.initialize(global);
		ImplBaseGlobalRegExp.initialize(global);
		ImplBaseGlobalError.initialize(global);
		// The JsonSAPI prototype is built here unconditionally, because the assert calls above run
		// only with assertions enabled.
		ImplementReflect.basePrototypeForJavaClass(JsonSAPI.class, true);

		// JSON is defined with a flags value of 0 after every constructor has been installed.
		global.baseDefine("JSON", Base.forUnknown(new JsonSAPI()), (short) 0);
		assert global.baseGet("JSON", null) != null : "Must be DEFINED!";
		assert AbstractSAPI.logDebug("Ecma, setting up global object: completed.");
	}
	
	@Override
	public StringBuilder toEcmaSource(final StringBuilder sb, final BaseObject value, final int depth, int limit) {
		
		assert value != null : "NULL java value";
		final Object text;
		// The assignment is compared with the same cast and is therefore always true, so the whole
		// condition reduces to the instanceof test.
		if (value instanceof CharSequence && (text = (CharSequence) value) == (CharSequence) value) {
			final Object eval;
			// Values that know their own eval form write it directly. An IOException from that
			// writer is rethrown wrapped in RuntimeException, because this method declares no
			// checked exceptions.
			if (value instanceof InlineEvalExpression && (eval = (InlineEvalExpression) value) == (InlineEvalExpression) value) {
				try {
					((InlineEvalExpression) eval).toEvalExpression(sb);
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				Format.Ecma.string(sb, (CharSequence) text);
			}
			return sb;
		}
		// Other primitives are written through their Java string form without quoting.
		if (value.baseIsPrimitive()) {
			final Object xtext;
			if (value instanceof CharSequence && (xtext = (CharSequence) value) == (CharSequence) value) {
				Format.Ecma.string(sb, (CharSequence) xtext);
			} else {
				sb.append(value.baseToJavaString());
			}
			return sb;
		}
		final Object xdate;
		// Dates become a Date('...') call carrying the text from Format.Ecma.date.
		if (value instanceof Date && (xdate = (Date) value) == (Date) value) {
			sb.append("Date('");
			sb.append(Format.Ecma.date((Date) xdate));
			sb.append("')");
			return sb;
		}
		// Guid values print through toString, without quotes.
		if (value instanceof Guid) {
			sb.append(value.toString());
			return sb;
		}
		// baseValue may expose a wrapped value. When it differs from the object itself, a wrapped
		// string, script object or date is rendered as such, and a nested BaseObject is rendered
		// by recursion with the same depth and limit.
		final Object primitive = value.baseValue();
		if (primitive != value && primitive != null) {
			{
				final Object xprimitive;
				if (primitive instanceof CharSequence && (xprimitive = (CharSequence) primitive) == (CharSequence) primitive) {
					final Object xeval;
					if (primitive instanceof InlineEvalExpression && (xeval = (InlineEvalExpression) primitive) == (InlineEvalExpression) primitive) {
						try {
							((InlineEvalExpression) xeval).toEvalExpression(sb);
						} catch (final IOException e) {
							throw new RuntimeException(e);
						}
					} else {
						Format.Ecma.string(sb, (CharSequence) xprimitive);
					}
					return sb;
				}
				{
					final Object xeval;
					if (primitive instanceof BaseObject && (xeval = (BaseObject) primitive) == (BaseObject) primitive) {
						return this.toEcmaSource(sb, (BaseObject) xeval, depth, limit);
					}
				}
				{
					final Object xbaseDate;
					if (primitive instanceof Date && (xbaseDate = (Date) primitive) == (Date) primitive) {
						sb.append("Date('");
						sb.append(Format.Ecma.date((Date) xbaseDate));
						sb.append("')");
						return sb;
					}
				}
			}
		}
		final BaseArray array = value.baseArray();
		
		// Only an array with no own keys prints as an array literal; one that carries own keys
		// falls through to the object branch below.
		if (array != null && !value.baseHasKeysOwn()) {
			sb.append('[');
			// limit counts the remaining nesting levels, and each child gets limit - 1. With limit
			// 2, the top array and its child containers print, and the grandchildren are elided as
			// [ ... ]. A negative limit never reaches 0, so nothing is elided.
			if (limit == 0) {
				sb.append(" ... ]");
				return sb;
			}
			final int size = array.length();
			// Each element goes on its own CRLF line indented to depth + 1, and the closing
			// bracket returns to depth. An empty array prints as [].
			if (size > 0) {
				sb.append('\r').append('\n');
				Ecma.ident(sb, depth + 1);
				// Indices with no value read as UNDEFINED, so every position up to length still
				// prints an element.
				Ecma.toEcmaSource(sb, array.baseGet(0, BaseObject.UNDEFINED), depth + 1, limit - 1);
				for (int i = 1; i < size; ++i) {
					sb.append(',');
					sb.append('\r').append('\n');
					Ecma.ident(sb, depth + 1);
					Ecma.toEcmaSource(sb, array.baseGet(i, BaseObject.UNDEFINED), depth + 1, limit - 1);
				}
				sb.append('\r').append('\n');
				Ecma.ident(sb, depth);
			}
			sb.append(']');
			return sb;
		}
		// BaseMap instances take this branch even with no keys, printing {}.
		if ((value instanceof BaseMap) || Base.hasKeys(value)) {
			sb.append('{');
			if (limit == 0) {
				sb.append(" ... }");
				return sb;
			}
			final Iterator<String> iterator = Base.keys(value);
			if (iterator.hasNext()) {
				sb.append('\r').append('\n');
				final String key = iterator.next();
				final BaseObject val = value.baseGet(key, BaseObject.UNDEFINED);
				Ecma.ident(sb, depth + 1);
				// Keys are always quoted through Format.Ecma.string and followed by a colon with
				// no space.
				sb.append(Format.Ecma.string(key)).append(':');
				Ecma.toEcmaSource(sb, val, depth + 1, limit - 1);
				while (iterator.hasNext()) {
					final String nextKey = iterator.next();
					final BaseObject nextVal = value.baseGet(nextKey, BaseObject.UNDEFINED);
					sb.append(',');
					sb.append('\r').append('\n');
					Ecma.ident(sb, depth + 1);
					sb.append(Format.Ecma.string(nextKey)).append(':');
					Ecma.toEcmaSource(sb, nextVal, depth + 1, limit - 1);
				}
				sb.append('\r').append('\n');
				Ecma.ident(sb, depth);
			}
			sb.append('}');
			return sb;
		}
		// Callable objects are written as a block comment around their quoted string form instead
		// of as code.
		if (value.baseCall() != null) {
			Format.Ecma.string(sb.append("/* "), String.valueOf(value)).append(" */");
			return sb;
		}
		final Object xbytes;
		// Binary content becomes a Binary('b64', ...) call with the base64 of the copier's next
		// direct array. The test is made on the wrapped value.
		if (primitive instanceof TransferCopier && (xbytes = (TransferCopier) primitive) == (TransferCopier) primitive) {
			sb.append("Binary('b64','");
			sb.append(Base64.encode(((TransferCopier) xbytes).nextDirectArray(), false));
			sb.append("')");
			return sb;
		}
		// Socket addresses are wrapped in double quotes around toString, with no escaping.
		if (primitive instanceof SocketAddress) {
			sb.append('\"');
			sb.append(primitive.toString());
			sb.append('\"');
			return sb;
		}
		// Any other value yields a quoted diagnostic naming the object's class, plus the class of
		// a distinct wrapped value if there is one.
		Format.Ecma.string(sb, "unknown type: " + value.getClass() + (primitive != null && primitive != value
			? ", value=" + primitive.getClass()
			: ""));
		return sb;
	}
	
	@Override
	public StringBuilder toEcmaSourceCompact(final StringBuilder sb, final BaseObject value) {
		
		assert value != null : "NULL java value";
		final Object text;
		// Unlike the multiline form, primitives are checked first, and a string primitive is
		// quoted by its string type rather than by a CharSequence test.
		if (value.baseIsPrimitive()) {
			if (value.baseIsPrimitiveString()) {
				Format.Ecma.string(sb, value.baseToJavaString());
			} else {
				sb.append(value.baseToJavaString());
			}
			return sb;
		}
		if (value instanceof CharSequence && (text = (CharSequence) value) == (CharSequence) value) {
			final Object eval;
			if (value instanceof InlineEvalExpression && (eval = (InlineEvalExpression) value) == (InlineEvalExpression) value) {
				try {
					((InlineEvalExpression) eval).toEvalExpression(sb);
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				Format.Ecma.string(sb, (CharSequence) text);
			}
			return sb;
		}
		final BaseArray array = value.baseArray();
		
		// Same array rule as the multiline form, but with only commas between elements, no
		// indentation and no limit, so the recursion follows the whole structure.
		if (array != null && !value.baseHasKeysOwn()) {
			sb.append('[');
			final int size = array.length();
			if (size > 0) {
				Ecma.toEcmaSourceCompact(sb, array.baseGet(0, BaseObject.UNDEFINED));
				for (int i = 1; i < size; ++i) {
					sb.append(',');
					Ecma.toEcmaSourceCompact(sb, array.baseGet(i, BaseObject.UNDEFINED));
				}
			}
			sb.append(']');
			return sb;
		}
		if ((value instanceof BaseMap) || Base.hasKeys(value)) {
			sb.append('{');
			final Iterator<String> iterator = Base.keys(value);
			if (iterator.hasNext()) {
				final String key = iterator.next();
				sb.append(Format.Ecma.string(key)).append(':');
				Ecma.toEcmaSourceCompact(sb, value.baseGet(key, BaseObject.UNDEFINED));
				while (iterator.hasNext()) {
					final String nextKey = iterator.next();
					sb.append(',');
					sb.append(Format.Ecma.string(nextKey)).append(':');
					Ecma.toEcmaSourceCompact(sb, value.baseGet(nextKey, BaseObject.UNDEFINED));
				}
			}
			sb.append('}');
			return sb;
		}
		if (value.baseCall() != null) {
			Format.Ecma.string(sb.append("/* "), String.valueOf(value)).append(" */");
			return sb;
		}
		// In this form, dates and ids are reached only after the array, keyed-object and callable
		// checks.
		final Object xdate;
		if (value instanceof Date && (xdate = (Date) value) == (Date) value) {
			sb.append("Date('");
			sb.append(Format.Ecma.date((Date) xdate));
			sb.append("')");
			return sb;
		}
		if (value instanceof Guid) {
			sb.append(value.toString());
			return sb;
		}
		// Only binary content is looked up on the wrapped value here.
		final Object primitive = value.baseValue();
		final Object xbytes;
		if (primitive instanceof TransferCopier && (xbytes = (TransferCopier) primitive) == (TransferCopier) primitive) {
			sb.append("Binary('b64','");
			sb.append(Base64.encode(((TransferCopier) xbytes).nextDirectArray(), false));
			sb.append("')");
			return sb;
		}
		// Any value no branch matched is written as an empty object literal.
		sb.append("{}");
		return sb;
	}
}
