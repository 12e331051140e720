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

/** Reflected function. */
@ReflectionDisable
interface ReflectFunction extends ReflectReference<ExecCallable>,
		BaseFunction,
		ReflectGetter {
	/** @param candidate
	 * @param member
	 * @return is ok */
	static boolean assertInstanceRequired(final BaseObject candidate, final Member member) {
		assert false : candidate != null && candidate.baseValue() != null
				? "Invalid instance class:\n"//
						+ "\t passed: " + candidate.baseValue().getClass().getName() + ",\n"//
						+ "\t native: " + candidate.getClass().getName() + ",\n"//
						+ "\t expected: " + member.getDeclaringClass().getName() + ",\n"//
						+ "\t member: " + member
				: "NULL instance for non-static method!";
		return false;
	}

	/** @param array
	 * @return string representation of classes array, comma separated */
	static String classArray(final Class<?>[] array) {
		if (array == null || array.length <= 0) {
			return "";
		}
		final StringBuilder result = new StringBuilder();
		result.append(array[0] == null //
				? "null"
				: array[0].getName());
		for (int i = 1; i < array.length; ++i) {
			result.append(", ").append(array[i] == null //
					? "null"
					: array[i].getName());
		}
		return result.toString();
	}

	/** @param method
	 * @return string representation of method's parameter classes, comma and space
	 *         separated */
	static String classArrayParameters(final Constructor<?> method) {

		return ReflectFunction.classArray(method.getParameterTypes());
	}

	/** @param method
	 * @return string representation of method's parameter classes, comma and space
	 *         separated */
	static String classArrayParameters(final Method method) {

		return ReflectFunction.classArray(method.getParameterTypes());
	}

	/** @param list
	 * @return string representation of objects array classes, comma and space
	 *         separated */
	static String objectClassArray(final BaseArray list) {
		if (list == null || list.length() <= 0) {
			return "";
		}
		final StringBuilder result = new StringBuilder(); // NOSONAR
		for (int i = 0; i < list.length(); ++i) {
			if (i > 0) {
				/** separator */
				result.append(", ");
			}
			result.append(list.get(i) == null //
					? "null"
					: list.get(i).getClass().getName());
		}
		return result.toString(); // NOSONAR
	}

	/** @param array
	 * @return string representation of objects array classes, comma separated */
	static String objectClassArray(final Object[] array) {
		if (array == null || array.length <= 0) {
			return "";
		}
		final StringBuilder result = new StringBuilder(); // NOSONAR
		result.append(array[0] == null //
				? "null"
				: array[0].getClass().getName());
		for (int i = 1; i < array.length; ++i) {
			result.append(", ").append(array[i] == null //
					? "null"
					: array[i].getClass().getName());
		}
		return result.toString(); // NOSONAR
	}

	/** @param t
	 * @return error stub, never returns */
	@SuppressWarnings("null")
	static Error rethrowSafeException(final Throwable t) {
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
				if (cause == null) {
					break;
				}
				e = cause;
				continue;
			}
			break;
		}
		throw new RuntimeException(e);
	}

	@Override
	default BaseObject baseConstructPrototype() {

		return null;
	}

	@Override
	boolean equals(final Object object);

	@Override
	default boolean execIsConstant() {

		return false;
	}

	@Override
	default BaseObject execScope() {

		return ExecProcess.GLOBAL;
	}

	/** @return function, defaulted for arg-0 or arg-1/super presentation of this
	 *         function resolve instance */
	default ReflectFunction functionFor0() {

		return this;
	}

	/** @return function, defaulted for arg-0 or arg-1/super presentation of this
	 *         function resolve instance */
	default ReflectFunction functionFor1() {

		return this;
	}

	/** @return name, for debug mostly */
	String getName();

	/** @return priority */
	int getPreference();

	@Override
	default short propertyAttributes(final CharSequence name) {

		return 0x00;
	}

	@Override
	default ExecStateCode propertyGetCtxResult(
			final ExecProcess ctx,
			final BaseObject instance,
			final BasePrimitive<?> name,
			final ResultHandler store) {

		return store.execReturn(ctx, this);
	}

	@Override
	default ExecStateCode reflectGetCtxResult(
			final ExecProcess ctx,
			final BaseObject instance,
			final ResultHandler store) {

		assert false : "Not a getter: class=" + getClass().getName() + ", this=" + this;
		return store.execReturnUndefined(ctx);
	}

	@Override
	default BaseObject reflectGetNative(final ExecProcess ctx, final BaseObject instance) {

		assert false : "Not a getter: class=" + getClass().getName() + ", this=" + this;
		return BaseObject.UNDEFINED;
	}

	@Override
	default BaseObject reflectReadNative(final ExecProcess context, final BaseObject instance, final String name) {

		return this;
	}

	/** Throws InvocationTargetException if setter method failed
	 *
	 * @param ctx
	 * @param instance
	 * @param value
	 * @return boolean
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException */
	default boolean reflectSetNative(final ExecProcess ctx, final BaseObject instance, final BaseObject value)
			throws InvocationTargetException,
			IllegalAccessException {

		assert false : "Not a setter: class=" + getClass().getName() + ", this=" + this;
		return false;
	}
}
