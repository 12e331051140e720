package ru.elteza.plist;

import java.io.IOException;

import ru.elteza.ae3.base.BaseObject;

/** What an implementation behind {@link Plist} gives. */
public abstract class AbstractPlistImpl {
	/** Appends the object as plist source, one member a line.
	 *
	 * @param out where to
	 * @param object the object
	 * @param ident the indentation level
	 * @param max how many nesting levels are written, negative for all
	 * @return out
	 * @throws IOException when out fails */
	public abstract <T extends Appendable> T toPlistSource(T out, BaseObject object, int ident, int max) throws IOException;
}
