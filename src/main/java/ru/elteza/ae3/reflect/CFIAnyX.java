/*
 * Wraps a Java constructor whose first parameter is the execution context and whose remaining
 * parameters each have a fixed converter. The varargs, array and store-based entry points all
 * build the same parameter array: slot 0 holds the context and slots 1..params hold converted
 * arguments. The direct calls rethrow constructor failures, while execCallPrepare raises them in
 * the process and writes the result to the store.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CFIAnyX extends ConstructorReflected implements ExecCallableBoth.NativeEA {

	private final ControlType<?, ?>[] converters;

	/**
	 * Number of script arguments, one fewer than the constructor's parameter count.
	 */
	private final int params;

	/**
	 * The class array includes the context parameter at index 0, which is skipped; for example,
	 * length 4 gives params 3 and converters for classes 1, 2 and 3.
	 */
	CFIAnyX(final Constructor<?> method, final ControlType<?, ?> result, final Class<?>[] converters) {
		super(method, result);
		final int params = converters.length - 1;
		this.params = params;
		this.converters = new ControlType[params];
		for (int i = params - 1; i >= 0; --i) {
			this.converters[i] = Reflect.getConverter(converters[i + 1]);
		}
	}

	@Override
	public BaseObject callNEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... arguments) {

		final Object[] callParams = new Object[this.params + 1];
		final int size = arguments.length;
		// Arguments beyond params are ignored, and missing ones convert from UNDEFINED.
		for (int i = this.params - 1; i >= 0; --i) {
			callParams[i + 1] = this.converters[i].convertAnyNativeToJava(i >= size
					? BaseObject.UNDEFINED
					: arguments[i]);
		}
		// Slot 0 is written after the loop; the loop only fills slots 1..params.
		callParams[0] = ctx;
		try {
			return this.converterResult.convertJavaToAnyNative(this.method.newInstance(callParams));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {

		final Object[] callParams = new Object[this.params + 1];
		final int size = arguments.length();
		for (int i = this.params - 1; i >= 0; --i) {
			// In this path a missing argument reaches the converter as null, not as UNDEFINED.
			callParams[i + 1] = this.converters[i].convertAnyNativeToJava(i >= size
					? null
					: arguments.baseGet(i, BaseObject.UNDEFINED));
		}
		callParams[0] = ctx;
		try {
			return this.converterResult.convertJavaToAnyNative(this.method.newInstance(callParams));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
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
			callParams[i + 1] = this.converters[i].convertAnyNativeToJava(i >= size
					? null
					: arguments.baseGet(i, BaseObject.UNDEFINED));
		}
		callParams[0] = ctx;
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.newInstance(callParams), store);
		} catch (final IllegalArgumentException e) {
			// The listed classes come from the converted array, so the context class appears
			// first.
			return ctx.vmRaise("Incorrect parameter list: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(callParams));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}

	@Override
	public int getPreference() {

		// Preference is 15 when the result type is a BaseObject type, otherwise 10.
		return 10 + (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass())
				? 5
				: 0);
	}
}
