/*
 * Wraps a reflected Java method taking the process context and one converted value, so it can be
 * called with one script argument or used as a property setter. Each path resolves the Java
 * receiver from the script instance, converts the argument with converter and invokes the method
 * with the context first. Direct calls convert the result back and rethrow failures; the
 * store-based call hands the result to a ResultHandler and turns failures into VM raises.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class FFIAny1 extends MethodReflectedFunction
		implements
			ExecCallableJava.NativeE1,
			ExecCallable.ForStore.UseStore1 {

	private final ControlType<?, ?> converter;

	FFIAny1(final Method method, final ControlType<?, ?> converter, final ControlType<?, ?> converterResult) {

		super(method, converterResult);
		this.converter = converter;

	}

	@Override
	public BaseObject callNE1(final ExecProcess context, final BaseObject instance, final BaseObject p) {
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		// The instance-required check runs only when no Java receiver was found, and not at all
		// when assertions are disabled.
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(instance, this.method);
		final Object javaParameter = this.converter.convertAnyNativeToJava(p);
		try {
			// The raw cast drops the wildcard types so the Object returned by invoke can be passed
			// to the result converter; every Throwable, including the InvocationTargetException
			// around the method's own failure, goes through rethrowSafeException.
			return ((ControlType) this.converterResult).convertJavaToAnyNative(this.method.invoke(javaInstance, context, javaParameter));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public final ExecStateCode execCallPrepare(final ExecProcess context,
			final BaseObject instance,
			final ResultHandler store,
			final boolean tail,
			final BaseObject p) {
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(instance, this.method);
		final Object javaParameter = this.converter.convertAnyNativeToJava(p);
		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult(context,
					this.method.invoke(javaInstance, context, javaParameter),
					store);
		} catch (final IllegalArgumentException e) {
			// A mismatch between the passed values and the declared parameters becomes a VM raise
			// naming the receiver class or static, the declared parameter classes and the classes
			// actually passed.
			return context.vmRaise("incorrect parameter list: "
					+ (javaInstance == null
							? "static"
							: "instance=" + javaInstance.getClass().getName())
					+ ", method="
					+ this
					+ ", parameter="
					+ ReflectFunction.classArrayParameters(this.method)
					+ ", passed="
					+ ReflectFunction.objectClassArray(new Object[]{context, javaParameter}));
		} catch (final Throwable t) {
			return context.vmRaise(t);
		}
	}

	@Override
	public boolean reflectSetNative(final ExecProcess context, final BaseObject object, final BaseObject value)
			throws InvocationTargetException,
			IllegalAccessException {
		final Object javaInstance = ReflectReference.getInstanceForNative(object, this.method);
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(object, this.method);
		assert value != null : "NULL java object";
		final Object javaParameter = this.converter.convertAnyNativeToJava(value);
		try {
			// A null context falls back to the current process; the return value is discarded, and
			// reflective access failures leave through the throws clause.
			this.method.invoke(javaInstance, context == null
					? Exec.currentProcess()
					: context, javaParameter);
			return true;
		} catch (final IllegalArgumentException e) {
			throw new RuntimeException("Incorrect parameter list: "
					+ (javaInstance == null
							? null
							: javaInstance.getClass().getName())
					+ ", fn="
					+ this
					+ ", paramTypes="
					+ ReflectFunction.objectClassArray(new Object[]{value}),
					e);
		}
	}

}
