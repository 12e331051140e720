/*
 * Wraps a reflected instance method whose single parameter takes a Map, and adapts script
 * arguments to that form. callNE2, callNEA and callNEX delegate to callNJ0 or callNJ1, while
 * callNE0 and callNE1 do the same work inline. With no argument, ReflectReference.NULL_ARRAY is
 * passed. A Map goes through unchanged, a primitive becomes null, and any other object is wrapped
 * by Create.tempMap. The result is converted back through the result converter, and failures are
 * rethrown via ReflectFunction.rethrowSafeException.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;
import java.util.Map;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Create;

final class FMIMap extends MethodReflectedMethod implements ExecCallableBoth.NativeE {
	
	FMIMap(final Method method, final ControlType<?, ?> conversionToCls) {

		super( method, conversionToCls );
	}
	
	@Override
	public BaseObject callNE0(final ExecProcess ctx, final BaseObject baseObject) {
		
		final Object javaObject = ReflectReference.getInstanceForNative( baseObject, this.method );
		try {
			// The no-argument case passes ReflectReference.NULL_ARRAY, the same value callNJ0
			// uses.
			return ((ControlType) this.converterResult).convertJavaToAnyNative( this.method.invoke(
					javaObject,
					ReflectReference.NULL_ARRAY ) );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	@Override
	public BaseObject callNE1(final ExecProcess ctx, final BaseObject baseObject, final BaseObject arg1) {
		
		final Object javaObject = ReflectReference.getInstanceForNative( baseObject, this.method );
		try {
			// A Map is passed as-is, a value whose baseIsPrimitive is true becomes null, and
			// anything else is wrapped in a temporary map by Create.tempMap.
			return ((ControlType) this.converterResult).convertJavaToAnyNative( this.method.invoke(
					javaObject,
					arg1 instanceof Map
						? arg1
						: arg1.baseIsPrimitive()
							? null
							: Create.tempMap( arg1 ) ) );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	@Override
	public BaseObject callNE2(final ExecProcess ctx, final BaseObject baseObject, final BaseObject arg1, final BaseObject arg2) {
		
		// Only the first argument is used; the second is ignored.
		return this.callNJ1( baseObject, arg1 );
	}

	@Override
	public BaseObject callNEA(final ExecProcess ctx, final BaseObject baseObject, final BaseObject... args) {
		
		// An empty argument list takes the no-argument path; otherwise only the first argument is
		// used.
		return args.length == 0
			? this.callNJ0( baseObject )
			: this.callNJ1( baseObject, args[0] );
	}

	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject baseObject, final BaseArray args) {
		
		// Same selection as FMIBase: an array with own keys is passed whole, otherwise its first
		// element is, or undefined when it is empty.
		return this.callNJ1( baseObject, args.baseHasKeysOwn()
				? (BaseObject) args
				: args.baseGetFirst( BaseObject.UNDEFINED ) );
	}
	
	@Override
	public BaseObject callNJ0(final BaseObject baseObject) {
		
		final Object javaObject = ReflectReference.getInstanceForNative( baseObject, this.method );
		try {
			return ((ControlType) this.converterResult).convertJavaToAnyNative( this.method.invoke( javaObject, ReflectReference.NULL_ARRAY ) );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	@Override
	public BaseObject callNJ1(final BaseObject baseObject, final BaseObject arg1) {
		
		final Object javaObject = ReflectReference.getInstanceForNative( baseObject, this.method );
		try {
			final Object result = this.method.invoke( javaObject, arg1 instanceof Map
					? arg1
					: arg1.baseIsPrimitive()
						? null
						: Create.tempMap( arg1 ) );
			return ((ControlType) this.converterResult).convertJavaToAnyNative( result );
		} catch (final Throwable e) {
			throw ReflectFunction.rethrowSafeException( e );
		}
	}

	@Override
	public final int execArgumentsAcceptable() {
		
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
	public final boolean execHasNamedArguments() {
		
		return true;
	}
	
	@Override
	public int getPreference() {

		// Ranks this form two below the inherited preference, so it sits four below an FMIBase
		// built on the same base value.
		return super.getPreference() - 2;
	}
}
