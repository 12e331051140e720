/*
 * Lets script code call a static Java method taking the script instance and one script object,
 * which is passed through without conversion. Only the return value goes through
 * `converterResult`. The same call also serves as a property setter through `reflectSetNative`,
 * where the result is discarded.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class FMTBase1 extends MethodReflectedMethod implements ExecCallableJava.NativeJ1, ExecCallable.ForStore.UseStore1 {
	
	FMTBase1(final Method method, final ControlType<?, ?> converterResult) {
		
		super(method, converterResult);
	}
	
	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject argument) {
		
		try {
			// No argument converter exists, so the method's second parameter must accept the raw
			// `BaseObject`; otherwise `invoke` throws `IllegalArgumentException`.
			return this.converterResult.convertJavaToAnyNative(this.method.invoke(null, instance, argument));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	/**
	 * One argument is accepted and declared, but the minimum is 0, so a call without arguments is
	 * allowed.
	 */
	@Override
	public final int execArgumentsAcceptable() {
		return 1;
	}
	
	@Override
	public final int execArgumentsDeclared() {
		return 1;
	}
	
	@Override
	public final int execArgumentsMinimal() {
		return 0;
	}
	
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx,
										 final BaseObject instance,
										 final ResultHandler store,
										 final boolean inline,
										 final BaseObject argument) {
		
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(null, instance, argument), store);
		} catch (final IllegalArgumentException e) {
			// Unlike the other wrappers, this message carries only the wrapper's description, with
			// no parameter or argument classes.
			return ctx.vmRaise("incorrect parameter list: " + this);
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
	
	@Override
	public final boolean execHasNamedArguments() {
		return true;
	}
	
	@Override
	public int getPreference() {
		
		/**
		 * +2 for [instance, single]
		 */
		return super.getPreference() + 2;
	}
	
	@Override
	public boolean reflectSetNative(final ExecProcess ctx, final BaseObject object, final BaseObject argument)
			throws InvocationTargetException,
			IllegalAccessException {
		
		// Checked only with assertions enabled.
		assert argument != null : "NULL java object";
		
		try {
			// Invoked for its side effect; any return value is dropped.
			this.method.invoke(null, object, argument);
			return true;
		} catch (final IllegalArgumentException e) {
			throw new RuntimeException("Incorrect parameter list: fn=" + this + ", paramTypes=" + ReflectFunction.objectClassArray(new Object[] {
					argument
			}), e);
		}
	}
}
