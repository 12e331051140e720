/*
 * Renders runtime values as indented, ECMAScript-like source text for diagnostic output, appending
 * into a builder supplied by the caller. toEcmaSource is the dispatcher: it checks null,
 * primitives, well-known prototype singletons, describable and future values, dates, binaries,
 * externals, char sequences, arrays, maps, script functions and exceptions in that order.
 * Containers go to asArray or asMap, and wrapped Java collections or iterables go to
 * toEcmaSourceJava and asArrayJava; each of these calls back into toEcmaSource for every element.
 * Every recursive call carries ident and scalec for indentation and compares depth against levels
 * as a nesting cap, past which a container prints as "[ ... ]" or "{ ... }". The report mode flags
 * together with depth decide how many elements are shown before the rest is summarised.
 */
package ru.elteza.ae3.help;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseDate;
import ru.elteza.ae3.base.BaseError;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseNumber;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveBoolean;
import ru.elteza.ae3.base.BaseRegExp;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.base.BaseURL;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Describable;
import ru.elteza.ae3.common.FutureValue;
import ru.elteza.ae3.exec.ExecFunctionImpl;
import ru.elteza.ae3.exec.ExecNonMaskedException;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.extra.External;
import ru.elteza.ae3.report.Report;

public final class ImplementFormatDescribe extends AbstractFormatDescribeImpl {

	/**
	 * Writes the elements of array, the array view of o, one per indented line, then a "* : "
	 * entry for o's prototype. An empty array with no prototype to show comes out as "[]".
	 */
	private final StringBuilder asArray(
			final StringBuilder builder,
			final BaseObject o,
			final String ident,
			final int scalec,
			final int depth,
			final int levels,
			final BaseArray array) {

		builder.append('[');
		if (depth >= levels) {
			builder.append(" ... ]");
			return builder;
		}
		final int length = array.length();
		final BaseObject prototype = o.basePrototype();
		// The prototype is shown only when it is neither o itself, null nor Array.prototype, so
		// plain arrays print no prototype line.
		final boolean showPrototype = prototype != o && prototype != null && prototype != BaseArray.PROTOTYPE;
		if (length > 0 || showPrototype) {
			// number of elements shown depends on the report mode and nesting depth
			final int limit;
			// Limits by depth 0, 1 and deeper: 50/10/5 when neither assert nor debug mode is on;
			// 1000/100/50 in devel mode; 100/25/10 otherwise. MODE_DEVEL is consulted only when
			// assert or debug mode is on.
			if (!Report.MODE_ASSERT && !Report.MODE_DEBUG) {
				if (depth == 0) {
					limit = 50;
				} else
					if (depth == 1) {
						limit = 10;
					} else {
						limit = 5;
					}
			} else
				if (Report.MODE_DEVEL) {
					if (depth == 0) {
						limit = 1000;
					} else
						if (depth == 1) {
							limit = 100;
						} else {
							limit = 50;
						}
				} else {
					if (depth == 0) {
						limit = 100;
					} else
						if (depth == 1) {
							limit = 25;
						} else {
							limit = 10;
						}
				}
			for (int i = 0; i < length; ++i) {
				if (i > 0) {
					builder.append(',');
				}
				builder.append('\n');
				Format.Describe.ident(builder, ident, scalec + 1);
				// An array is printed in full while its length is at most 1.6 times the limit.
				// With limit 10, 16 elements all print, but 17 elements print 10 followed by "...
				// and 7 of 17 elements left...".
				if (i < limit || length <= limit * 1.6) {
					this.toEcmaSource(builder, array.baseGet(i, BaseObject.UNDEFINED), ident, scalec + 1, depth + 1, levels);
				} else {
					builder.append("... and ");
					builder.append(length - i);
					builder.append(" of ");
					builder.append(length);
					builder.append(" elements left...");
					break;
				}
			}
			if (showPrototype) {
				if (length > 0) {
					builder.append(',');
				}
				builder.append('\n');
				Format.Describe.ident(builder, ident, scalec + 1);
				builder.append("* : ");
				this.toEcmaSource(builder, prototype, ident, scalec + 1, depth + 1, levels);
			}
			// The closing newline and the outer indentation are written only when something was
			// printed inside the brackets.
			builder.append('\n');
			Format.Describe.ident(builder, ident, scalec);
		}
		builder.append(']');
		return builder;
	}

