/*
 * Lets script code call a static Java method taking the script instance and two script objects,
 * all passed unchanged. Only the return value is converted, through `converterResult`. `callNJ2`
 * turns failures into exceptions, while `execCallPrepare` reports them through `ctx.vmRaise`.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class FMTBase2 extends MethodReflectedMethod implements ExecCallableJava.NativeJ2, ExecCallable.ForStore.UseStore2 {
	
	FMTBase2(final Method method, final ControlType<?, ?> converterResult) {
		
		super(method, converterResult);
	}
	
	@Override
	public final BaseObject callNJ2(final BaseObject instanceBase, final BaseObject argument1, final BaseObject argument2) {
		
		try {
			// An explicit array is built, so the three values reach the method as three separate
			// parameters.
			return this.converterResult
					.convertJavaToAnyNative(this.method.invoke(null, new Object[] {
							instanceBase,
							argument1,
							argument2
					}));
		} catch (final Throwable t) {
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
		
		try {
			// The result goes into `store` through `convertJavaToCtxResult` rather than being
			// returned as a `BaseObject`.
			return this.converterResult
					.convertJavaToCtxResult(ctx, this.method.invoke(null, new Object[] {
							instance,
							argument1,
							argument2
					}), store);
		} catch (final IllegalArgumentException e) {
			// The message names the runtime classes of both raw arguments after the declared
			// parameter list.
			return ctx.vmRaise("incorrect parameter list: static, method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method)
					+ ", passed=" + argument1.getClass().getName() + ", " + argument2.getClass().getName());
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
	
}
