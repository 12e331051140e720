/*
 * Adapts a reflected Java `Method` into a native-callable function. The two static helpers pack
 * the trailing native arguments into the Java varargs array, and each one writes only
 * `callParams[parameterLast]`, so the caller fills the slots before it. The instance methods
 * derive from the method's parameter types a matching weight, one converter per parameter and a
 * key. `getPreference` rises when the result type is a `BaseObject`.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseNativeArray;
import ru.elteza.ae3.base.BaseObject;

/** Base for functions that reflect a Java method. */
abstract class MethodReflectedMethod extends MethodReflected {

	/** Prepares raw java parameters from the native function arguments.
	 *
	 * @param arguments
	 * @param argumentLast
	 * @param callParams
	 * @param parameterLast
	 * @param varargsConverter */
	static final void prepareCallVarargs(final BaseArray arguments, final int argumentLast, final Object[] callParams, final int parameterLast, final ControlType<?, ?> varargsConverter) {

		// Counts the native arguments from `argumentLast` onward that belong in the varargs array;
		// for example, 5 arguments with `argumentLast` 3 gives 2.
		final int left = arguments.length() - argumentLast;
		switch (left) {
			case 0 : {
				// With no trailing arguments the parameter still gets an empty array of the
				// element type, never null.
				callParams[parameterLast] = Array.newInstance(varargsConverter.getJavaClass(), 0);
				break;
			}
			case 1 : {
				final BaseObject lastArgument = arguments.baseGet(argumentLast, null);
				// A lone native array is spread into the varargs only when the element type is
				// exactly `Object`. For `f(a, [1,2,3])` with `Object...` this gives a 3-element
				// array; with `String...` the whole array becomes one converted element.
				if (lastArgument instanceof BaseNativeArray && varargsConverter.getJavaClass() == Object.class) {
					final BaseNativeArray nativeArray = (BaseNativeArray) lastArgument;
					final int varlength = nativeArray.length();
					final Object[] nativeArguments = (Object[]) Array.newInstance(varargsConverter.getJavaClass(), varlength);
					// Each element is converted on its own; filling from the end changes only the
					// order of the converter calls, not the result.
					for (int i = varlength - 1; i >= 0; --i) {
						nativeArguments[i] = varargsConverter.convertAnyNativeToJava(nativeArray.baseGet(i, null));
					}
					callParams[parameterLast] = nativeArguments;
				} else {
					// Any other single argument, including a native array when the element type is
					// not `Object`, is wrapped in a 1-element array.
					final Object[] nativeArguments = (Object[]) Array.newInstance(varargsConverter.getJavaClass(), 1);
					nativeArguments[0] = varargsConverter.convertAnyNativeToJava(lastArgument);
					callParams[parameterLast] = nativeArguments;
				}
				break;
			}
			default : {
				/** there are many ( left > 1 ) */
				final Object[] nativeArguments = (Object[]) Array.newInstance(varargsConverter.getJavaClass(), left);
				// Copies `arguments[argumentLast..length-1]` in order; `argumentLast` 1 with 4
				// arguments fills indexes 0..2 from arguments 1..3.
				for (int i = left - 1; i >= 0; --i) {
					nativeArguments[i] = varargsConverter.convertAnyNativeToJava(arguments.baseGet(argumentLast + i, null));
				}
				callParams[parameterLast] = nativeArguments;
				break;
			}
		}
	}

	/** Prepares raw java parameters from the native function arguments.
	 *
	 * @param arguments
	 * @param argumentLast
	 * @param callParams
	 * @param parameterLast
	 * @param varargsConverter */
	static final void prepareCallVarargs(final BaseObject[] arguments, final int argumentLast, final Object[] callParams, final int parameterLast, final ControlType<?, ?> varargsConverter) {

		// Same packing rules as the `BaseArray` overload, but it reads the plain Java array
		// directly instead of through `baseGet`.
		final int left = arguments.length - argumentLast;
		assert left >= 0 : "Negative varargs length!";

		switch (left) {
			case 0 : {
				callParams[parameterLast] = Array.newInstance(varargsConverter.getJavaClass(), 0);
				break;
			}
			case 1 : {
				final BaseObject lastArgument = arguments[argumentLast];
				if (lastArgument instanceof BaseNativeArray && varargsConverter.getJavaClass() == Object.class) {
					final BaseNativeArray nativeArray = (BaseNativeArray) lastArgument;
					final int varlength = nativeArray.length();
					final Object[] nativeArguments = (Object[]) Array.newInstance(varargsConverter.getJavaClass(), varlength);
					for (int i = varlength - 1; i >= 0; --i) {
						nativeArguments[i] = varargsConverter.convertAnyNativeToJava(nativeArray.baseGet(i, null));
					}
					callParams[parameterLast] = nativeArguments;
				} else {
					final Object[] nativeArguments = (Object[]) Array.newInstance(varargsConverter.getJavaClass(), 1);
					nativeArguments[0] = varargsConverter.convertAnyNativeToJava(lastArgument);
					callParams[parameterLast] = nativeArguments;
				}
				break;
			}
			default : {
				/** left > 1: there are many */
				final Object[] nativeArguments = (Object[]) Array.newInstance(varargsConverter.getJavaClass(), left);
				for (int i = left - 1; i >= 0; --i) {
					nativeArguments[i] = varargsConverter.convertAnyNativeToJava(arguments[argumentLast + i]);
				}
				callParams[parameterLast] = nativeArguments;
				break;
			}
		}
	}

	/** @param method
	 * @param converterResult */
	MethodReflectedMethod(final Method method, final ControlType<?, ?> converterResult) {
		super( method, converterResult );
	}

	@Override
	int getArgumentCompareWeight() {

		// Sums `MethodReflectedComparator.weight` over every parameter type; a method with no
		// parameters weighs 0.
		final Class<?>[] p1 = this.method.getParameterTypes();
		int w1 = 0;
		for (int i = p1.length - 1; i >= 0; --i) {
			w1 += MethodReflectedComparator.weight( p1[i] );
		}
		return w1;
	}

	@Override
	ControlType<?, ?>[] getArgumentConverters() {

		// Builds one converter per parameter, in declaration order.
		final Class<?>[] clss = this.method.getParameterTypes();
		final ControlType<?, ?>[] converters = new ControlType[clss.length];
		for (int j = clss.length - 1; j >= 0; --j) {
			Class<?> cls = clss[j];
			if (cls.isPrimitive()) {
				// Converters are looked up by wrapper class, so `int` maps to `Integer`; the only
				// primitive the chain does not name is `void`, which passes through unchanged.
				cls = cls == Integer.TYPE
						? Integer.class
						: cls == Long.TYPE
								? Long.class
								: cls == Short.TYPE
										? Short.class
										: cls == Boolean.TYPE
												? Boolean.class
												: cls == Float.TYPE
														? Float.class
														: cls == Double.TYPE
																? Double.class
																: cls == Character.TYPE
																		? Character.class
																		: cls == Byte.TYPE
																				? Byte.class
																				: cls;
			}
			converters[j] = Reflect.getConverter( cls );
		}
		return converters;
	}

	@Override
	String getArgumentsKey() {

		return Reflect.methodParametersKey( this.method, this.method.getParameterTypes() );
	}

	@Override
	public int getPreference() {

		// Gives 5 when the result class is `BaseObject` or a subtype and 0 otherwise; a method
		// returning `BaseObject` scores 5, one returning `String` scores 0.
		return 0 + (BaseObject.class.isAssignableFrom( this.converterResult.getJavaClass() )
				? 5
				: 0);
	}
}
