/*
 * Adapts a static Java method whose first two parameters are the process and the script-side
 * instance; its remaining parameters are filled from script arguments, one converter per
 * parameter. Both entry points build a full Java argument array, converting each script argument
 * and substituting undefined where one is missing. They then put the process and instance in the
 * first two slots and invoke with a null receiver. The declared, minimal and acceptable argument
 * counts all equal the number of converted parameters.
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

/** Static method receiving the process and the instance, followed by any number of converted
 * arguments. */
final class FFTAnyX extends MethodReflectedMethod implements ExecCallableJava.NativeEA, ExecCallable.ForStore.UseStoreX {
	private final ControlType<?, ?>[] converters;
	
	private final int params;
	
	@SuppressWarnings("unchecked")
	FFTAnyX(final Method method, final Class<?>[] arguments, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
		// the first two java parameters are the process and the instance
		this.params = arguments.length - 2;
		this.converters = new ControlType[this.params];
		for (int i = this.params - 1; i >= 0; --i) {
			this.converters[i] = Reflect.getConverter(arguments[i + 2]);
		}
	}
	
	@Override
	public BaseObject callNEA(final ExecProcess ctx, final BaseObject that, final BaseObject... arguments) {
		final Object[] params = new Object[this.params + 2];
		final int size = arguments.length;
		// Script arguments beyond params are ignored. With params 2 and one argument, index 1
		// converts undefined and index 0 converts arguments[0].
		for (int i = this.params - 1; i >= 0; --i) {
			params[i + 2] = this.converters[i].convertAnyNativeToJava(i >= size
				? BaseObject.UNDEFINED
				: arguments[i]);
		}
		params[0] = ctx;
		params[1] = that;
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToAnyNative(this.method.invoke(null, params));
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
	
	@SuppressWarnings("unchecked")
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject that, final ResultHandler store, final boolean reusable, final BaseArray arguments) {
		final Object[] params = new Object[this.params + 2];
		for (int i = this.params - 1; i >= 0; --i) {
			params[i + 2] = this.converters[i].convertAnyNativeToJava(arguments.baseGet(i, BaseObject.UNDEFINED));
		}
		params[0] = ctx;
		params[1] = that;
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(null, params), store);
		} catch (final IllegalArgumentException e) {
			// The passed list is built from the unconverted script argument array, not from the
			// Java values handed to invoke.
			return ctx.vmRaise(new StringBuilder().append("incorrect parameter list: static").append(", method=").append(this).append(", parameter=").append(ReflectFunction.classArrayParameters(this.method)).append(", passed=").append(ReflectFunction.objectClassArray(arguments)).toString());
		} catch (final Throwable e) {
			return ctx.vmRaise(e);
		}
	}
}