	/**
	 * Same layout as asArray, but fed by a Java iterator. Length is either the known size or
	 * Integer.MAX_VALUE for an unknown size, and the loop also stops when the iterator runs out.
	 * No prototype entry is written.
	 */
	private final StringBuilder asArrayJava(
			final StringBuilder builder,
			final Object o,
			final String ident,
			final int scalec,
			final int depth,
			final int levels,
			final Iterator<?> iterator,
			final int length) {

		final int limit;
		builder.append('[');
		if (depth >= levels) {
			builder.append(" ... ]");
			return builder;
		}
		if (length > 0) {
			// number of elements shown depends on the report mode and nesting depth
			if (!Report.MODE_ASSERT && !Report.MODE_DEBUG) {
				if (depth == 0) {
					limit = 50;
				} else
					if (depth == 1) {
						limit = 10;
					} else {
						limit = 5;
					}
			} else
				if (Report.MODE_DEVEL) {
					if (depth == 0) {
						limit = 1000;
					} else
						if (depth == 1) {
							limit = 100;
						} else {
							limit = 50;
						}
				} else {
					if (depth == 0) {
						limit = 100;
					} else
						if (depth == 1) {
							limit = 25;
						} else {
							limit = 10;
						}
				}
			for (int i = 0; i < length && iterator.hasNext(); ++i) {
				if (i > 0) {
					builder.append(',');
				}
				builder.append('\n');
				Format.Describe.ident(builder, ident, scalec + 1);
				// With length Integer.MAX_VALUE the 1.6 test never passes, so only the limit cuts
				// the output. The element is taken from the iterator only inside this branch, so
				// truncation never consumes it.
				if (i < limit || length <= limit * 1.6) {
					final Object v = iterator.next();
					if (v instanceof BaseObject) {
						this.toEcmaSource(builder, (BaseObject) v, ident, scalec + 1, depth + 1, levels);
					} else
						if (this.toEcmaSourceJava(builder, v, null, ident, scalec + 1, depth + 1, levels) == null) {
							this.toEcmaSource(builder, Base.forUnknown(v), ident, scalec + 1, depth + 1, levels);
						}
				} else {
					// When the size is unknown, no remaining count can be given, so only a generic
					// "more elements" note is written.
					if (length == Integer.MAX_VALUE) {
						builder.append("... and there are more elements left...");
						break;
					}
					builder.append("... and ");
					builder.append(length - i);
					builder.append(" of ");
					builder.append(length);
					builder.append(" elements left...");
					break;
				}
			}
		}
		builder.append(']');
		return builder;
	}

