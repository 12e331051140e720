/*
 * Wraps a reflected Java method taking the process context and two converted values as a
 * two-argument callable. Both arguments are converted first, then the Java receiver is resolved
 * and the method invoked with the context in front. The direct call converts the result back and
 * rethrows failures, while the store-based call delivers it to a ResultHandler and raises failures
 * in the VM.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class FFIAny2 extends MethodReflectedFunction
		implements
			ExecCallableJava.NativeE2,
			ExecCallable.ForStore.UseStore2 {

	private final ControlType<?, ?> converter1;

	private final ControlType<?, ?> converter2;

	FFIAny2(final Method method,
			final ControlType<?, ?> converter1,
			final ControlType<?, ?> converter2,
			final ControlType<?, ?> converterResult) {

		super(method, converterResult);
		this.converter1 = converter1;
		this.converter2 = converter2;

	}

	@Override
	public final BaseObject callNE2(final ExecProcess context,
			final BaseObject instance,
			final BaseObject p1,
			final BaseObject p2) {
		final Object javaP1 = this.converter1.convertAnyNativeToJava(p1);
		final Object javaP2 = this.converter2.convertAnyNativeToJava(p2);
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		try {
			// The raw cast lets the plain Object returned by invoke reach the wildcard-typed
			// result converter.
			return ((ControlType) this.converterResult).convertJavaToAnyNative(this.method.invoke(javaInstance,
					context,
					javaP1,
					javaP2));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess context,
			final BaseObject instance,
			final ResultHandler store,
			final boolean tail,
			final BaseObject p1,
			final BaseObject p2) {
		final Object javaP1 = this.converter1.convertAnyNativeToJava(p1);
		final Object javaP2 = this.converter2.convertAnyNativeToJava(p2);
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult(context,
					this.method.invoke(javaInstance, context, javaP1, javaP2),
					store);
		} catch (final IllegalArgumentException e) {
			// The message reports static when no script instance was given, otherwise the script
			// instance's class, followed by the declared parameter classes and the classes
			// actually passed, context included.
			return context.vmRaise("incorrect parameter list: "
					+ (instance == null
							? "static"
							: "instance=" + instance.getClass().getName())
					+ ", method="
					+ this
					+ ", parameter="
					+ ReflectFunction.classArrayParameters(this.method)
					+ ", passed="
					+ ReflectFunction.objectClassArray(new Object[]{context, javaP1, javaP2}));
		} catch (final Throwable t) {
			return context.vmRaise(t);
		}
	}

}
