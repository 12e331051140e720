/*
 * Implements Number called as a function: it converts its first argument to a primitive number and
 * ignores any further arguments.
 */
package ru.elteza.ae3.ecma.number;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Function Number(value) */
public final class BaseFunctionNumberConstructor extends BaseFunctionAbstract implements ExecCallableBoth.NativeEX {
	/** @return the value as a primitive number, 0 without arguments */
	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		// The length test is what separates Number(), which gives zero, from Number(undefined),
		// which goes through conversion.
		return arguments.length() == 0
			? BasePrimitiveNumber.ZERO
			: arguments.baseGet(0, BaseObject.UNDEFINED).baseToNumber();
	}

	@Override
	public String toString() {
		return "[Function built-in Number constructor]";
	}
}