	/**
	 * Writes o's own properties as sorted "key : value" lines, then a "* : " entry for the
	 * prototype unless it is o, null or Object.prototype. A property whose rendering fails becomes
	 * an ERROR line, and the remaining keys are still printed.
	 */
	private final StringBuilder asMap(
			final StringBuilder builder,
			final BaseObject o,
			final String ident,
			final int scalec,
			final int depth,
			final int levels) {

		builder.append('{');
		if (depth >= levels) {
			builder.append(" ... }");
			return builder;
		}
		final Iterator<?> original = o.baseKeysOwn();
		int length;
		final Iterator<?> iterator;
		if (original.hasNext()) {
			// Copying keys into a TreeSet gives a stable alphabetical order, and keys that share a
			// string form are listed once. This branch is also the only place where the count of
			// keys is known.
			final Set<String> sorted = new TreeSet<>();
			while (original.hasNext()) {
				sorted.add(original.next().toString());
			}
			iterator = sorted.iterator();
			length = sorted.size();
		} else {
			iterator = original;
			length = 0;// correct size for non-sorted mode
		}
		final BaseObject prototype = o.basePrototype();
		final boolean showPrototype = prototype != o && prototype != null && prototype != BaseObject.PROTOTYPE;
		if (length > 0 || showPrototype) {
			builder.append('\n');
			boolean first = true;
			final int limit;
			if (!Report.MODE_ASSERT && !Report.MODE_DEBUG) {
				if (depth == 0) {
					limit = 50;
				} else
					if (depth == 1) {
						limit = 10;
					} else {
						limit = 5;
					}
			} else
				if (Report.MODE_DEVEL) {
					if (depth == 0) {
						limit = 1000;
					} else
						if (depth == 1) {
							limit = 100;
						} else {
							limit = 50;
						}
				} else {
					if (depth == 0) {
						limit = 100;
					} else
						if (depth == 1) {
							limit = 25;
						} else {
							limit = 10;
						}
				}
			int count = 0;
			// When there are no keys but a prototype must be shown, the do-while is skipped
			// because its body would call next on an empty iterator.
			if (showPrototype && !iterator.hasNext()) {
				// no-action
			} else {
				do {
					if (first) {
						first = false;
					} else {
						builder.append(',');
						builder.append('\n');
					}
					Format.Describe.ident(builder, ident, scalec + 1);
					// count is raised before the test, so when the key at count = limit + 1 is
					// reached, the keys left are length - count + 1. With limit 5 and 9 keys (9 >
					// 8), five keys print, then "... and 4 of 9 elements left...".
					if (++count > limit && length > limit * 1.6) {
						builder.append("... and ");
						builder.append(length - count + 1);
						builder.append(" of ");
						builder.append(length);
						builder.append(" elements left...");
						break;
					}
					// The mark is taken after the indentation, so a failure on this entry rolls
					// back at most the key and value text and keeps the line prefix.
					int save = builder.length();
					try {
						final Object next = iterator.next();
						final String key = next == null
								? null
								: next.toString();
						// This check runs only when Java assertions are enabled; otherwise a null
						// key is passed on to toEcmaString and baseGet as is.
						assert key != null : "NULL java object as a property name, objectClass=" + o.getClass().getName() + ", iteratorClass="
								+ iterator.getClass().getName();
						Format.Describe.toEcmaString(builder, key, true).append(' ').append(':').append(' ');
						// on failure only the value part is rolled back, the key stays
						save = builder.length();
						final BaseObject value = o.baseGet(key, BaseObject.UNDEFINED);
						this.toEcmaSource(builder, value, ident, scalec + 1, depth + 1, levels);
					} catch (final Throwable t) {
						builder.setLength(save);
						final StackTraceElement[] stackTrace;
						try {
							stackTrace = t.getStackTrace();
						} catch (final Throwable e) {
							builder.append("ERROR (stack trace error): ").append("class=").append(o.getClass().getName()).append(", iteratorClass=")
									.append(iterator.getClass().getName()).append(": ").append(t);
							// Inside the do-while, continue jumps to the hasNext condition, so
							// iteration goes on even when the stack trace itself cannot be read.
							continue;
						}
						(stackTrace != null && stackTrace.length != 0
								? builder.append("ERROR @ ").append(stackTrace[0]).append(": ")
								: builder.append("ERROR: ")).append("class=").append(o.getClass().getName()).append(", iteratorClass=").append(
								iterator.getClass().getName()).append(": ").append(t);
					}
				} while (iterator.hasNext());
			}
			if (showPrototype) {
				if (first) {
					first = false;
				} else {
					builder.append(',');
					builder.append('\n');
				}
				Format.Describe.ident(builder, ident, scalec + 1);
				builder.append("* : ");
				this.toEcmaSource(builder, prototype, ident, scalec + 1, depth + 1, levels);
			}
			builder.append('\n');
			Format.Describe.ident(builder, ident, scalec);
		}
		builder.append('}');
		return builder;
	}

