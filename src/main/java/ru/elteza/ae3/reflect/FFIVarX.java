/*
 * Wraps a reflected Java varargs method whose first parameter is the process context. Fixed
 * parameters each get a converter, and the final array parameter gets one built from its component
 * type. A call converts the fixed script arguments into slots after the context and leaves the
 * rest to MethodReflectedMethod.prepareCallVarargs, which receives the varargs slot and the
 * element converter. It then invokes and converts the result back directly or through a
 * ResultHandler.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class FFIVarX extends MethodReflectedFunction
		implements
			ExecCallableJava.NativeEA,
			ExecCallable.ForStore.UseStoreX,
			MethodReflectedVarargs {

	private final ControlType<?, ?>[] converters;

	/**
	 * Count of parameters after the context, the varargs array included.
	 */
	private final int params;

	FFIVarX(final Method method, final Class<?>[] params, final ControlType<?, ?> converterResult) {

		super(method, converterResult);
		{
			final int actualLength = params.length - 1;
			this.params = actualLength;
			this.converters = new ControlType[actualLength];
			// For (ExecProcess, String, Object[]) params has length 3, so this.params is 2,
			// converters[0] comes from String and converters[1] from the Object component type.
			for (int i = actualLength - 2; i >= 0; --i) {
				this.converters[i] = Reflect.getConverter(params[i + 1]);
			}
			// the last parameter is the varargs array, convert by its component type
			this.converters[actualLength - 1] = Reflect.getConverter(params[actualLength].componentType());
		}

	}

	@Override
	public BaseObject callNEA(final ExecProcess context, final BaseObject instance, final BaseObject... arguments) {
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(instance, this.method);
		final Object[] fnArguments = new Object[this.params + 1];
		final int length = arguments.length;
		// index is the position of the varargs parameter among the script arguments; its Java slot
		// is index + 1 because slot 0 holds the context.
		final int index = this.params - 1;
		for (int i = index - 1; i >= 0; --i) {
			fnArguments[i + 1] = this.converters[i].convertAnyNativeToJava(i >= length
					? BaseObject.UNDEFINED
					: arguments[i]);
		}
		fnArguments[0] = context;
		MethodReflectedMethod.prepareCallVarargs(arguments, index, fnArguments, index + 1, this.converters[index]);
		try {
			return ((ControlType) this.converterResult).convertJavaToAnyNative(this.method.invoke(javaInstance, fnArguments));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public final int execArgumentsAcceptable() {
		// Any number of trailing arguments is accepted; the minimum below leaves out the varargs
		// parameter, so it may receive none.
		return Integer.MAX_VALUE;
	}

	@Override
	public final int execArgumentsDeclared() {
		return this.params;
	}

	@Override
	public final int execArgumentsMinimal() {
		return this.params - 1;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess context,
			final BaseObject instance,
			final ResultHandler store,
			final boolean tail,
			final BaseArray arguments) {
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(instance, this.method);
		final Object[] fnArguments = new Object[this.params + 1];
		final int index = this.params - 1;
		// Missing fixed arguments become UNDEFINED through baseGet's default, the same as on the
		// varargs path.
		for (int i = index - 1; i >= 0; --i) {
			fnArguments[i + 1] = this.converters[i].convertAnyNativeToJava(arguments.baseGet(i, BaseObject.UNDEFINED));
		}
		fnArguments[0] = context;
		MethodReflectedMethod.prepareCallVarargs(arguments, index, fnArguments, index + 1, this.converters[index]);
		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult(context,
					this.method.invoke(javaInstance, fnArguments),
					store);
		} catch (final IllegalArgumentException e) {
			return context.vmRaise("Incorrect parameter list: fn="
					+ this
					+ ", paramTypes="
					+ ReflectFunction.objectClassArray(fnArguments));
		} catch (final Throwable t) {
			return context.vmRaise(t);
		}
	}
}
