/*
 * Chooses among overloaded constructors that take the execution context plus a fixed number of
 * script arguments. For each overload it precomputes a row of converters from the boxed parameter
 * types. Each call fills a parameter array with the context in slot 0 and the raw BaseObject
 * arguments after it, padding missing ones with UNDEFINED. execChoose then picks an overload and
 * converts the array in place, and the chosen constructor is invoked with that same array. A
 * failed choice throws in the direct calls and raises an error in execCallPrepare.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CFIChooseX extends BaseAbstract implements ReflectFunction, ExecCallableBoth.NativeEA {

	/**
	 * Script argument count supplied by the creator; execChoose reads this many entries from every
	 * converter row.
	 */
	private final int params;

	private final int mask;

	private final Constructor<?>[] methods;

	private final ControlType<Object, ?> converterResult;

	/**
	 * converters[i][j] converts argument j for overload i. Each row's length is that overload's
	 * parameter count minus one for the context.
	 */
	private final ControlType<?, ?>[][] converters;

	CFIChooseX(final Constructor<?>[] methods, final ControlType<?, ?> result, final int converters) {
		this.params = converters;
		this.mask = methods.length - 1;
		this.methods = methods;
		this.converters = new ControlType[methods.length][];
		this.converterResult = (ControlType<Object, ?>) result;
		for (int i = this.mask; i >= 0; --i) {
			final Class[] clss = methods[i].getParameterTypes();
			final ControlType<?, ?>[] cnv = new ControlType[clss.length - 1];
			// j stops at 1 to skip the context parameter, storing the converter for parameter j at
			// cnv[j - 1].
			for (int j = clss.length - 1; j >= 1; --j) {
				Class<?> cls = clss[j];
				if (cls.isPrimitive()) {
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
				cnv[j - 1] = Reflect.getConverter(cls);
			}
			this.converters[i] = cnv;
		}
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
	public BaseObject callNEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {

		final Object[] callParams = new Object[this.params + 1];
		final int size = arguments.length;
		for (int i = this.params - 1; i >= 0; --i) {
			callParams[i + 1] = i >= size
					? BaseObject.UNDEFINED
					: arguments[i];
		}
		callParams[0] = ctx;
		try {
			// execChoose overwrites slots 1..params with converted values before newInstance, and
			// newInstance receives the same array.
			final int choosen = this.execChoose(callParams);
			if (choosen != -1) {
				return this.converterResult.convertJavaToAnyNative(this.methods[choosen].newInstance(callParams));
			}
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
		// Reached when no overload fits; callParams still holds the raw arguments here because
		// execChoose converts only after a successful choice.
		throw new IllegalArgumentException("Error searching method: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
	}

	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {

		final Object[] callParams = new Object[this.params + 1];
		final int size = arguments.length();
		for (int i = this.params - 1; i >= 0; --i) {
			callParams[i + 1] = i >= size
					? BaseObject.UNDEFINED
					: arguments.baseGet(i, BaseObject.UNDEFINED);
		}
		callParams[0] = ctx;
		try {
			final int choosen = this.execChoose(callParams);
			if (choosen != -1) {
				return this.converterResult.convertJavaToAnyNative(this.methods[choosen].newInstance(callParams));
			}
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
		throw new IllegalArgumentException("Error searching method: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
	}

	@Override
	public int hashCode() {

		// params is mixed into the hash because equals also compares it.
		return 31 * this.params + Arrays.hashCode(this.methods);
	}

	@Override
	public boolean equals(final Object object) {

		if (object == this) {
			return true;
		}
		if (!(object instanceof CFIChooseX)) {
			return false;
		}
		final CFIChooseX other = (CFIChooseX) object;
		if (this.params != other.params) {
			return false;
		}
		if (this.mask != other.mask) {
			return false;
		}
		if (this.methods.length != other.methods.length) {
			return false;
		}
		for (int i = this.methods.length - 1; i >= 0; --i) {
			if (!this.methods[i].equals(other.methods[i])) {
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

		final Object[] callParams = new Object[this.params + 1];
		final int size = arguments.length();
		for (int i = this.params - 1; i >= 0; --i) {
			callParams[i + 1] = i >= size
					? BaseObject.UNDEFINED
					: arguments.baseGet(i, BaseObject.UNDEFINED);
		}
		callParams[0] = ctx;
		try {
			final int choosen = this.execChoose(callParams);
			if (choosen != -1) {
				return this.converterResult.convertJavaToCtxResult(ctx, this.methods[choosen].newInstance(callParams), store);
			}
		} catch (final IllegalArgumentException e) {
			// The slots may already hold converted values here, since the exception comes from
			// newInstance after the choice.
			return ctx.vmRaise("Incorrect parameter list: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
		// No overload accepted the arguments, so the listed classes are those of the raw
		// BaseObjects.
		return ctx.vmRaise("Error searching method: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
	}

	/** Picks the constructor whose parameters accept the arguments, preferring one
	 * that needs no conversion, and converts the arguments in place. Returns -1 when
	 * none fits. */
	private final int execChoose(final Object[] callParams) {

		int choosen = -1;
		// A fully perfect overload stops the scan at once. An overload that needs conversion is
		// recorded, but scanning continues, so a later perfect overload replaces it; among
		// convertible-only overloads, the lowest index wins. For example, with overload 2
		// convertible, overload 1 perfect and overload 0 convertible, the result is 1.
		scanning : for (int i = this.mask; i >= 0; --i) {
			boolean ready = true;
			boolean convert = false;
			for (int j = this.params - 1; j >= 0; --j) {
				final BaseObject param = (BaseObject) callParams[j + 1];
				if (this.converters[i][j].isAnyNativeToJavaPerfect(param)) {
					continue;
				}
				if (this.converters[i][j].isAnyNativeToJavaPossible(param)) {
					convert = true;
					continue;
				}
				// An argument that the converter can take neither perfectly nor possibly rules
				// this overload out.
				ready = false;
				break;
			}
			if (ready) {
				choosen = i;
				if (!convert) {
					break scanning;
				}
			}
		}
		if (choosen != -1) {
			// Conversion happens only after selection, so a rejected overload never alters
			// callParams.
			for (int j = this.params - 1; j >= 0; --j) {
				callParams[j + 1] = this.converters[choosen][j].convertAnyNativeToJava((BaseObject) callParams[j + 1]);
			}
			return choosen;
		}
		// At this point choosen is -1, which signals that no overload fits.
		return choosen;
	}

	@Override
	public String getName() {

		return Reflected.KEY_CONSTRUCTOR_JAVA;
	}

	@Override
	public int getPreference() {

		// Preference is 15 when the result type is a BaseObject type, otherwise 10.
		return 10 + (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass())
				? 5
				: 0);
	}

	@Override
	public final String toString() {

		// Same format as the single-argument chooser: @try: entries in scan order, then @fail#.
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
