/*
 * Installs the standard ECMAScript globals on a global object, and renders engine values back to
 * source text in two forms: an indented form with a nesting limit, and a single-line compact form.
 * implementStart warms up shared resources before any global is built. setupGlobalObject then
 * expects a global that does not yet hold Object, Array, Math or JSON, as its asserts check. Both
 * renderers choose a branch by the value's kind (string-like, primitive, date, Guid, wrapped Java
 * value, array-like, keyed object, callable, binary), and they recurse through the static Ecma
 * entry points for nested members. Because some values match several kinds, the order of these
 * checks decides which output they get.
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
import ru.elteza.ae3.ecma.url.ImplBaseGlobalUrl;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.help.InlineEvalExpression;
import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.reflect.ImplementReflect;
import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.sapi.JsonSAPI;
import ru.elteza.util.Base64;

public class ImplementEcma extends AbstractEcmaImpl {
	
	/**
	 * Looks up the reflection data for Engine and creates one empty string object, discarding both
	 * results, so that this work happens before any global is configured. The logDebug calls sit
	 * inside assert statements, so they run only when assertions are enabled.
	 */
	public static void implementStart() {

		assert AbstractSAPI.logDebug("Ecma, starting...");
		
		/** initialize resources */
		Reflect.getClassString(Engine.class);
		{
			Base.createStringObject("");
		}

		assert AbstractSAPI.logDebug("Ecma, starting: active phase completed.");
	}

	public ImplementEcma() {

		// empty
	}

	/**
	 * Installs the globals in a fixed order: the global functions first, then Object, Boolean,
	 * Number, String, Math, Array, Function, Date, RegExp and Error, then JSON and Url. The
	 * reflection asserts after the first step check that a prototype for JsonSAPI can be obtained.
	 */
	public void setupGlobalObject(final BaseObject ecmaGlobal) {

		assert AbstractSAPI.logDebug("Ecma, setting up global (id=" + System.identityHashCode(ecmaGlobal) + ") object...");
		// These four asserts require a fresh global, so calling this twice on the same object
		// fails them when assertions are enabled.
		assert ecmaGlobal.baseGet("Object", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		assert ecmaGlobal.baseGet("Array", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		assert ecmaGlobal.baseGet("Math", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		assert ecmaGlobal.baseGet("JSON", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		ImplBaseGlobalGlobal.initialize(ecmaGlobal);
		assert ImplementReflect.basePrototypeForJavaClass(JsonSAPI.class, true) != null : "Reflector is not available";
		assert Reflect.classToBasePrototype(JsonSAPI.class) != null : "Reflector is not available";
		ImplBaseGlobalObject.initialize(ecmaGlobal);
		ImplBaseGlobalBoolean.initialize(ecmaGlobal);
		ImplBaseGlobalNumber.initialize(ecmaGlobal);
		ImplBaseGlobalString.initialize(ecmaGlobal);
		ImplBaseGlobalMath.initialize(ecmaGlobal);
		ImplBaseGlobalArray.initialize(ecmaGlobal);
		ImplBaseGlobalFunction.initialize(ecmaGlobal);
		ImplBaseGlobalDate.initialize(ecmaGlobal);
		ImplBaseGlobalRegExp.initialize(ecmaGlobal);
		ImplBaseGlobalError.initialize(ecmaGlobal);
		
		/** initializes JSON */
		ImplementReflect.basePrototypeForJavaClass(JsonSAPI.class, true);
		// JSON is bound to a reflected wrapper of a new JsonSAPI with attribute flags 0. The call
		// just before makes sure the JsonSAPI prototype exists before the wrapping.
		ecmaGlobal.baseDefine("JSON", Base.forUnknown(new JsonSAPI()), (short) 0);
		
		assert ecmaGlobal.baseGet("JSON", null) != null : "Must be DEFINED!";
		
		/** initialize Url support */
		ImplBaseGlobalUrl.initialize(ecmaGlobal);

		assert AbstractSAPI.logDebug("Ecma, setting up global object: completed.");
	}
	
	/**
	 * Appends an indented source form of id to target and returns target. indent is the nesting
	 * level passed to Ecma.ident. limit is the remaining depth: each array or object level passes
	 * limit - 1, and a container reached with limit 0 prints as "[ ... ]" or "{ ... }". For
	 * example, limit 1 on an array holding one array writes the outer brackets and the inner array
	 * as "[ ... ]". A negative limit never reaches 0 by decrement, so nesting is then unbounded.
	 */
	public StringBuilder toEcmaSource(final StringBuilder target, final BaseObject id, final int indent, final int limit) {

		assert id != null : "NULL java value";
		// String-like objects are checked first, so an InlineEvalExpression writes itself as a raw
		// expression instead of a quoted string. An IOException from writing is rethrown
		// unchecked.
		if (id instanceof CharSequence) {
			if (id instanceof InlineEvalExpression) {
				try {
					((InlineEvalExpression) id).toEvalExpression(target);
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				Format.Ecma.string(target, (CharSequence) id);
			}
		} else if (id.baseIsPrimitive()) {
			if (id instanceof CharSequence) {
				Format.Ecma.string(target, (CharSequence) id);
			} else {
				// Non-string primitives such as numbers and booleans print as their Java string
				// form.
				target.append(id.baseToJavaString());
			}
		} else if (id instanceof Date) {
			target.append("Date('");
			target.append(Format.Ecma.date((Date) id));
			target.append("')");
		} else if (id instanceof Guid) {
			target.append(id.toString());
		} else {
			// For wrappers, baseValue gives the held Java value. When it differs from id, it is
			// rendered in place of id if it is a string, a nested BaseObject (recursing with the
			// same indent and limit) or a date. Other kinds fall through to the structural checks
			// below, which use value again at the end.
			final Object value = id.baseValue();
			if (value != id && value != null) {
				if (value instanceof CharSequence) {
					if (value instanceof InlineEvalExpression) {
						try {
							((InlineEvalExpression) value).toEvalExpression(target);
						} catch (final IOException e) {
							throw new RuntimeException(e);
						}
					} else {
						Format.Ecma.string(target, (CharSequence) value);
					}
					return target;
				}
				if (value instanceof BaseObject) {
					return toEcmaSource(target, (BaseObject) value, indent, limit);
				}
				if (value instanceof Date) {
					target.append("Date('");
					target.append(Format.Ecma.date((Date) value));
					target.append("')");
					return target;
				}
			}
			final BaseArray array = id.baseArray();
			// A value is written as an array only when it exposes an array view and has no own
			// keys; otherwise the keyed-object check below decides.
			if (array != null && !id.baseHasKeysOwn()) {
				target.append('[');
				if (limit == 0) {
					target.append(" ... ]");
				} else {
					final int size = array.length();
					// Each element goes on its own CRLF-separated line at indent + 1, with a comma
					// before every element but the first. An empty array prints as "[]", and
					// missing elements are read as UNDEFINED.
					if (size > 0) {
						target.append('\r').append('\n');
						Ecma.ident(target, indent + 1);
						Ecma.toEcmaSource(target, array.baseGet(0, BaseObject.UNDEFINED), indent + 1, limit - 1);
						for (int i = 1; i < size; ++i) {
							target.append(',').append('\r').append('\n');
							Ecma.ident(target, indent + 1);
							Ecma.toEcmaSource(target, array.baseGet(i, BaseObject.UNDEFINED), indent + 1, limit - 1);
						}
						target.append('\r').append('\n');
						Ecma.ident(target, indent);
					}
					target.append(']');
				}
			} else if (id instanceof BaseMap || Base.hasKeys(id)) {
				target.append('{');
				if (limit == 0) {
					target.append(" ... }");
				} else {
					// first records whether any key was written. The for loop skips leading
					// UNDEFINED values and writes the first defined one, then the inner while
					// writes the rest with leading commas and breaks out. If every value is
					// UNDEFINED, no line break or closing indent is added and the result is "{}".
					boolean first = true;
					for (final Iterator<String> iterator = Base.keys(id); iterator.hasNext();) {
						final String key = iterator.next();
						final BaseObject value2 = id.baseGet(key, BaseObject.UNDEFINED);
						if (value2 == BaseObject.UNDEFINED) {
							continue;
						}
						target.append('\r').append('\n');
						Ecma.ident(target, indent + 1);
						target.append(Format.Ecma.string(key)).append(':');
						Ecma.toEcmaSource(target, value2, indent + 1, limit - 1);
						first = false;
						while (iterator.hasNext()) {
							final String key2 = iterator.next();
							final BaseObject value3 = id.baseGet(key2, BaseObject.UNDEFINED);
							if (value3 == BaseObject.UNDEFINED) {
								continue;
							}
							target.append(',').append('\r').append('\n');
							Ecma.ident(target, indent + 1);
							target.append(Format.Ecma.string(key2)).append(':');
							Ecma.toEcmaSource(target, value3, indent + 1, limit - 1);
						}
						break;
					}
					if (!first) {
						target.append('\r').append('\n');
						Ecma.ident(target, indent);
					}
					target.append('}');
				}
			} else {
				if (id.baseCall() != null) {
					Format.Ecma.string(target.append("/* "), String.valueOf(id)).append(" */");
				} else {
					// Here value is the held Java value from above. Binary content prints as
					// Binary('b64','...') with the Base64 of the bytes from nextDirectArray, and
					// socket addresses print as their quoted toString. Anything else becomes a
					// quoted "unknown type" note naming the class of id and, when distinct, the
					// class of value.
					if (value instanceof TransferCopier) {
						target.append("Binary('b64','");
						target.append(Base64.encode(((TransferCopier) value).nextDirectArray(), false));
						target.append("')");
					} else if (value instanceof SocketAddress) {
						target.append('"');
						target.append(value.toString());
						target.append('"');
					} else {
						Format.Ecma.string(target, "unknown type: "
								+ id.getClass()
								+ (value == null || value == id
										? ""
										: ", value=" + value.getClass()));
					}
				}
			}
		}
		return target;
	}

	/**
	 * A single-line variant with no indent, no depth limit and no whitespace between members.
	 * Primitives are checked first, with strings quoted when baseIsPrimitiveString holds. Dates,
	 * Guids and binaries are tested only after the array, object and callable checks. Unlike
	 * toEcmaSource, it does not unwrap baseValue into strings or nested objects, and unrecognized
	 * values print as "{}". For example, an array of the numbers 1 and 2 becomes [1,2].
	 */
	public StringBuilder toEcmaSourceCompact(final StringBuilder target, final BaseObject id) {

		assert id != null : "NULL java value";
		if (id.baseIsPrimitive()) {
			if (id.baseIsPrimitiveString()) {
				Format.Ecma.string(target, id.baseToJavaString());
			} else {
				target.append(id.baseToJavaString());
			}
		} else if (id instanceof CharSequence) {
			if (id instanceof InlineEvalExpression) {
				try {
					((InlineEvalExpression) id).toEvalExpression(target);
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}
			} else {
				Format.Ecma.string(target, (CharSequence) id);
			}
		} else {
			final BaseArray array = id.baseArray();
			if (array != null && !id.baseHasKeysOwn()) {
				target.append('[');
				final int size = array.length();
				if (size > 0) {
					Ecma.toEcmaSourceCompact(target, array.baseGet(0, BaseObject.UNDEFINED));
					for (int i = 1; i < size; ++i) {
						target.append(',');
						Ecma.toEcmaSourceCompact(target, array.baseGet(i, BaseObject.UNDEFINED));
					}
				}
				target.append(']');
			} else if (id instanceof BaseMap || Base.hasKeys(id)) {
				target.append('{');
				// This uses the same skip-leading-UNDEFINED pattern as the indented form, so
				// commas come only before the second and later defined values, and an object whose
				// values are all UNDEFINED prints as {}.
				for (final Iterator<String> iterator = Base.keys(id); iterator.hasNext();) {
					final String key = iterator.next();
					final BaseObject value = id.baseGet(key, BaseObject.UNDEFINED);
					if (value == BaseObject.UNDEFINED) {
						continue;
					}
					target.append(Format.Ecma.string(key)).append(':');
					Ecma.toEcmaSourceCompact(target, value);
					while (iterator.hasNext()) {
						final String key2 = iterator.next();
						final BaseObject value2 = id.baseGet(key2, BaseObject.UNDEFINED);
						if (value2 == BaseObject.UNDEFINED) {
							continue;
						}
						target.append(',').append(Format.Ecma.string(key2)).append(':');
						Ecma.toEcmaSourceCompact(target, value2);
					}
					break;
				}
				target.append('}');
			} else {
				if (id.baseCall() != null) {
					Format.Ecma.string(target.append("/* "), String.valueOf(id)).append(" */");
				} else {
					if (id instanceof Date) {
						target.append("Date('");
						target.append(Format.Ecma.date((Date) id));
						target.append("')");
					} else if (id instanceof Guid) {
						target.append(id.toString());
					} else {
						final Object value = id.baseValue();
						if (value instanceof TransferCopier) {
							target.append("Binary('b64','");
							target.append(Base64.encode(((TransferCopier) value).nextDirectArray(), false));
							target.append("')");
						} else {
							target.append("{}");
						}
					}
				}
			}
		}
		return target;
	}
}
