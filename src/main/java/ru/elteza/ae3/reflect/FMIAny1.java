/*
 * Adapts a Java instance method that takes one parameter, so it can be called from scripts with
 * one argument or used to assign a property value. Each entry point first resolves the Java
 * receiver from the script-side instance through ReflectReference.getInstanceForNative. It then
 * converts the single argument and invokes the method reflectively. Call results go through the
 * result converter, while reflectSetNative discards the result and returns true. Failures are
 * rethrown through ReflectFunction.rethrowSafeException, raised in the process, or, when setting,
 * thrown to the caller.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Instance method with one converted argument, also usable as a property setter. */
final class FMIAny1 extends MethodReflectedMethod implements ExecCallableJava.NativeJ1, ExecCallable.ForStore.UseStore1 {
	private final ControlType<?, ?> converter;
	
	@SuppressWarnings("unchecked")
	FMIAny1(final Method method, final ControlType<?, ?> converter, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
		this.converter = converter;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final BaseObject callNJ1(final BaseObject that, final BaseObject argument) {
		final Object i = ReflectReference.getInstanceForNative(that, this.method);
		// A null receiver passes only if ReflectFunction.assertInstanceRequired returns true for
		// it. Like any assert, this check runs only when assertions are enabled.
		assert i != null || ReflectFunction.assertInstanceRequired(that, this.method);
		final Object value = this.converter.convertAnyNativeToJava(argument);
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToAnyNative(this.method.invoke(i, value));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject that, final ResultHandler store, final boolean reusable, final BaseArray arguments) {
		final Object i = ReflectReference.getInstanceForNative(that, this.method);
		assert i != null || ReflectFunction.assertInstanceRequired(that, this.method);
		// The array form uses the first script argument, or undefined when the array is empty. Any
		// further arguments are ignored.
		final Object value = this.converter.convertAnyNativeToJava(arguments.baseGetFirst(BaseObject.UNDEFINED));
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(i, value), store);
		} catch (final IllegalArgumentException e) {
			// The message names the receiver's Java class, or says static when no receiver was
			// resolved, and lists the class of the converted argument.
			return ctx.vmRaise(new StringBuilder().append("incorrect parameter list: ").append(i == null
				? "static"
				: new StringBuilder().append("instance=").append(i.getClass().getName()).toString()).append(", method=").append(this).append(", parameter=").append(ReflectFunction.classArrayParameters(this.method)).append(", passed=").append(ReflectFunction.objectClassArray(new Object[]{ value })).toString());
		} catch (final Throwable e) {
			return ctx.vmRaise(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject that, final ResultHandler store, final boolean reusable, final BaseObject argument) {
		final Object i = ReflectReference.getInstanceForNative(that, this.method);
		assert i != null || ReflectFunction.assertInstanceRequired(that, this.method);
		final Object value = this.converter.convertAnyNativeToJava(argument);
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(i, value), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise(new StringBuilder().append("incorrect parameter list: ").append(i == null
				? "static"
				: new StringBuilder().append("instance=").append(i.getClass().getName()).toString()).append(", method=").append(this).append(", parameter=").append(ReflectFunction.classArrayParameters(this.method)).append(", passed=").append(ReflectFunction.objectClassArray(new Object[]{ value })).toString());
		} catch (final Throwable e) {
			return ctx.vmRaise(e);
		}
	}
	
	@Override
	public boolean reflectSetNative(final ExecProcess ctx, final BaseObject that, final BaseObject value)
			throws InvocationTargetException, IllegalAccessException {
		
		final Object instance = ReflectReference.getInstanceForNative(that, this.method);
		assert instance != null || ReflectFunction.assertInstanceRequired(that, this.method);
		assert value != null : "NULL java object";
		final Object rv = this.converter.convertAnyNativeToJava(value);
		try {
			// The method's return value is dropped. InvocationTargetException and
			// IllegalAccessException are not caught here and reach the caller through the throws
			// clause.
			this.method.invoke(instance, rv);
			return true;
		} catch (final IllegalArgumentException e) {
			// A null instance prints as null through string concatenation. The listed type is that
			// of the unconverted script value, not the converted one.
			throw new RuntimeException("Incorrect parameter list: " + (instance == null
				? null
				: instance.getClass().getName()) + ", fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(new Object[] {
					value
			}), e);
		}
	}
}
