package ru.elteza.ae3.json;

import ru.elteza.ae3.base.BaseObject;

/** JSON: values written as JSON text. */
public final class Json {
	private static final AbstractJsonImpl IMPL = new ImplementJson();

	/** Appends the indentation of a level: one tab a level.
	 *
	 * @param builder where to
	 * @param level the level */
	public static void ident(final StringBuilder builder, final int level) {
		for (int i = level; i > 0; --i) {
			builder.append('\t');
		}
	}

	/** Appends the value as readable JSON, one member a line.
	 *
	 * @param builder where to
	 * @param value the value
	 * @param ident the indentation level
	 * @param limit how many nesting levels are written, negative for all
	 * @return builder */
	public static StringBuilder toJsonSource(final StringBuilder builder, final BaseObject value, final int ident, final int limit) {
		return Json.IMPL.toJsonSource(builder, value, ident, limit);
	}

	/** Appends the value as JSON on one line.
	 *
	 * @param builder where to
	 * @param value the value
	 * @return builder */
	public static StringBuilder toJsonSourceCompact(final StringBuilder builder, final BaseObject value) {
		return Json.IMPL.toJsonSourceCompact(builder, value);
	}

	private Json() {
		// static
	}
}
