/*
 * Wraps a static Java method of any arity. At construction it builds one converter per parameter
 * type through Reflect.getConverter. Both call paths fill a payload array sized to that arity,
 * converting each argument by position and padding missing ones with undefined. They then invoke
 * with no receiver and convert the result back.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class FMSAnyX extends MethodReflectedMethod implements ExecCallableJava.NativeJA, ExecCallable.ForStore.UseStoreX {
	/**
	 * Index-aligned with the method's parameter types; its length equals parameters.
	 */
	private final ControlType<?, ?>[] converters;
	
	private final int parameters;

	FMSAnyX(final Method method, final Class<?>[] parameterTypes, final ControlType<?, ?> conversionFromCls) {

		super( method, conversionFromCls );

		final int l = parameterTypes.length;
		this.parameters = l;
		this.converters = new ControlType[l];
		for (int x = l - 1; x >= 0; --x) {
			this.converters[x] = Reflect.getConverter( parameterTypes[x] );
		}
	}

	@Override
	public BaseObject callNJA(final BaseObject object, final BaseObject... params) {

		// The payload size follows the method, not the call. For a two-parameter method called
		// with three arguments, the third is dropped; called with one, the second slot gets a
		// converted undefined.
		final Object[] payload = new Object[this.parameters];
		final int l = params.length;
		for (int x = this.parameters - 1; x >= 0; --x) {
			final Object del = this.converters[x].convertAnyNativeToJava( x >= l
					? BaseObject.UNDEFINED
					: params[x] );
			payload[x] = del;
		}

		try {
			// payload becomes the whole argument array of invoke, one element per parameter, so a
			// zero-parameter method receives an empty array.
			return ((ControlType) this.converterResult).convertJavaToAnyNative( this.method.invoke( null, payload ) );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	@Override
	public final int execArgumentsAcceptable() {

		// The parameter count is reported as the acceptable, declared and minimal argument count
		// alike.
		return this.parameters;
	}

	@Override
	public final int execArgumentsDeclared() {

		return this.parameters;
	}

	@Override
	public final int execArgumentsMinimal() {

		return this.parameters;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject object, final ResultHandler store, final boolean reusable, final BaseArray args) {

		final Object[] payload = new Object[this.parameters];
		for (int x = this.parameters - 1; x >= 0; --x) {
			payload[x] = this.converters[x].convertAnyNativeToJava( args.baseGet( x, BaseObject.UNDEFINED ) );
		}

		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult( ctx, this.method.invoke( null, payload ), store );
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise( "incorrect parameter list: static, method="
					+ this
					+ ", parameter="
					+ ReflectFunction.classArrayParameters( this.method )
					+ ", passed="
					+ ReflectFunction.objectClassArray( args ) );
		} catch (final Throwable e) {
			return ctx.vmRaise( e );
		}
	}
}
