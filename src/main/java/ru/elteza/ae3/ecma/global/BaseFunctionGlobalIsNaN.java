/*
 * Implements the global isNaN as a one-argument native call that converts its argument to a number
 * and answers with the shared TRUE or FALSE object.
 */
package ru.elteza.ae3.ecma.global;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

/** Function isNaN(number) */
public final class BaseFunctionGlobalIsNaN extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {
	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject number) {
		// Only a NaN result of the conversion gives TRUE; both infinities give FALSE.
		return Double.isNaN(number.baseToNumber().doubleValue())
			? BaseObject.TRUE
			: BaseObject.FALSE;
	}

	@Override
	public String toString() {
		return "[Function built-in global isNaN(number)]";
	}
}
