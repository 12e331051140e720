package ru.elteza.ae3.ecma.boolean_;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveBoolean;

/** Installs Boolean: the constructor and Boolean.prototype. */
public final class ImplBaseGlobalBoolean {
	/** Installs Boolean on the global object given; once, Boolean must be undefined there.
	 *
	 * @param global the global object */
	public static void initialize(final BaseObject global) {
		final BaseObject constructor = new BaseFunctionBooleanConstructor();
		constructor.baseDefine("prototype", BasePrimitiveBoolean.PROTOTYPE, (short) 0);
		BasePrimitiveBoolean.PROTOTYPE.baseDefine("constructor", constructor, (short) 0);
		assert global.baseGet("Boolean", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		global.baseDefine("Boolean", constructor, (short) 0);
	}

	private ImplBaseGlobalBoolean() {
		// static
	}
}
