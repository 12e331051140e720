/*
 * Adapts a static Java method that takes the script instance plus two values, so it can be called
 * as a native two-argument function or through a process context. Both paths convert each argument
 * with its own converter, invoke the method with a null target, and convert the result with the
 * inherited converterResult. They differ only in how failures surface: callNJ2 throws them, while
 * execCallPrepare raises them in the process.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/**
 * Two-argument form of FMTAny1: a static method (instance, arg1, arg2) where each argument has its
 * own converter.
 */
final class FMTAny2 extends MethodReflectedMethod implements ExecCallableJava.NativeJ2, ExecCallable.ForStore.UseStore2 {
	
	/**
	 * converter1 feeds the method's second parameter and converter2 its third; the first parameter
	 * always receives the instance.
	 */
	private final ControlType<?, ?> converter1;
	private final ControlType<?, ?> converter2;
	
	FMTAny2(final Method method,
			final ControlType<?, ?> converter1,
			final ControlType<?, ?> converter2,
			final ControlType<?, ?> converterResult) {
		
		super(method, converterResult);
		this.converter1 = converter1;
		this.converter2 = converter2;
	}
	
	@Override
	public final BaseObject callNJ2(final BaseObject instanceBase, final BaseObject argument1, final BaseObject argument2) {
		
		final Object obj1 = this.converter1.convertAnyNativeToJava(argument1);
		final Object obj2 = this.converter2.convertAnyNativeToJava(argument2);
		try {
			return this.converterResult.convertJavaToAnyNative(this.method.invoke(null, instanceBase, obj1, obj2));
		} catch (final Throwable t) {
			// Any throwable from invoke or result conversion leaves through rethrowSafeException.
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx,
										 final BaseObject instance,
										 final ResultHandler store,
										 final boolean inline,
										 final BaseObject argument1,
										 final BaseObject argument2) {
		
		// Both arguments are converted before the try, so converter failures are not reported as a
		// bad parameter list.
		final Object obj1 = this.converter1.convertAnyNativeToJava(argument1);
		final Object obj2 = this.converter2.convertAnyNativeToJava(argument2);
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(null, instance, obj1, obj2), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise("incorrect parameter list: static, method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method)
					+ ", passed=" + ReflectFunction.objectClassArray(new Object[]{ obj1, obj2 }));
		} catch (final Throwable t) {
			// Any other throwable from invoke or result conversion is raised in the process
			// instead of thrown.
			return ctx.vmRaise(t);
		}
	}
}
