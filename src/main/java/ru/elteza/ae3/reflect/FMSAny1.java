/*
 * Wraps a static Java method with one parameter. The script argument is converted to Java by
 * converter, the method is invoked with no receiver, and the return value is converted back by the
 * converter given to the superclass. Direct calls rethrow failures through
 * ReflectFunction.rethrowSafeException, while the exec paths raise them in the process.
 * reflectSetNative lets the method act as a static property setter.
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

final class FMSAny1 extends MethodReflectedMethod implements ExecCallableJava.NativeJ1, ExecCallable.ForStore.UseStore1 {
	/**
	 * Converts the single script argument into the Java parameter type; the result converter is
	 * held separately by the superclass.
	 */
	private final ControlType<?, ?> converter;
	
	FMSAny1(final Method method, final ControlType<?, ?> conversionToCls, final ControlType<?, ?> conversionFromCls) {

		// Parameter order matters: conversionFromCls becomes the result converter, while
		// conversionToCls converts the argument.
		super( method, conversionFromCls );
		this.converter = conversionToCls;
	}

	@Override
	public BaseObject callNJ1(final BaseObject object, final BaseObject p1) {

		// The object argument is ignored, because a static method has no receiver.
		final Object instance = this.converter.convertAnyNativeToJava( p1 );

		try {
			return ((ControlType) this.converterResult).convertJavaToAnyNative( this.method.invoke( null, instance ) );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject object, final ResultHandler store, final boolean reusable, final BaseArray args) {

		// Only the first element is used; an empty array supplies undefined, which the converter
		// then maps.
		final Object instance = this.converter.convertAnyNativeToJava( args.baseGetFirst( BaseObject.UNDEFINED ) );

		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult( ctx, this.method.invoke( null, instance ), store );
		} catch (final IllegalArgumentException e) {
			// The message lists the declared parameter classes beside the class of the converted
			// value, which shows when a converter produced the wrong type.
			return ctx.vmRaise( "incorrect parameter list: static, method="
					+ this
					+ ", parameter="
					+ ReflectFunction.classArrayParameters( this.method )
					+ ", passed="
					+ ReflectFunction.objectClassArray( new Object[]{ instance } ) );
		} catch (final Throwable e) {
			return ctx.vmRaise( e );
		}
	}

	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject object, final ResultHandler store, final boolean reusable, final BaseObject p1) {

		final Object instance = this.converter.convertAnyNativeToJava( p1 );

		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult( ctx, this.method.invoke( null, instance ), store );
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise( "incorrect parameter list: static, method="
					+ this
					+ ", parameter="
					+ ReflectFunction.classArrayParameters( this.method )
					+ ", passed="
					+ ReflectFunction.objectClassArray( new Object[]{ instance } ) );
		} catch (final Throwable e) {
			return ctx.vmRaise( e );
		}
	}

	@Override
	public boolean reflectSetNative(final ExecProcess ctx, final BaseObject object, final BaseObject value)
			throws InvocationTargetException,
				IllegalAccessException {

		assert value != null : "NULL java object";

		// The setter converts the value before invoking, but its error message reports the class
		// of the unconverted script value.
		final Object instance = this.converter.convertAnyNativeToJava( value );

		try {
			this.method.invoke( null, instance );
			return true;
		} catch (final IllegalArgumentException e) {
			throw new RuntimeException( "Incorrect parameter list: "
					+ "fn="
					+ this
					+ ", paramTypes="
					+ ReflectFunction.objectClassArray( new Object[] {
							value
					} ), e );
		}
	}
}
