/*
 * Implements String called as a function: it converts its first argument to a primitive string and
 * ignores any further arguments.
 */
package ru.elteza.ae3.ecma.string;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Function String(value) */
public final class BaseFunctionStringConstructor extends BaseFunctionAbstract implements ExecCallableBoth.NativeEX {
	/** @return the value as a primitive string, the empty string without arguments */
	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		// The length test is what separates String(), which gives the empty string, from
		// String(undefined), which goes through conversion.
		return arguments.length() == 0
			? BaseString.EMPTY
			: arguments.baseGet(0, BaseObject.UNDEFINED).baseToString();
	}

	@Override
	public String toString() {
		return "[Function built-in String constructor]";
	}
}
