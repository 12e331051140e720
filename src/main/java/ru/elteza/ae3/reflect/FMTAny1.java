/*
 * Lets script code call a static Java method whose first parameter receives the script instance
 * and whose second receives one script argument. Before the call, `converter` turns that argument
 * into a Java value, and the inherited `converterResult` turns the returned value back. `callNJ1`
 * returns the result directly and turns failures into exceptions. The two `execCallPrepare`
 * overloads pass the result to a `ResultHandler` and report failures through `ctx.vmRaise`.
 * `reflectSetNative` uses the same call as a property setter and discards the return value.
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

final class FMTAny1 extends MethodReflectedMethod implements ExecCallableJava.NativeJ1, ExecCallable.ForStore.UseStore1 {
	
	/**
	 * Converts the single script argument to the Java type of the method's second parameter;
	 * return values use the inherited `converterResult` instead.
	 */
	private final ControlType<?, ?> converter;
	
	FMTAny1(final Method method, final ControlType<?, ?> converter, final ControlType<?, ?> converterResult) {
		
		super(method, converterResult);
		this.converter = converter;
	}
	
	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject argument) {
		
		// The conversion runs outside the try block, so a failing conversion propagates as is and
		// is not passed through `rethrowSafeException`.
		final Object obj = this.converter.convertAnyNativeToJava(argument);
		try {
			// The target is null, so the method must be static; the script instance is passed as
			// the first Java argument.
			return this.converterResult.convertJavaToAnyNative(this.method.invoke(null, instance, obj));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess ctx,
											   final BaseObject instanceBase,
											   final ResultHandler store,
											   final boolean inline,
											   final BaseArray arguments) {
		
		// When the array is empty, `baseGetFirst` yields `UNDEFINED`, which is then converted.
		// Arguments after the first are ignored.
		final Object obj = this.converter.convertAnyNativeToJava(arguments.baseGetFirst(BaseObject.UNDEFINED));
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(null, instanceBase, obj), store);
		} catch (final IllegalArgumentException e) {
			// `invoke` throws `IllegalArgumentException` when the converted value does not fit the
			// declared parameter types. The message lists the declared parameter classes and only
			// the converted argument, not the instance.
			return ctx.vmRaise("incorrect parameter list: static, method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method)
					+ ", passed=" + ReflectFunction.objectClassArray(new Object[]{ obj }));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
	
	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess ctx,
											   final BaseObject instanceBase,
											   final ResultHandler store,
											   final boolean inline,
											   final BaseObject argument) {
		
		final Object obj = this.converter.convertAnyNativeToJava(argument);
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(null, instanceBase, obj), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise("incorrect parameter list: static, method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method)
					+ ", passed=" + ReflectFunction.objectClassArray(new Object[]{ obj }));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
	
	@Override
	public boolean reflectSetNative(final ExecProcess ctx, final BaseObject object, final BaseObject argument)
			throws InvocationTargetException,
			IllegalAccessException {
		
		// This check runs only when assertions are enabled; otherwise a null argument reaches the
		// converter.
		assert argument != null : "NULL java object";
		
		final Object obj = this.converter.convertAnyNativeToJava(argument);
		try {
			// The method's return value is dropped; a setter reports success simply by returning
			// true.
			this.method.invoke(null, object, obj);
			return true;
		} catch (final IllegalArgumentException e) {
			// The message lists the class of the original script argument, not of the converted
			// value.
			throw new RuntimeException("Incorrect parameter list: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(new Object[] {
					argument
			}), e);
		}
	}
}
