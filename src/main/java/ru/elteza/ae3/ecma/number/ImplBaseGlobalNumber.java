package ru.elteza.ae3.ecma.number;

import ru.elteza.ae3.base.BaseNumber;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.ecma.number.prototype.BaseFunctionNumberToFixed;
import ru.elteza.ae3.ecma.number.prototype.BaseFunctionNumberToPrecision;
import ru.elteza.ae3.ecma.number.prototype.BaseFunctionNumberToString;

/** Installs Number: the constructor, and Number.prototype with its methods. */
public final class ImplBaseGlobalNumber {
	/** Installs Number on the global object given; once, Number must be undefined there.
	 *
	 * @param global the global object */
	public static void initialize(final BaseObject global) {
		final BaseObject constructor = new BaseFunctionNumberConstructor();
		constructor.baseDefine("prototype", BaseNumber.PROTOTYPE, (short) 0);
		BaseNumber.PROTOTYPE.baseDefine("constructor", constructor, (short) 0);
		BaseNumber.PROTOTYPE.baseDefine("toFixed", new BaseFunctionNumberToFixed(), (short) 0);
		BaseNumber.PROTOTYPE.baseDefine("toPrecision", new BaseFunctionNumberToPrecision(), (short) 0);
		BaseNumber.PROTOTYPE.baseDefine("toString", new BaseFunctionNumberToString(), (short) 0);
		assert global.baseGet("Number", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		global.baseDefine("Number", constructor, (short) 0);
	}

	private ImplBaseGlobalNumber() {
		// static
	}
}
