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

/** Native function for java reflection: a static java method that takes the
 * instance as its only argument
 * 
 * @see #callNJ0(BaseObject) */
final class FMTVoid extends MethodReflectedMethod implements ExecCallableJava.NativeJ0, ExecCallable.ForStore.UseStore0 {
	
	/** @param method
	 * @param retType
	 *            what type of class should this converter return */
	FMTVoid(final Method method, final ControlType<?, ?> retType) {
		
		super(method, retType);
	}
	
	@Override
	public final BaseObject callNJ0(final BaseObject instance) {
		
		try {
			return ((ControlType<Object, ?>) this.converterResult).convertJavaToAnyNative(this.method.invoke(null, instance));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instanceBase, final ResultHandler store, final boolean returnValue) {
		
		try {
			return ((ControlType<Object, ?>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(null, instanceBase), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise(Format.Throwable.toText("incorrect parameter list: fn=" + this, e));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
	
	@Override
	public ExecStateCode reflectGetCtxResult(final ExecProcess ctx, final BaseObject object, final ResultHandler store) {
		
		try {
			return ((ControlType<Object, ?>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(null, object), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise(Format.Throwable.toText("incorrect parameter list: fn=" + this, e));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
	
	/** returns value for property:
	 * 
	 * evaluate static method with given object as argument
	 * 
	 * normalize result from java value to ae value
	 * 
	 * @param ctx
	 * @param object
	 *            the object passed as the method argument
	 * @return jsValue */
	@Override
	public BaseObject reflectGetNative(final ExecProcess ctx, final BaseObject object) {
		
		try {
			return ((ControlType<Object, ?>) this.converterResult).convertJavaToAnyNative(this.method.invoke(null, object));
		} catch (final IllegalAccessException e) {
			throw new RuntimeException("Error invoking: " + this, e);
		} catch (final InvocationTargetException e) {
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
