/*
 * Adapts a static Java method whose parameters are the process, the script-side instance and two
 * more values. The two script arguments are converted, each with its own converter, before the
 * reflective call. The direct entry point turns the result into a native value and rethrows
 * failures through ReflectFunction.rethrowSafeException. The prepare entry point writes the result
 * into the given handler and raises failures in the process.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Static method receiving the process and the instance, followed by two converted arguments. */
final class FFTAny2 extends MethodReflectedFunction implements ExecCallableJava.NativeE2, ExecCallable.ForStore.UseStore2 {
	private final ControlType<?, ?> converter1;
	
	private final ControlType<?, ?> converter2;
	
	@SuppressWarnings("unchecked")
	FFTAny2(final Method method, final ControlType<?, ?> converter1, final ControlType<?, ?> converter2, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
		this.converter1 = converter1;
		this.converter2 = converter2;
	}
	
	@Override
	public final BaseObject callNE2(final ExecProcess ctx, final BaseObject that, final BaseObject argument1, final BaseObject argument2) {
		// Both arguments are converted before the try block, so a conversion that throws
		// propagates out of either entry point instead of being caught below.
		final Object p1 = this.converter1.convertAnyNativeToJava(argument1);
		final Object p2 = this.converter2.convertAnyNativeToJava(argument2);
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToAnyNative(this.method.invoke(null, ctx, that, p1, p2));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject that, final ResultHandler store, final boolean reusable, final BaseObject argument1, final BaseObject argument2) {
		final Object p1 = this.converter1.convertAnyNativeToJava(argument1);
		final Object p2 = this.converter2.convertAnyNativeToJava(argument2);
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(null, ctx, that, p1, p2), store);
		} catch (final IllegalArgumentException e) {
			// The passed list shows the classes of the process and the two converted arguments.
			// The instance is left out, so the list has one entry fewer than the method's four
			// parameters.
			return ctx.vmRaise(new StringBuilder().append("incorrect parameter list: static").append(", method=").append(this).append(", parameter=").append(ReflectFunction.classArrayParameters(this.method)).append(", passed=").append(ReflectFunction.objectClassArray(new Object[] {
					ctx,
					p1,
					p2
			})).toString());
		} catch (final Throwable e) {
			return ctx.vmRaise(e);
		}
	}
}
