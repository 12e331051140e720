package ru.elteza.ae3.ecma.array;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.ecma.array.prototype.BaseFunctionArraySome;
import ru.elteza.ae3.ecma.array.prototype.BaseFunctionArraySplice;
import ru.elteza.ae3.ecma.array.prototype.BaseFunctionArrayToString;
import ru.elteza.ae3.ecma.array.prototype.BaseFunctionArrayUnshift;

/** Installs Array: the constructor, and Array.prototype with its methods. */
public final class ImplBaseGlobalArray {
	/** Installs Array on the global object given; once, Array must be undefined there.
	 *
	 * @param global the global object */
	public static void initialize(final BaseObject global) {
		final BaseObject constructor = new BaseFunctionArrayConstructor();
		constructor.baseDefine("prototype", BaseArray.PROTOTYPE, (short) 0);
		BaseArray.PROTOTYPE.baseDefine("constructor", constructor, (short) 0);
		BaseArray.PROTOTYPE.baseDefine("some", new BaseFunctionArraySome(), (short) 0);
		BaseArray.PROTOTYPE.baseDefine("splice", new BaseFunctionArraySplice(), (short) 0);
		BaseArray.PROTOTYPE.baseDefine("toString", new BaseFunctionArrayToString(), (short) 0);
		BaseArray.PROTOTYPE.baseDefine("unshift", new BaseFunctionArrayUnshift(), (short) 0);
		assert global.baseGet("Array", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		global.baseDefine("Array", constructor, (short) 0);
	}

	private ImplBaseGlobalArray() {
		// static
	}
}
