package ru.elteza.ae3.ecma;

import ru.elteza.ae3.base.BaseObject;

/** ECMAScript: the standard global objects, and values written as ECMAScript source. */
public final class Ecma {
	private static final AbstractEcmaImpl IMPL = new ImplementEcma();

	/** Appends the indentation of a level: one tab a level.
	 *
	 * @param builder where to
	 * @param level the level */
	public static void ident(final StringBuilder builder, final int level) {
		for (int i = level; i > 0; --i) {
			builder.append('\t');
		}
	}

	/** Fills an empty global object with the standard global objects.
	 *
	 * @param global the global object */
	public static void setupGlobalObject(final BaseObject global) {
		Ecma.IMPL.setupGlobalObject(global);
	}

	/** @param script the value
	 * @param readable true for one member a line, false for one line
	 * @param level the indentation level of a readable form
	 * @return the value as ECMAScript source, all nesting levels written */
	public static String toEcmaSource(final BaseObject script, final boolean readable, final int level) {
		return readable
			? Ecma.IMPL.toEcmaSource(new StringBuilder(), script, level, -1).toString()
			: Ecma.IMPL.toEcmaSourceCompact(new StringBuilder(), script).toString();
	}

	/** Appends the value as readable ECMAScript source, one member a line.
	 *
	 * @param result where to
	 * @param script the value
	 * @param level the indentation level
	 * @param limit how many nesting levels are written, negative for all
	 * @return result */
	public static StringBuilder toEcmaSource(final StringBuilder result, final BaseObject script, final int level, final int limit) {
		return Ecma.IMPL.toEcmaSource(result, script, level, limit);
	}

	/** @param script the value
	 * @return the value as ECMAScript source on one line */
	public static String toEcmaSourceCompact(final BaseObject script) {
		return Ecma.IMPL.toEcmaSourceCompact(new StringBuilder(), script).toString();
	}

	/** Appends the value as ECMAScript source on one line.
	 *
	 * @param result where to
	 * @param script the value
	 * @return result */
	public static StringBuilder toEcmaSourceCompact(final StringBuilder result, final BaseObject script) {
		return Ecma.IMPL.toEcmaSourceCompact(result, script);
	}

	private Ecma() {
		// static
	}
}
