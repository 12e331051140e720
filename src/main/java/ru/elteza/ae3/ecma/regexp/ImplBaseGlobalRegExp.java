package ru.elteza.ae3.ecma.regexp;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseRegExp;

/** Installs RegExp: the constructor and RegExp.prototype. */
public final class ImplBaseGlobalRegExp {
	/** Installs RegExp on the global object given; once, RegExp must be undefined there.
	 *
	 * @param global the global object */
	public static void initialize(final BaseObject global) {
		final BaseObject constructor = new BaseFunctionRegExpConstructor();
		constructor.baseDefine("prototype", BaseRegExp.PROTOTYPE, (short) 0);
		BaseRegExp.PROTOTYPE.baseDefine("constructor", constructor, (short) 0);
		assert global.baseGet("RegExp", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		global.baseDefine("RegExp", constructor, (short) 0);
	}

	private ImplBaseGlobalRegExp() {
		// static
	}
}