	/**
	 * Renders a raw Java value held by a base object. It returns null when the value is neither a
	 * Collection nor an Iterable, which tells callers to fall back to another rendering. b is the
	 * owning base object and is used only for the debug note on iterables.
	 */
	private final StringBuilder toEcmaSourceJava(
			final StringBuilder builder,
			final Object o,
			final BaseObject b,
			final String ident,
			final int scalec,
			final int depth,
			final int levels) {

		if (o == null) {
			return builder.append("undefined /* java NULL value */");
		}
		if (o instanceof Collection<?>) {
			final Collection<?> c = (Collection<?>) o;
			final int length = c.size();
			final Iterator<?> iterator = c.iterator();
			// An empty collection writes no brackets at all, only the debug note when depth is
			// still below levels.
			if (iterator != null && iterator.hasNext()) {
				this.asArrayJava(builder, o, ident, scalec, depth, levels, iterator, length);
			}
			if (depth < levels) {
				ExecValueFormat.moreDebug(builder, o, " - collection");
			}
			return builder;
		}
		if (o instanceof Iterable) {
			final Iterator<?> iterator = ((Iterable<?>) o).iterator();
			if (iterator != null && iterator.hasNext()) {
				// A plain Iterable has no size, so Integer.MAX_VALUE is passed as the length to
				// mark it as unknown.
				this.asArrayJava(builder, o, ident, scalec, depth, levels, iterator, Integer.MAX_VALUE);
			}
			if (depth < levels) {
				if (b != null) {
					ExecValueFormat.moreDebug(builder, b, " - iterable");
				} else {
					ExecValueFormat.moreDebug(builder, o, " - iterable");
				}
			}
			return builder;
		}
		return null;
	}

	@Override
	public String toString() {

		return "Format.Describe impl";
	}

	/**
	 * Shorter, human-oriented rendering: a Describable's String description is printed verbatim,
	 * an unfinished future prints its class name, and any other value prints its baseToJavaString
	 * with ident inserted after each line break.
	 */
	@Override
	final StringBuilder toDescription(
			final StringBuilder builder,
			final BaseObject o,
			final String ident,
			final int scalec,
			final int depth,
			final int levels) {

		if (o == null) {
			return builder.append("null /* ERROR: java NULL value */");
		}
		if (o instanceof Describable) {
			final Object description = ((Describable) o).baseDescribe();
			if (description != null) {
				if (description instanceof String) {
					return builder.append((String) description);
				}
				return this.toEcmaSource(builder, Base.forUnknown(description), ident, scalec, depth, levels);
			}
		}
		if (o instanceof FutureValue<?>) {
			final FutureValue<?> future = (FutureValue<?>) o;
			if (!future.isDone() && !future.isFailed()) {
				return builder.append("Future, Unfinished: " + o.getClass().getName());
			}
		}
		return Format.Text.identNewLines(builder, o.baseToJavaString(), ident);
	}

