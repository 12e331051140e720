/*
 * Wraps a reflected instance method with one parameter and passes it the script value as a
 * BaseObject, without conversion. The receiver is resolved through
 * ReflectReference.getInstanceForNative. Call paths funnel into the execCallPrepare overload
 * taking one BaseObject: the no-argument form supplies undefined, the array form passes either the
 * whole array or its first element, and the two-argument form drops the second. The return value
 * goes through the result converter. reflectSetNative uses the same method as a property setter
 * and returns true on success.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class FMIBase extends MethodReflectedMethod implements ExecCallableBoth.ExecStore {
	
	FMIBase(final Method method, final ControlType<?, ?> conversionToCls) {
		
		super( method, conversionToCls );
	}
	
	@Override
	public BaseObject callNE1(final ExecProcess ctx, final BaseObject baseObject, final BaseObject arg1) {

		final Object javaObject = ReflectReference.getInstanceForNative( baseObject, this.method );
		try {
			return ((ControlType) this.converterResult).convertJavaToAnyNative( this.method.invoke( javaObject, arg1 ) );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	@Override
	public BaseObject callNJ1(final BaseObject baseObject, final BaseObject arg1) {

		final Object javaObject = ReflectReference.getInstanceForNative( baseObject, this.method );
		try {
			return ((ControlType) this.converterResult).convertJavaToAnyNative( this.method.invoke( javaObject, arg1 ) );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	@Override
	public final int execArgumentsAcceptable() {

		// One parameter is declared, yet zero and any larger count are accepted, because the
		// overloads below either supply undefined, ignore extra arguments, or pass the argument
		// array itself.
		return Integer.MAX_VALUE;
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
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject baseObject, final ResultHandler store, final boolean reusable) {
		return this.execCallPrepare(ctx, baseObject, store, reusable, BaseObject.UNDEFINED);
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject baseObject, final ResultHandler store, final boolean reusable, final BaseArray args) {
		// When the argument array reports own keys, it is passed whole as the single argument.
		// Otherwise only its first element is passed, or undefined when the array is empty.
		return this.execCallPrepare(ctx, baseObject, store, reusable, args.baseHasKeysOwn()
				? (BaseObject) args
				: args.baseGetFirst( BaseObject.UNDEFINED ));
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject baseObject, final ResultHandler store, final boolean reusable, final BaseObject arg) {

		final Object javaObject = ReflectReference.getInstanceForNative( baseObject, this.method );
		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult( ctx, this.method.invoke( javaObject, arg ), store );
		} catch (final IllegalArgumentException e) {
			// An argument the Java parameter type cannot accept becomes a script error naming this
			// method.
			return ctx.vmRaise( "incorrect parameter list: " + this );
		} catch (final Throwable e) {
			return ctx.vmRaise( e );
		}
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject baseObject, final ResultHandler store, final boolean reusable, final BaseObject arg1, final BaseObject arg2) {

		// The second argument is dropped because the wrapped method takes only one.
		return this.execCallPrepare( ctx, baseObject, store, reusable, arg1 );
	}

	@Override
	public final boolean execHasNamedArguments() {

		return true;
	}

	@Override
	public int getPreference() {

		// Ranks this form two above the inherited preference, and four above an FMIMap built on
		// the same base value.
		return super.getPreference() + 2;
	}

	@Override
	public boolean reflectSetNative(final ExecProcess ctx, final BaseObject object, final BaseObject value)
			throws InvocationTargetException,
				IllegalAccessException {

		assert value != null : "NULL java object";

		// On the setter path the value is passed as-is. An IllegalArgumentException becomes a
		// RuntimeException listing the receiver class (or null), this method and the value's
		// class. IllegalAccessException and InvocationTargetException propagate to the caller as
		// declared.
		final Object javaObject = ReflectReference.getInstanceForNative( object, this.method );
		assert javaObject != null || ReflectFunction.assertInstanceRequired( object, this.method );

		try {
			this.method.invoke( javaObject, value );
			return true;
		} catch (final IllegalArgumentException e) {
			throw new RuntimeException( "Incorrect parameter list: "
					+ (javaObject == null
							? null
							: javaObject.getClass()
									.getName())
					+ ", fn="
					+ this
					+ ", paramTypes="
					+ ReflectFunction.objectClassArray( new Object[] {
							value
					} ), e );
		}
	}
}
