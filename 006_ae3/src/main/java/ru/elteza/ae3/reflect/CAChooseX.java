/*
 * Wraps a group of Java constructors with a fixed argument count as one script-callable function.
 * The constructor gives each constructor a row of converters, one per parameter, boxing primitives
 * first. Each call path copies the arguments into an array of exactly params entries, padding with
 * undefined. execChoose then picks a constructor and converts that array in place to Java values,
 * which goes straight to newInstance. The result passes through converterResult; call paths throw
 * on failure, while execCallPrepare raises in the execution context.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CAChooseX extends BaseAbstract implements ReflectFunction, ExecCallableBoth.NativeEA {

	private final ControlType<Object, ?> converterResult;

	private final ControlType<?, ?>[][] converters;

	private final int mask;

	private final Constructor<?>[] methods;

	/**
	 * Fixed arity reported by all three execArguments methods; arguments beyond it are dropped.
	 */
	private final int params;

	/**
	 * Each converter row is sized by that constructor's own parameter count, but execChoose reads
	 * indexes below params, so each row needs at least params entries.
	 */
	CAChooseX(final Constructor<?>[] methods, final ControlType<?, ?> converterResult, final int params) {

		this.params = params;
		this.mask = methods.length - 1;
		this.methods = methods;
		this.converters = new ControlType<?, ?>[methods.length][];
		this.converterResult = (ControlType<Object, ?>) converterResult;
		for (int i = this.mask; i >= 0; --i) {
			final Class<?>[] clss = methods[i].getParameterTypes();
			this.converters[i] = new ControlType<?, ?>[clss.length];
			for (int j = clss.length - 1; j >= 0; --j) {
				Class<?> cls = clss[j];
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
				}
				this.converters[i][j] = Reflect.getConverter(cls);
			}
		}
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
	public BaseObject callNEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {

		final Object[] callParams = new Object[this.params];
		final int size = arguments.length;
		// Missing arguments become UNDEFINED and extra ones are ignored; with params 2 and
		// arguments [a], callParams is [a, UNDEFINED].
		for (int i = this.params - 1; i >= 0; --i) {
			callParams[i] = i >= size
					? BaseObject.UNDEFINED
					: arguments[i];
		}
		try {
			// On success execChoose has already replaced callParams with Java values, so the same
			// array serves as the varargs of newInstance.
			final int choosen = this.execChoose(callParams);
			if (choosen != -1) {
				return this.converterResult.convertJavaToAnyNative(this.methods[choosen].newInstance(callParams));
			}
			//fall through
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
		// callParams still holds script values here, because execChoose converts only after a
		// constructor is chosen.
		throw new IllegalArgumentException("Error searching method: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
	}

	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {

		final Object[] callParams = new Object[this.params];
		final int size = arguments.length();
		for (int i = this.params - 1; i >= 0; --i) {
			callParams[i] = i >= size
					? BaseObject.UNDEFINED
					: arguments.baseGet(i, BaseObject.UNDEFINED);
		}
		try {
			final int choosen = this.execChoose(callParams);
			if (choosen != -1) {
				return this.converterResult.convertJavaToAnyNative(this.methods[choosen].newInstance(callParams));
			}
			//fall through
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
		throw new IllegalArgumentException("Error searching method: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
	}

	@Override
	public boolean equals(final Object object) {

		if (object == this) {
			return true;
		}
		final Object o = object;
		if (!(o instanceof CAChooseX)) {
			return false;
		}
		final CAChooseX x = (CAChooseX) o;
		// Equality compares arity and the constructor list in order, not converters or
		// converterResult.
		if (this.params != x.params || this.mask != x.mask || this.methods.length != x.methods.length) {
			return false;
		}
		for (int i = this.methods.length - 1; i >= 0; --i) {
			if (!this.methods[i].equals(x.methods[i])) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final int execArgumentsAcceptable() {

		return this.params;
	}

	@Override
	public final int execArgumentsDeclared() {

		return this.params;
	}

	@Override
	public final int execArgumentsMinimal() {

		return this.params;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instanceBase, final ResultHandler store, final boolean inline, final BaseArray arguments) {
		final Object[] callParams = new Object[this.params];
		final int size = arguments.length();
		for (int i = this.params - 1; i >= 0; --i) {
			callParams[i] = i >= size
					? BaseObject.UNDEFINED
					: arguments.baseGet(i, BaseObject.UNDEFINED);
		}
		try {
			final int choosen = this.execChoose(callParams);
			if (choosen != -1) {
				return this.converterResult.convertJavaToCtxResult(ctx, this.methods[choosen].newInstance(callParams), store);
			}
			//fall through
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise("Incorrect parameter list: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
		return ctx.vmRaise("Error searching method: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
	}

	/**
	 * Scans from the last constructor down. A constructor is ready when every parameter converts
	 * perfectly or possibly. A fully perfect one ends the search at once. Among ready ones that
	 * need conversion, choosen keeps being overwritten, so the lowest index wins. Example with
	 * three constructors: index 2 needs conversion and index 1 is all perfect, so 1 is chosen. If
	 * index 1 failed instead, index 0 (also needing conversion) replaces 2. Returns -1 when none
	 * fit.
	 */
	private final int execChoose(final Object[] callParams) {
		// Select which method we call
		int choosen = -1; // Found method
		lookForMethod: for (int i = this.mask; i >= 0; --i) {
			boolean ready = true;
			boolean convert = false;
			for (int j = this.params - 1; j >= 0; --j) {
				// The cast is valid because callParams holds only BaseObject values until the
				// winner's conversion below.
				final BaseObject param = (BaseObject) callParams[j];
				if (this.converters[i][j].isAnyNativeToJavaPerfect(param)) {
					continue;
				}
				if (this.converters[i][j].isAnyNativeToJavaPossible(param)) {
					convert = true;
					continue;
				}
				ready = false;
				break;
			}
			if (ready) {
				choosen = i;
				if (!convert) {
					break lookForMethod;
				}
			}
		}
		if (choosen != -1) {
			// Only the winning constructor's converters run, overwriting callParams in place.
			for (int j = this.params - 1; j >= 0; --j) {
				callParams[j] = this.converters[choosen][j].convertAnyNativeToJava((BaseObject) callParams[j]);
			}
			return choosen;
		}
		return choosen;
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
		// needed.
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
