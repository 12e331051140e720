/*
 * Wraps a group of one-argument Java constructors as a single script-callable function that picks
 * a constructor by how well the argument converts to its parameter type. The constructor builds
 * one converter per constructor from its first parameter type, boxing primitives, and keeps one
 * non-primitive constructor for the undefined case. callNJ1 and execCallPrepare follow the same
 * order: undefined goes to that constructor if there is one, then a pass looks for a perfect
 * conversion, then a pass for a possible one, each scanning from the last constructor to the
 * first. The new object passes through converterResult, either returned or handed to the result
 * store.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CAChoose1 extends BaseAbstract implements ReflectFunction, ExecCallableJava.NativeJ1, ExecCallable.ForStore.UseStore1 {

	private final ControlType<Object, ?> converterResult;

	private final ControlType<?, ?>[] converters;

	/**
	 * Index of the last constructor (length - 1); every selection loop starts here and counts down
	 * to 0.
	 */
	private final int mask;

	private final Constructor<?>[] methods;

	/** this is for UNDEFINED
	 *
	 * null if no NULLABLE found
	 *
	 */
	private final Constructor<?> nullConstructor;

	/**
	 * Each constructor is read only through its first parameter type (clss[0]), so every entry
	 * needs at least one parameter.
	 */
	CAChoose1(final Constructor<?>[] methods, final ControlType<?, ?> converterResult) {

		this.mask = methods.length - 1;
		this.methods = methods;
		this.converters = new ControlType<?, ?>[methods.length];
		this.converterResult = (ControlType<Object, ?>) converterResult;
		Constructor<?> nullConstructor = null;
		// Scanning downward while keeping only the first hit makes nullConstructor the
		// highest-indexed non-primitive one; for parameter types [String, int, Object] it is index
		// 2.
		for (int i = methods.length - 1; i >= 0; --i) {
			final Class<?>[] clss = methods[i].getParameterTypes();
			Class<?> cls = clss[0];
			// Primitives are swapped for their wrapper classes so Reflect.getConverter gets a
			// reference type. A primitive parameter cannot receive null, so these constructors are
			// never picked for undefined.
			if (cls.isPrimitive()) {
				cls = cls == int.class
						? Integer.class
						: cls == long.class
								? Long.class
								: cls == short.class
										? Short.class
										: cls == boolean.class
												? Boolean.class
												: cls == float.class
														? Float.class
														: cls == double.class
																? Double.class
																: cls == char.class
																		? Character.class
																		: cls == byte.class
																				? Byte.class
																				: cls;
			} else if (nullConstructor == null) {
				nullConstructor = methods[i];
			}
			this.converters[i] = Reflect.getConverter(cls);
		}
		this.nullConstructor = nullConstructor;
	}

	@SuppressWarnings("unused")
	@Override
	public BaseFunction baseConstruct() {
		
		return this;
	}

	@SuppressWarnings("unused")
	@Override
	public BaseObject baseConstructPrototype() {
		
		return ImplementReflect.basePrototypeForJavaClass(this.methods[0].getDeclaringClass(), false);
	}

	@Override
	public final boolean baseHasInstance(final BaseObject value) {

		Object check = value.baseValue();
		if (check == null) {
			return false;
		}
		Object base;
		// Unwraps Value layers until one is an instance of the first constructor's declaring
		// class. It stops with false on a non-Value, a null base, or a base equal to itself, which
		// would otherwise loop forever.
		for (; !this.methods[0].getDeclaringClass().isInstance(check); check = base) {
			if (!(check instanceof Value<?>)) {
				return false;
			}
			base = ((Value<?>) check).baseValue();
			if (base == null || base == check) {
				return false;
			}
		}
		return true;
	}

	@Override
	public BaseObject callNJ1(final BaseObject instanceBase, final BaseObject argument) {

		try {
			// An undefined argument skips conversion and calls the kept constructor with
			// ReflectReference.NULL_ARRAY.
			if (argument == BaseObject.UNDEFINED && this.nullConstructor != null) {
				return this.converterResult.convertJavaToAnyNative(this.nullConstructor.newInstance(ReflectReference.NULL_ARRAY));
			}
			// The perfect pass runs before the possible pass, so an exact match at a lower index
			// beats a lossy match at a higher index.
			for (int i = this.mask; i >= 0; --i) {
				if (this.converters[i].isAnyNativeToJavaPerfect(argument)) {
					final Object obj = this.converters[i].convertAnyNativeToJava(argument);
					return this.converterResult.convertJavaToAnyNative(this.methods[i].newInstance(obj));
				}
			}
			for (int i = this.mask; i >= 0; --i) {
				if (this.converters[i].isAnyNativeToJavaPossible(argument)) {
					final Object obj = this.converters[i].convertAnyNativeToJava(argument);
					return this.converterResult.convertJavaToAnyNative(this.methods[i].newInstance(obj));
				}
			}
		} catch (final Throwable t) {
			// Conversion failures and newInstance failures, including wrapped constructor
			// exceptions, all go through rethrowSafeException.
			throw ReflectFunction.rethrowSafeException(t);
		}
		// Reached only when neither pass finds a converter that accepts the argument.
		throw new IllegalArgumentException("Error searching method: fn=" + this + ", paramType=" + argument.getClass().getName());
	}

	@Override
	public boolean equals(final Object object) {

		if (object == this) {
			return true;
		}
		final Object o = object;
		if (!(o instanceof CAChoose1)) {
			return false;
		}
		final CAChoose1 choose = (CAChoose1) o;
		// Equality depends only on the constructor list and its order; converters and
		// converterResult are not compared.
		if (this.mask != choose.mask || this.methods.length != choose.methods.length) {
			return false;
		}
		for (int i = this.methods.length - 1; i >= 0; --i) {
			if (!this.methods[i].equals(choose.methods[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instanceBase, final ResultHandler store, final boolean inline, final BaseObject argument) {
		try {
			// Same selection as callNJ1, but the result goes to the store through
			// convertJavaToCtxResult and failures are raised in ctx instead of thrown.
			if (argument == BaseObject.UNDEFINED && this.nullConstructor != null) {
				return this.converterResult.convertJavaToCtxResult(ctx, this.nullConstructor.newInstance(ReflectReference.NULL_ARRAY), store);
			}
			for (int i = this.mask; i >= 0; --i) {
				if (this.converters[i].isAnyNativeToJavaPerfect(argument)) {
					final Object obj = this.converters[i].convertAnyNativeToJava(argument);
					return this.converterResult.convertJavaToCtxResult(ctx, this.methods[i].newInstance(obj), store);
				}
			}
			for (int i = this.mask; i >= 0; --i) {
				if (this.converters[i].isAnyNativeToJavaPossible(argument)) {
					final Object obj = this.converters[i].convertAnyNativeToJava(argument);
					return this.converterResult.convertJavaToCtxResult(ctx, this.methods[i].newInstance(obj), store);
				}
			}
			final Object obj = argument.baseValue();
			return ctx.vmRaise("Error searching method: fn=" + this + ", paramType=" + (obj == null
				? "null"
				: obj.getClass().getName()));
		} catch (final IllegalArgumentException e) {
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

		int preference = 0;
		// Scores 5 when the constructed type is a BaseObject, otherwise 0.
		if (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass())) {
			preference += 5;
		}
		return preference;
	}

	/** {@inheritDoc}
	 *
	 * 
	 *
	 * Creates and returns a string contaning signatures of methods of this
	 * function's chooser. */
	@Override
	public final String toString() {

		// Capacity is only an estimate, for example 3 constructors give 55; the builder grows if
		// the signatures are longer.
		final StringBuilder builder = new StringBuilder(this.methods.length * 15 + 10);
		for (int i = this.mask; i >= 0; --i) {
			builder.append("@try:").append(Reflect.describeConstructor(this.methods[i])).append(',');
		}
		builder.append("@fail#");
		return builder.toString();
	}

	@Override
	public Object baseDescribe() {

		return ReflectFunction.super.baseDescribe();
	}
}
