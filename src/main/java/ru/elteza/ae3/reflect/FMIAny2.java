/*
 * Adapts a Java instance method with two parameters. Both script arguments are converted, the Java
 * receiver is resolved from the script-side instance, and the method is invoked reflectively.
 * callNJ2 returns a converted native value and rethrows failures through
 * ReflectFunction.rethrowSafeException. execCallPrepare stores the converted result in the given
 * handler and raises failures in the process.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Instance method with two converted arguments. */
final class FMIAny2 extends MethodReflectedMethod implements ExecCallableJava.NativeJ2, ExecCallable.ForStore.UseStore2 {
	private final ControlType<?, ?> converter1;

	private final ControlType<?, ?> converter2;

	@SuppressWarnings("unchecked")
	FMIAny2(final Method method, final ControlType<?, ?> converter1, final ControlType<?, ?> converter2, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
		this.converter1 = converter1;
		this.converter2 = converter2;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final BaseObject callNJ2(final BaseObject that, final BaseObject p1, final BaseObject p2) {
		final Object value1 = this.converter1.convertAnyNativeToJava(p1);
		final Object value2 = this.converter2.convertAnyNativeToJava(p2);

		// Conversion runs first, so a converter that throws stops the call before the receiver is
		// looked up.
		final Object i = ReflectReference.getInstanceForNative(that, this.method);
		// With assertions enabled, a null receiver must be accepted by
		// ReflectFunction.assertInstanceRequired.
		assert i != null || ReflectFunction.assertInstanceRequired(that, this.method);

		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToAnyNative(this.method.invoke(i, value1, value2));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject that, final ResultHandler store, final boolean reusable, final BaseObject argument1, final BaseObject argument2) {
		// As in callNJ2, each argument keeps its own converter, so the first and second script
		// values may map to different Java types.
		final Object p1 = this.converter1.convertAnyNativeToJava(argument1);
		final Object p2 = this.converter2.convertAnyNativeToJava(argument2);

		// Unlike callNJ2, this method does not assert on the resolved receiver.
		final Object i = ReflectReference.getInstanceForNative(that, this.method);

		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(i, p1, p2), store);
		} catch (final IllegalArgumentException e) {
			// This message tests and names the class of the script-side object that, not the class
			// of the resolved Java receiver i.
			return ctx.vmRaise(new StringBuilder().append("incorrect parameter list: ").append(that == null
				? "static"
				: new StringBuilder().append("instance=").append(that.getClass().getName()).toString()).append(", method=").append(this).append(", parameter=").append(ReflectFunction.classArrayParameters(this.method)).append(", passed=").append(ReflectFunction.objectClassArray(new Object[]{ p1, p2 })).toString());
		} catch (final Throwable e1) {
			return ctx.vmRaise(e1);
		}
	}
}
