package ru.elteza.plist;

import java.io.IOException;

import ru.elteza.ae3.base.BaseObject;

/** Plist: objects written as plist source. */
public final class Plist {
	private static final AbstractPlistImpl IMPL = new ImplementPlist();

	/** Appends the indentation of a level: one tab a level.
	 *
	 * @param out where to
	 * @param level the level
	 * @throws IOException when out fails */
	public static void ident(final Appendable out, final int level) throws IOException {
		for (int i = level; i > 0; --i) {
			out.append('\t');
		}
	}

	/** Appends the object as plist source, one member a line.
	 *
	 * @param out where to
	 * @param object the object
	 * @param ident the indentation level
	 * @param max how many nesting levels are written, negative for all
	 * @return out
	 * @throws IOException when out fails */
	public static <T extends Appendable> T toPlistSource(final T out, final BaseObject object, final int ident, final int max) throws IOException {
		return Plist.IMPL.toPlistSource(out, object, ident, max);
	}

	private Plist() {
		// static
	}
}
