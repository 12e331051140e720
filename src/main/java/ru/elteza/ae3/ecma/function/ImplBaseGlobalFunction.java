package ru.elteza.ae3.ecma.function;

import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;

/** Installs Function: the constructor and Function.prototype. */
public final class ImplBaseGlobalFunction {
	/** Installs Function on the global object given; once, Function must be undefined there.
	 *
	 * @param global the global object */
	public static void initialize(final BaseObject global) {
		final BaseObject constructor = new BaseFunctionFunctionConstructor();
		constructor.baseDefine("prototype", BaseFunction.PROTOTYPE, (short) 0);
		BaseFunction.PROTOTYPE.baseDefine("constructor", constructor, (short) 0);
		assert global.baseGet("Function", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		global.baseDefine("Function", constructor, (short) 0);
	}

	private ImplBaseGlobalFunction() {
		// static
	}
}
