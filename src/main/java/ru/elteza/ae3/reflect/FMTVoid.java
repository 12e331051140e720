/*
 * Lets script code call a static Java method whose only parameter is the script instance. It acts
 * as a plain zero-argument call and also as a property getter. Every path invokes `method(null,
 * instance)` and converts the result with `converterResult`. The paths differ only in how they
 * report failures.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecNonMaskedException;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.help.Format;

final class FMTVoid extends MethodReflectedMethod implements ExecCallableJava.NativeJ0, ExecCallable.ForStore.UseStore0 {
	
	FMTVoid(final Method method, final ControlType<?, ?> converterResult) {
		
		super(method, converterResult);
	}
	
	@Override
	public final BaseObject callNJ0(final BaseObject instance) {
		
		try {
			// The single instance becomes the method's one parameter.
			return this.converterResult.convertJavaToAnyNative(this.method.invoke(null, instance));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess ctx,
											   final BaseObject instanceBase,
											   final ResultHandler store,
											   final boolean inline) {
		
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(null, instanceBase), store);
		} catch (final IllegalArgumentException e) {
			// The message text includes the formatted `IllegalArgumentException`, so the mismatch
			// detail is kept.
			return ctx.vmRaise(Format.Throwable.toText("incorrect parameter list: fn=" + this, e));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
	
	/**
	 * This is the getter path for a result handler; the property's value is the method's return
	 * value for `object`.
	 */
	@Override
	public ExecStateCode reflectGetCtxResult(final ExecProcess ctx, final BaseObject object, final ResultHandler store) {
		
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(null, object), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise(Format.Throwable.toText("incorrect parameter list: fn=" + this, e));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
	
	@Override
	public BaseObject reflectGetNative(final ExecProcess ctx, final BaseObject object) {
		
		// Unlike `callNJ0`, this method unwraps `InvocationTargetException` itself.
		try {
			return this.converterResult.convertJavaToAnyNative(this.method.invoke(null, object));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException("Error invoking: " + this, e);
		} catch (final InvocationTargetException e) {
			final Throwable t = e.getTargetException();
			// An `ExecNonMaskedException` or an `Error` raised inside the method is rethrown
			// unchanged; any other cause is wrapped in a `RuntimeException`.
			if (t instanceof ExecNonMaskedException) {
				throw (ExecNonMaskedException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException("Error while performing a call: " + this, t);
		} catch (final IllegalArgumentException e) {
			// The message carries no cause, so the original exception detail is lost on this path.
			throw new RuntimeException("incorrect parameter list: " + this);
		}
	}
}
