/*
 * Dispatches among overloaded constructors of one class, each taking the execution context and one
 * converted argument. Construction precomputes one converter per overload from its second
 * parameter type, boxing primitives, and keeps one reference-typed overload for undefined input. A
 * call first sends UNDEFINED to that overload as null. Otherwise it scans the overloads from last
 * to first for a perfect conversion, then scans again for a possible one, and invokes the first
 * match. The object also acts as a constructor function, taking its prototype and instanceof test
 * from the first overload's declaring class.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CFIChoose1 extends BaseAbstract implements ReflectFunction, ExecCallableJava.NativeE1, ExecCallable.ForStore.UseStore1 {

	/**
	 * Index of the last overload; every scan starts here and counts down to 0.
	 */
	private final int mask;

	private final Constructor<?>[] methods;

	private final ControlType<Object, ?> converterResult;

	private final ControlType<?, ?>[] converters;

	/**
	 * Overload whose parameter is a reference type, used to receive null for an UNDEFINED
	 * argument. It stays null when every overload takes a primitive.
	 */
	private final Constructor<Object> nullConstructor;

	CFIChoose1(final Constructor<?>[] methods, final ControlType<?, ?> result) {
		this.mask = methods.length - 1;
		this.methods = methods;
		this.converters = new ControlType[methods.length];
		this.converterResult = (ControlType<Object, ?>) result;
		Constructor<?> nullConstructor = null;
		// The loop runs downward and keeps the first reference-typed overload it meets, so the
		// highest index wins. For example, overloads taking (String, int, Object) yield the Object
		// one at index 2.
		for (int i = methods.length - 1; i >= 0; --i) {
			final Class[] clss = methods[i].getParameterTypes();
			// Index 1 is used because index 0 is the context parameter.
			Class<?> cls = clss[1];
			if (cls.isPrimitive()) {
				// Primitives are boxed so the converter lookup uses the wrapper class; any other
				// primitive type, such as void, stays unchanged.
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
			} else if (nullConstructor == null) {
				nullConstructor = methods[i];
			}
			this.converters[i] = Reflect.getConverter(cls);
		}
		this.nullConstructor = (Constructor<Object>) nullConstructor;
	}

	@Override
	public BaseFunction baseConstruct() {

		return this;
	}

	@Override
	public BaseObject baseConstructPrototype() {

		return ImplementReflect.basePrototypeForJavaClass(this.methods[0].getDeclaringClass(), false);
	}

	@Override
	public final boolean baseHasInstance(final BaseObject value) {

		// Unwraps Value chains until the value is an instance of the declaring class. The loop
		// stops on a null result or a value that returns itself, which would otherwise loop
		// forever.
		Object check = value.baseValue();
		if (check == null) {
			return false;
		}
		while (!this.methods[0].getDeclaringClass().isInstance(check)) {
			if (!(check instanceof Value)) {
				return false;
			}
			final Object base = ((Value) check).baseValue();
			if ((base == null) || (base == check)) {
				return false;
			}
			check = base;
		}
		return true;
	}

	@Override
	public BaseObject callNE1(final ExecProcess ctx, final BaseObject instanceBase, final BaseObject argument) {

		try {
			// With a null-accepting overload, UNDEFINED becomes a null argument. Without one,
			// UNDEFINED goes through the converter scans like any other value.
			if (argument == BaseObject.UNDEFINED && this.nullConstructor != null) {
				return this.converterResult.convertJavaToAnyNative(this.nullConstructor.newInstance(ctx, null));
			}
			// The perfect pass runs before the possible pass, so an exact match beats a conversion
			// even when the converting overload has a higher index.
			for (int i = this.mask; i >= 0; --i) {
				if (this.converters[i].isAnyNativeToJavaPerfect(argument)) {
					final Object obj = this.converters[i].convertAnyNativeToJava(argument);
					return this.converterResult.convertJavaToAnyNative(this.methods[i].newInstance(ctx, obj));
				}
			}
			for (int i = this.mask; i >= 0; --i) {
				if (this.converters[i].isAnyNativeToJavaPossible(argument)) {
					final Object obj = this.converters[i].convertAnyNativeToJava(argument);
					return this.converterResult.convertJavaToAnyNative(this.methods[i].newInstance(ctx, obj));
				}
			}
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
		// Reached only when no converter accepts the argument. Failures inside the try are
		// rethrown through rethrowSafeException instead.
		throw new IllegalArgumentException("Error searching method: fn=" + this + ", paramType=" + argument.getClass().getName());
	}

	@Override
	public int hashCode() {

		// The hash depends only on the constructor array, which matches what equals compares.
		return Arrays.hashCode(this.methods);
	}

	@Override
	public boolean equals(final Object object) {

		if (object == this) {
			return true;
		}
		if (!(object instanceof CFIChoose1)) {
			return false;
		}
		final CFIChoose1 other = (CFIChoose1) object;
		if (this.mask != other.mask) {
			return false;
		}
		if (this.methods.length != other.methods.length) {
			return false;
		}
		// The comparison is order-sensitive; converters and the result type are not compared.
		for (int i = this.methods.length - 1; i >= 0; --i) {
			if (!this.methods[i].equals(other.methods[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject argument) {

		try {
			if (argument == BaseObject.UNDEFINED && this.nullConstructor != null) {
				return this.converterResult.convertJavaToCtxResult(ctx, this.nullConstructor.newInstance(ctx, null), store);
			}
			for (int i = this.mask; i >= 0; --i) {
				if (this.converters[i].isAnyNativeToJavaPerfect(argument)) {
					final Object obj = this.converters[i].convertAnyNativeToJava(argument);
					return this.converterResult.convertJavaToCtxResult(ctx, this.methods[i].newInstance(ctx, obj), store);
				}
			}
			for (int i = this.mask; i >= 0; --i) {
				if (this.converters[i].isAnyNativeToJavaPossible(argument)) {
					final Object obj = this.converters[i].convertAnyNativeToJava(argument);
					return this.converterResult.convertJavaToCtxResult(ctx, this.methods[i].newInstance(ctx, obj), store);
				}
			}
			// No overload matched, so the error names the class of the argument's base value, or
			// null when it has none.
			final Object obj = argument.baseValue();
			return ctx.vmRaise("Error searching method: fn=" + this + ", paramType=" + (obj == null
					? "null"
					: obj.getClass().getName()));
		} catch (final IllegalArgumentException e) {
			// Thrown by newInstance when the converted value does not fit the chosen overload.
			return ctx.vmRaise("incorrect parameter list: " + this);
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}

	@Override
	public String getName() {

		return Reflected.KEY_CONSTRUCTOR_JAVA;
	}

	@Override
	public int getPreference() {

		return 10 + (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass())
				? 5
				: 0);
	}

	@Override
	public final String toString() {

		// Overloads are listed in scan order, last to first, each prefixed with @try: and followed
		// by a comma, then @fail# ends the text. The capacity is only an initial size estimate.
		final StringBuilder builder = new StringBuilder(this.methods.length * 15 + 10);
		for (int i = this.mask; i >= 0; --i) {
			builder.append("@try:");
			builder.append(Reflect.describeConstructor(this.methods[i]));
			builder.append(',');
		}
		builder.append("@fail#");
		return builder.toString();
	}

	@Override
	public Object baseDescribe() {

		// use the reflection description rather than the base one
		return ReflectFunction.super.baseDescribe();
	}
}
