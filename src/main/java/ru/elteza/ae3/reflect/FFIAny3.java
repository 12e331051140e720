/*
 * Wraps a reflected Java method taking the process context and three converted values as a fixed
 * three-argument callable. Arguments arrive either as a varargs array or as a BaseArray; in both
 * forms a missing position is filled with UNDEFINED before its converter runs. The method is
 * invoked with the context first, and the result is converted back directly or delivered to a
 * ResultHandler, with failures rethrown or raised in the VM respectively.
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

final class FFIAny3 extends MethodReflectedFunction
		implements
			ExecCallableJava.NativeEA,
			ExecCallable.ForStore.UseStoreX {

	/**
	 * One converter per script argument position, in order; the context parameter needs none.
	 */
	private final ControlType<?, ?> converter1, converter2, converter3;

	FFIAny3(final Method method,
			final ControlType<?, ?> converter1,
			final ControlType<?, ?> converter2,
			final ControlType<?, ?> converter3,
			final ControlType<?, ?> converterResult) {

		super(method, converterResult);
		this.converter1 = converter1;
		this.converter2 = converter2;
		this.converter3 = converter3;

	}

	@Override
	public final BaseObject callNEA(final ExecProcess context, final BaseObject instance, final BaseObject... arguments) {

		// Missing positions become UNDEFINED: called with two arguments, the third converter
		// receives UNDEFINED, and arguments past the third are ignored.
		final int length = arguments.length;
		final Object javaP1 = this.converter1.convertAnyNativeToJava(length > 0
				? arguments[0]
				: BaseObject.UNDEFINED);
		final Object javaP2 = this.converter2.convertAnyNativeToJava(length > 1
				? arguments[1]
				: BaseObject.UNDEFINED);
		final Object javaP3 = this.converter3.convertAnyNativeToJava(length > 2
				? arguments[2]
				: BaseObject.UNDEFINED);
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(instance, this.method);
		try {
			return ((ControlType) this.converterResult).convertJavaToAnyNative(this.method.invoke(javaInstance,
					context,
					javaP1,
					javaP2,
					javaP3));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public final int execArgumentsAcceptable() {
		// Three is reported as the acceptable, declared and minimal count alike, matching the
		// three converters.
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
	public ExecStateCode execCallPrepare(final ExecProcess context,
			final BaseObject instance,
			final ResultHandler store,
			final boolean tail,
			final BaseArray arguments) {
		// baseGetFirst and baseGet with an UNDEFINED default give the same padding as the varargs
		// path above.
		final Object javaP1 = this.converter1.convertAnyNativeToJava(arguments.baseGetFirst(BaseObject.UNDEFINED));
		final Object javaP2 = this.converter2.convertAnyNativeToJava(arguments.baseGet(1, BaseObject.UNDEFINED));
		final Object javaP3 = this.converter3.convertAnyNativeToJava(arguments.baseGet(2, BaseObject.UNDEFINED));
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(instance, this.method);
		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult(context,
					this.method.invoke(javaInstance, context, javaP1, javaP2, javaP3),
					store);
		} catch (final IllegalArgumentException e) {
			// On a parameter type mismatch the raise message lists the receiver class or static,
			// the declared parameter classes and the classes of all four passed values.
			return context.vmRaise("incorrect parameter list: "
					+ (javaInstance == null
							? "static"
							: "instance=" + javaInstance.getClass().getName())
					+ ", method="
					+ this
					+ ", parameter="
					+ ReflectFunction.classArrayParameters(this.method)
					+ ", passed="
					+ ReflectFunction.objectClassArray(new Object[]{context, javaP1, javaP2, javaP3}));
		} catch (final Throwable t) {
			return context.vmRaise(t);
		}
	}

}