	/**
	 * The whole dispatch sits in a try block. On any Throwable the builder is cut back to its
	 * length on entry and "ERROR: " plus the throwable is appended, so no half-written value is
	 * left behind. Each nested call has its own mark, so a failure inside one element erases only
	 * that element.
	 */
	@Override
	final StringBuilder toEcmaSource(
			final StringBuilder builder,
			final BaseObject o,
			final String ident,
			final int scalec,
			final int depth,
			final int levels) {

		int save = builder.length();
		try {
			if (o == null) {
				return builder.append("null /* ERROR: java NULL value */");
			}

			// Primitive strings are written through toEcmaString; other primitives are written as
			// their Java string form.
			if (o.baseIsPrimitive()) {
				if (o.baseIsPrimitiveString()) {
					return Format.Describe.toEcmaString(builder, o.baseToJavaString(), true);
				}
				return builder.append(o.baseToJavaString());
			}
			// Built-in prototype singletons and the global object are matched by identity and
			// printed by name instead of being walked.
			if (o == BaseObject.PROTOTYPE) {
				return builder.append("Object.prototype");
			}
			if (o == BasePrimitiveBoolean.PROTOTYPE) {
				return builder.append("Boolean.prototype");
			}
			if (o == BaseString.PROTOTYPE) {
				return builder.append("String.prototype");
			}
			if (o == BaseNumber.PROTOTYPE) {
				return builder.append("Number.prototype");
			}
			if (o == BaseArray.PROTOTYPE) {
				return builder.append("Array.prototype");
			}
			if (o == BaseDate.PROTOTYPE) {
				return builder.append("Date.prototype");
			}
			if (o == BaseFunction.PROTOTYPE) {
				return builder.append("Function.prototype");
			}
			if (o == BaseError.PROTOTYPE) {
				return builder.append("Error.prototype");
			}
			if (o == BaseRegExp.PROTOTYPE) {
				return builder.append("RegExp.prototype");
			}
			if (o == BaseURL.PROTOTYPE) {
				return builder.append("URL.prototype");
			}
			if (o == ExecProcess.GLOBAL) {
				return builder.append("GLOBAL");
			}

			// A non-null description replaces the normal rendering: a String is written as it is,
			// and any other object is wrapped and rendered again at the same depth. A null
			// description falls through to the checks below.
			if (o instanceof Describable) {
				final Object description = ((Describable) o).baseDescribe();
				if (description != null) {
					if (description instanceof String) {
						return builder.append((String) description);
					}
					return this.toEcmaSource(builder, Base.forUnknown(description), ident, scalec, depth, levels);
				}
			}
			// A future that is neither done nor failed prints only its class name; a finished or
			// failed one continues down the chain.
			if (o instanceof FutureValue<?>) {
				final FutureValue<?> future = (FutureValue<?>) o;
				if (!future.isDone() && !future.isFailed()) {
					return builder.append("Future, Unfinished: " + o.getClass().getName());
				}
			}

			// Only objects whose prototype is Date.prototype print as Date(...). A class other
			// than BaseDate itself gets an extra debug line when depth allows.
			if (o instanceof Date && o.basePrototype() == BaseDate.PROTOTYPE) {
				builder.append("Date(");
				Format.Describe.toEcmaString(builder, ((BaseDate) o).toISOString(), false);
				builder.append(')');
				if (o.getClass() != BaseDate.class && depth < levels) {
					builder.append('\n');
					Format.Describe.ident(builder, ident, scalec);
					ExecValueFormat.moreDebug(builder, o, "^^ date");
				}
				return builder;

			}
			// A binary value with its standard prototype and no own properties prints only its
			// length; anything else falls through to the general cases.
			if (o instanceof TransferCopier && o.basePrototype() == TransferCopier.PROTOTYPE && !o.baseHasKeysOwn()) {
				builder.append("Binary(length=");
				final TransferCopier binary = (TransferCopier) o;
				builder.append(binary.length());
				builder.append(')');
				if (depth < levels) {
					ExecValueFormat.moreDebug(builder, o, "^^ copier");
				}
				return builder;
			}

			if (o instanceof External && o.basePrototype() == External.PROTOTYPE && !o.baseHasKeysOwn()) {
				builder.append("External(id=");
				final External external = (External) o;
				builder.append(external.getIdentity());
				builder.append(')');
				if (depth < levels) {
					ExecValueFormat.moreDebug(builder, o, "^^ external");
					// When depth allows, the external's underlying value, if it is a base object,
					// is shown nested as a single "* : " entry.
					final Object base = external.baseValue();
					if (base instanceof BaseObject) {
						builder.append(' ');
						builder.append('{');
						builder.append('\n');
						Format.Describe.ident(builder, ident, scalec + 1);
						builder.append("* : ");
						this.toEcmaSource(builder, (BaseObject) base, ident, scalec + 1, depth + 1, levels);
						builder.append('\n');
						Format.Describe.ident(builder, ident, scalec);
						builder.append('}');
						return builder;
					}
				}
				return builder;
			}

			if (o instanceof CharSequence) {
				Format.Describe.toEcmaString(builder, o.toString(), true);
				if (depth < levels) {
					builder.append('\n');
					Format.Describe.ident(builder, ident, scalec);
					ExecValueFormat.moreDebug(builder, o, "^^ char sequence");
				}
				return builder;
			}

			// ExecProcess is kept out of the array path even if it exposes an array view, so that
			// it reaches the map rendering below.
			if (!(o instanceof ExecProcess)) {
				final BaseArray array = o.baseArray();
				if (array != null) {
					this.asArray(builder, o, ident, scalec, depth, levels, array);
					if (!(o instanceof BaseList) && depth < levels) {
						ExecValueFormat.moreDebug(builder, o, "array");
					}
					// An array that also has own properties is followed by a second, map-style
					// block listing those properties.
					if (o.baseHasKeysOwn()) {
						return this.asMap(builder, o, ident, scalec, depth, levels);
					}
					return builder;
				}
			}

			if (o instanceof Map || o instanceof ExecProcess) {
				this.asMap(builder, o, ident, scalec, depth, levels);
				if (!(o instanceof BaseMap)) {
					ExecValueFormat.moreDebug(builder, o, "map");
				}
				return builder;
			}

			// Script functions print their own toString; a failure inside it is shown as "ERROR: "
			// plus the throwable instead of aborting the whole dump.
			if (o.basePrototype() == BaseFunction.PROTOTYPE
					&& o.baseCall() != null
					&& (o instanceof ExecFunctionImpl || o.baseCall() instanceof ExecFunctionImpl)) {
				String representation;
				try {
					representation = o.toString();
				} catch (final Throwable t) {
					representation = "ERROR: " + t;
				}
				builder.append(representation);
				return builder;
			}

			// Exceptions print their simple class name and message, then either their own
			// properties or a prototype other than Error.prototype.
			if (o instanceof ExecNonMaskedException) {
				builder.append(o.getClass().getSimpleName()).append("(");
				Format.Describe.toEcmaString(builder, ((Throwable) o).getMessage(), false);
				builder.append(')');
				if (o.baseHasKeysOwn()) {
					this.asMap(builder, o, ident, scalec, depth, levels);
					return builder;
				}
				final BaseObject prototype = o.basePrototype();
				final boolean showPrototype = prototype != o && prototype != null && prototype != BaseError.PROTOTYPE;
				if (showPrototype) {
					builder.append(' ');
					builder.append('{');
					builder.append('\n');
					Format.Describe.ident(builder, ident, scalec + 1);
					builder.append("* : ");
					this.toEcmaSource(builder, prototype, ident, scalec + 1, depth + 1, levels);
					builder.append('\n');
					Format.Describe.ident(builder, ident, scalec);
					builder.append('}');
				}
				return builder;
			}

			// Fallback: if the object wraps a distinct Java value that is a collection or
			// iterable, it is rendered as an array and nothing else is written.
			Object v = o.baseValue();
			if (v != null && v != o) {
				final Object result = this.toEcmaSourceJava(builder, v, o, ident, scalec, depth, levels);
				if (result != null) {
					return builder;
				}
			}
			String representation;
			try {
				representation = o.toString();
			} catch (final Throwable t) {
				representation = "ERROR: " + t;
			}
			// A toString already shaped like "[...]" is written without the "toString -> " prefix.
			if (representation != null
					&& representation.startsWith("[")
					&& representation.endsWith("]")) {
				Format.Describe.toEcmaString(builder, representation, false);
			} else {
				builder.append("toString -> ");
				Format.Describe.toEcmaString(builder, representation, true);
			}
			if (o.baseHasKeysOwn()) {
				this.asMap(builder, o, ident, scalec, depth, levels);
			} else {
				final BaseObject prototype = o.basePrototype();
				final boolean showPrototype = prototype != o && prototype != null && prototype != BaseObject.PROTOTYPE;
				if (showPrototype) {
					builder.append(' ');
					builder.append('{');
					builder.append('\n');
					Format.Describe.ident(builder, ident, scalec + 1);
					builder.append("* : ");
					this.toEcmaSource(builder, prototype, ident, scalec + 1, depth + 1, levels);
					builder.append('\n');
					Format.Describe.ident(builder, ident, scalec);
					builder.append('}');
				}
			}
			// The debug note is added unless the text already names the class, using the full
			// class name at top level and the simple name when nested.
			if (representation == null
					|| !representation.contains(
							depth == 0
									? o.getClass().getName()
									: o.getClass().getSimpleName())) {
				ExecValueFormat.moreDebug(builder, o, "unknown");
			}
			return builder;
		} catch (final Throwable t) {
			builder.setLength(save);

			builder.append("ERROR: ").append(t);
			return builder;
		}
	}
}
