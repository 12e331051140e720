/*
 * Wraps a static Java method with two parameters. Each script argument is converted by its own
 * converter, and the return value by the superclass result converter. callNJ2 returns the
 * converted value and rethrows failures via ReflectFunction.rethrowSafeException. execCallPrepare
 * delivers the value to a ResultHandler and raises failures in the process.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class FMSAny2 extends MethodReflectedMethod implements ExecCallableJava.NativeJ2, ExecCallable.ForStore.UseStore2 {
	private final ControlType<?, ?> converter1;
	
	private final ControlType<?, ?> converter2;
	
	FMSAny2(final Method method, final ControlType<?, ?> conversionToCls1, final ControlType<?, ?> conversionToCls2, final ControlType<?, ?> conversionFromCls) {

		super( method, conversionFromCls );
		this.converter1 = conversionToCls1;
		this.converter2 = conversionToCls2;
	}

	@Override
	public final BaseObject callNJ2(final BaseObject object, final BaseObject p1, final BaseObject p2) {

		// Both conversions run before the try, so an exception thrown by a converter escapes
		// without passing through the handlers below.
		final Object instance1 = this.converter1.convertAnyNativeToJava( p1 );
		final Object instance2 = this.converter2.convertAnyNativeToJava( p2 );

		try {
			// The receiver argument is null because the method is static, and the object parameter
			// is unused.
			return ((ControlType) this.converterResult).convertJavaToAnyNative( this.method.invoke( null, instance1, instance2 ) );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject object, final ResultHandler store, final boolean reusable, final BaseObject p1, final BaseObject p2) {

		final Object instance1 = this.converter1.convertAnyNativeToJava( p1 );
		final Object instance2 = this.converter2.convertAnyNativeToJava( p2 );

		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult( ctx, this.method.invoke(
					null,
					instance1,
					instance2 ), store );
		} catch (final IllegalArgumentException e) {
			// The message pairs the declared parameter classes with the classes of the two
			// converted values.
			return ctx.vmRaise( "incorrect parameter list: static, method="
					+ this
					+ ", parameter="
					+ ReflectFunction.classArrayParameters( this.method )
					+ ", passed="
					+ ReflectFunction.objectClassArray( new Object[]{ instance1, instance2 } ) );
		} catch (final Throwable e) {
			return ctx.vmRaise( e );
		}
	}
}
