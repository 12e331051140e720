/*
 * Wraps a reflected Java method with any fixed number of converted parameters after the process
 * context. The constructor builds one converter per non-context parameter; each call then fills an
 * array with the context at slot 0 and the converted script arguments after it. It invokes the
 * method with that array and converts the result back directly or delivers it to a ResultHandler.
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

final class FFIAnyX extends MethodReflectedFunction
		implements
			ExecCallableJava.NativeEA,
			ExecCallable.ForStore.UseStoreX {

	/**
	 * converters[i] converts script argument i into Java slot i + 1.
	 */
	private final ControlType<?, ?>[] converters;

	private final int params;

	/** @param params
	 *            - parameter types, the first one being the process context */
	FFIAnyX(final Method method, final Class<?>[] params, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
		{
			// The context parameter is skipped: for (ExecProcess, String, int) params has length
			// 3, so this.params is 2, converters[0] comes from String and converters[1] from int.
			final int length = params.length - 1;
			this.params = length;
			this.converters = new ControlType[length];
			for (int i = length - 1; i >= 0; --i) {
				this.converters[i] = Reflect.getConverter(params[i + 1]);
			}
		}
	}

	@Override
	public BaseObject callNEA(final ExecProcess context, final BaseObject instance, final BaseObject... arguments) {
		final Object[] fnArguments = new Object[this.params + 1];
		final int length = arguments.length;
		// Only this.params positions are read, so surplus script arguments are dropped and missing
		// ones become UNDEFINED.
		for (int i = this.params - 1; i >= 0; --i) {
			fnArguments[i + 1] = this.converters[i].convertAnyNativeToJava(i >= length
					? BaseObject.UNDEFINED
					: arguments[i]);
		}
		fnArguments[0] = context;
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(instance, this.method);
		try {
			return ((ControlType) this.converterResult).convertJavaToAnyNative(this.method.invoke(javaInstance, fnArguments));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public final int execArgumentsAcceptable() {
		// The fixed parameter count, context excluded, is reported as the acceptable, declared and
		// minimal count alike.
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
	public ExecStateCode execCallPrepare(final ExecProcess context,
			final BaseObject instance,
			final ResultHandler store,
			final boolean tail,
			final BaseArray arguments) {
		final Object[] fnArguments = new Object[this.params + 1];
		for (int i = this.params - 1; i >= 0; --i) {
			fnArguments[i + 1] = this.converters[i].convertAnyNativeToJava(arguments.baseGet(i, BaseObject.UNDEFINED));
		}
		fnArguments[0] = context;
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(instance, this.method);
		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult(context,
					this.method.invoke(javaInstance, fnArguments),
					store);
		} catch (final IllegalArgumentException e) {
			// On a type mismatch the message lists the classes of the whole prepared array,
			// context included.
			return context.vmRaise("Incorrect parameter list: fn="
					+ this
					+ ", paramTypes="
					+ ReflectFunction.objectClassArray(fnArguments));
		} catch (final Throwable t) {
			return context.vmRaise(t);
		}
	}
}
