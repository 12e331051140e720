/*
 * Makes the built-in Boolean function, which turns any argument into a boolean through the
 * argument's own conversion.
 */
package ru.elteza.ae3.ecma.boolean_;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

/** Function Boolean(value) */
public final class BaseFunctionBooleanConstructor extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {
	/** @return the value as a primitive boolean */
	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject value) {
		// The result comes from the value's conversion, so no new object is created here.
		return value.baseToBoolean();
	}

	@Override
	public String toString() {
		return "[Function built-in Boolean constructor]";
	}
}
