/*
 * Adapts a static Java method that takes only the execution process and the script-side instance
 * into a callable with no script arguments. Each entry point calls the method reflectively with a
 * null receiver. It then passes the result through the result converter, either into a native
 * value or into the given result handler. The entry points differ mainly in how they handle
 * errors: callNE0 rethrows through ReflectFunction.rethrowSafeException, the prepare-style methods
 * raise failures in the process through vmRaise, and reflectGetNative throws.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecNonMaskedException;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.help.Format;

/** Static method receiving only the process and the instance. */
final class FFTVoid extends MethodReflectedMethod implements ExecCallableJava.NativeE0, ExecCallable.ForStore.UseStore0 {
	@SuppressWarnings("unchecked")
	FFTVoid(final Method method, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final BaseObject callNE0(final ExecProcess ctx, final BaseObject that) {
		try {
			// The converter is held with wildcard types, so it is cast to accept the raw Object
			// that Method.invoke returns. The null receiver works because the target method is
			// static.
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToAnyNative(this.method.invoke(null, ctx, that));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject that, final ResultHandler store, final boolean reusable) {
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(null, ctx, that), store);
		} catch (final IllegalArgumentException e) {
			// Method.invoke throws IllegalArgumentException when the values do not fit the
			// parameter types. The error is raised in the process with this function's description
			// instead of being thrown to the caller.
			return ctx.vmRaise(Format.Throwable.toText(new StringBuilder().append("incorrect parameter list: fn=").append(this).toString(), e));
		} catch (final Throwable e) {
			return ctx.vmRaise(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public ExecStateCode reflectGetCtxResult(final ExecProcess ctx, final BaseObject that, final ResultHandler store) {
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(null, ctx, that), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise(Format.Throwable.toText(new StringBuilder().append("incorrect parameter list: fn=").append(this).toString(), e));
		} catch (final Throwable e) {
			return ctx.vmRaise(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public BaseObject reflectGetNative(final ExecProcess ctx, final BaseObject that) {
		try {
			// A null process is replaced by the current one from Exec, so callers of this getter
			// may pass null.
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToAnyNative(this.method.invoke(null, ctx == null
				? Exec.currentProcess()
				: ctx, that));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException("Error invoking: " + this, e);
		} catch (final InvocationTargetException e) {
			// This is the exception thrown by the Java method itself. Non-masked execution
			// exceptions and Errors pass through unchanged; any other exception is wrapped with
			// this function's description.
			final Throwable t = e.getTargetException();
			if (t instanceof ExecNonMaskedException) {
				throw (ExecNonMaskedException) t;
			}
			if (t instanceof Error) {
				throw (Error) t;
			}
			throw new RuntimeException("Error while performing a call: " + this, t);
		} catch (final IllegalArgumentException e) {
			throw new RuntimeException("incorrect parameter list: " + this);
		}
	}
}
