package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

/** A Java method that takes the process as its first parameter, given to scripts as a function:
 * the script arguments go to the parameters after it. */
abstract class MethodReflectedFunction extends MethodReflected {
	/** @param method the method
	 * @param converterResult converts its result */
	MethodReflectedFunction(final Method method, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
	}
}
