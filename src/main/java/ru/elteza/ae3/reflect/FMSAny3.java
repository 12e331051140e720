/*
 * Wraps a static Java method with exactly three parameters. Each argument is converted by its own
 * converter, and the result is converted back by the superclass converter. Arguments arrive as an
 * array, through callNJA for direct calls and the BaseArray execCallPrepare for the process. All
 * three reported argument counts are 3.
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

final class FMSAny3 extends MethodReflectedMethod implements ExecCallableJava.NativeJA, ExecCallable.ForStore.UseStoreX {
	private final ControlType<?, ?> converter1;
	
	private final ControlType<?, ?> converter2;
	
	private final ControlType<?, ?> converter3;
	
	FMSAny3(final Method method, final ControlType<?, ?> conversionToCls1, final ControlType<?, ?> conversionToCls2, final ControlType<?, ?> conversionToCls3, final ControlType<?, ?> conversionFromCls) {

		super( method, conversionFromCls );
		this.converter1 = conversionToCls1;
		this.converter2 = conversionToCls2;
		this.converter3 = conversionToCls3;
	}

	@Override
	public final BaseObject callNJA(final BaseObject object, final BaseObject... params) {

		// Missing positions are filled with undefined before conversion. For example, a call with
		// one argument passes that value followed by two converted undefined values. Arguments
		// past the third are ignored.
		final int l = params.length;
		final Object instance1 = this.converter1.convertAnyNativeToJava( l > 0
				? params[0]
				: BaseObject.UNDEFINED );
		final Object instance2 = this.converter2.convertAnyNativeToJava( l > 1
				? params[1]
				: BaseObject.UNDEFINED );
		final Object instance3 = this.converter3.convertAnyNativeToJava( l > 2
				? params[2]
				: BaseObject.UNDEFINED );

		try {
			return ((ControlType) this.converterResult).convertJavaToAnyNative( this.method.invoke( null, instance1, instance2, instance3 ) );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	/**
	 * Minimum, declared and maximum are all 3, so callers are told exactly three arguments are
	 * needed, even though both call paths pad shorter arrays.
	 */
	@Override
	public final int execArgumentsAcceptable() {

		return 3;
	}

	@Override
	public int execArgumentsDeclared() {

		return 3;
	}

	@Override
	public final int execArgumentsMinimal() {

		return 3;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject object, final ResultHandler store, final boolean reusable, final BaseArray args) {

		// baseGet with an undefined default does the same padding as the length checks in callNJA.
		final Object instance1 = this.converter1.convertAnyNativeToJava( args.baseGetFirst( BaseObject.UNDEFINED ) );
		final Object instance2 = this.converter2.convertAnyNativeToJava( args.baseGet( 1, BaseObject.UNDEFINED ) );
		final Object instance3 = this.converter3.convertAnyNativeToJava( args.baseGet( 2, BaseObject.UNDEFINED ) );

		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult( ctx, this.method.invoke(
					null,
					instance1,
					instance2,
					instance3 ), store );
		} catch (final IllegalArgumentException e) {
			// The message pairs the declared parameter classes with the classes of the three
			// converted values.
			return ctx.vmRaise( "incorrect parameter list: static, method="
					+ this
					+ ", parameter="
					+ ReflectFunction.classArrayParameters( this.method )
					+ ", passed="
					+ ReflectFunction.objectClassArray( new Object[]{ instance1, instance2, instance3 } ) );
		} catch (final Throwable e) {
			return ctx.vmRaise( e );
		}
	}
}
