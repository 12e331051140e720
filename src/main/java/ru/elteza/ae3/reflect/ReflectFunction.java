/*
 * Declares reflected Java members that act as native functions, with static helpers for assertion
 * messages, type-list text and exception unwrapping. The default methods make such a function
 * serve as its own property value: property reads return the function itself. The getter and
 * setter entry points fail an assertion and fall back to undefined or false.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Reflected Java member exposed as a native function. */
@ReflectionDisable
interface ReflectFunction extends ReflectReference<ExecCallable>, BaseFunction, ReflectGetter {

	/** @param candidate
	 * @param member */
	static boolean assertInstanceRequired(final BaseObject candidate, final Member member) {

		// With assertions enabled this always throws, and the message says either that the
		// instance was null or which classes were passed and expected; with assertions off it just
		// returns false.
		assert false : candidate == null || candidate.baseValue() == null
				? "NULL instance for non-static method!"
				: "Invalid instance class:\n\t" + " passed: " + candidate.baseValue()
						.getClass()
						.getName() + ",\n\t" + " native: " + candidate.getClass()
						.getName() + ",\n\t" + " expected: " + member.getDeclaringClass()
						.getName() + ",\n\t" + " member: " + member;
		return false;
	}

	/** @param array
	 * @return String */
	static String classArray(final Class<?>[] array) {

		// A null or empty array gives an empty string.
		if (array == null || array.length <= 0) {
			return "";
		}
		final StringBuilder result = new StringBuilder();
		// The first element is written without a separator and null entries print as "null"; for
		// `{int.class, null}` the result is "int, null".
		result.append( array[0] == null
				? "null"
				: array[0].getName() );
		for (int i = 1; i < array.length; ++i) {
			result.append( ", " )
					.append( array[i] == null
							? "null"
							: array[i].getName() );
		}
		return result.toString();
	}

	/** @param method
	 * @return String */
	static String classArrayParameters(final Constructor<?> method) {

		return ReflectFunction.classArray( method.getParameterTypes() );
	}

	/** @param method
	 * @return String */
	static String classArrayParameters(final Method method) {

		return ReflectFunction.classArray( method.getParameterTypes() );
	}

	/** @param list
	 * @return String */
	static String objectClassArray(final BaseArray list) {

		// A null or empty list gives an empty string.
		if (list == null || list.length() <= 0) {
			return "";
		}
		final StringBuilder result = new StringBuilder();
		// Element class names are joined with ", ", and a null element prints as "null".
		for (int i = 0; i < list.length(); ++i) {
			if (i > 0) {
				result.append( ", " );
			}
			result.append( list.get( i ) == null
					? "null"
					: list.get( i )
							.getClass()
							.getName() );
		}
		return result.toString();
	}

	/** @param array
	 * @return String */
	static String objectClassArray(final Object[] array) {

		// Same layout as `classArray`, but it names the runtime class of each object instead of
		// the class itself.
		if (array == null || array.length <= 0) {
			return "";
		}
		final StringBuilder result = new StringBuilder();
		result.append( array[0] == null
				? "null"
				: array[0].getClass()
						.getName() );
		for (int i = 1; i < array.length; ++i) {
			result.append( ", " )
					.append( array[i] == null
							? "null"
							: array[i].getClass()
									.getName() );
		}
		return result.toString();
	}

	/** @param t
	 * @return Error */
	static Error rethrowSafeException(final Throwable t) {

		// Never returns normally: `Error` and `RuntimeException` are thrown as they are. An
		// `InvocationTargetException` with a cause is replaced by that cause and checked again, so
		// nested wrappers are peeled off. Anything else, including a cause-less wrapper or a null
		// argument, is wrapped in a `RuntimeException`. The `Error` return type lets a caller
		// write `throw rethrowSafeException(t)`.
		Throwable e = t;
		while (true) {
			if (e instanceof Error) {
				throw (Error) e;
			}
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			if (e instanceof InvocationTargetException) {
				final Throwable cause = e.getCause();
				if (cause != null) {
					e = cause;
					continue;
				}
			}
			throw new RuntimeException( e );
		}
	}

	@Override
	default BaseObject baseConstructPrototype() {

		// A reflected function supplies no prototype object for construction.
		return null;
	}

	@Override
	boolean equals(Object other);

	@Override
	default boolean execIsConstant() {

		return false;
	}

	@Override
	default BaseObject execScope() {

		// The function body runs against the global process scope, not a caller-specific one.
		return ExecProcess.GLOBAL;
	}

	/** @return ReflectFunction */
	default ReflectFunction functionFor0() {

		// By default the function serves itself for both of these variants.
		return this;
	}

	/** @return ReflectFunction */
	default ReflectFunction functionFor1() {

		return this;
	}

	/** @return String */
	String getName();

	/** @return int */
	int getPreference();

	@Override
	default short propertyAttributes(final CharSequence name) {

		return 0;
	}

	@Override
	default ExecStateCode propertyGetCtxResult(final ExecProcess ctx, final BaseObject instance, final BasePrimitive<?> name, final ResultHandler store) {

		// A property read hands the function object itself to `store`.
		return store.execReturn( ctx, this );
	}

	@Override
	default ExecStateCode reflectGetCtxResult(final ExecProcess ctx, final BaseObject instance, final ResultHandler store) {

		// This type is not a getter: with assertions enabled the call fails, otherwise it yields
		// undefined.
		assert false : "Not a getter: class=" + this.getClass()
				.getName() + ", this=" + this;
		return store.execReturnUndefined( ctx );
	}

	@Override
	default BaseObject reflectGetNative(final ExecProcess ctx, final BaseObject instance) {

		assert false : "Not a getter: class=" + this.getClass()
				.getName() + ", this=" + this;
		return BaseObject.UNDEFINED;
	}

	@Override
	default BaseObject reflectReadNative(final ExecProcess context, final BaseObject instance, final String name) {

		// Reading the function as a property value yields the function itself, whatever the
		// instance or name.
		return this;
	}

	default boolean reflectSetNative(final ExecProcess ctx, final BaseObject instance, final BaseObject value) throws InvocationTargetException, IllegalAccessException {

		// This type is not a setter: with assertions enabled the call fails, otherwise it reports
		// false.
		assert false : "Not a setter: class=" + this.getClass()
				.getName() + ", this=" + this;
		return false;
	}

}
