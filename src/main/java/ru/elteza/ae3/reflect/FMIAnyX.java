/*
 * Adapts a Java instance method with any number of parameters, keeping one converter per Java
 * parameter chosen by Reflect.getConverter. Both entry points build an argument array of that
 * length. Each slot holds the converted script argument, or converted undefined where none was
 * passed. The entry points then resolve the Java receiver from the script-side instance and invoke
 * reflectively. callNJA converts the result to a native value and rethrows failures;
 * execCallPrepare writes the result into the handler and raises failures in the process.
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

/** Instance method with any number of converted arguments; missing arguments are passed as
 * undefined. */
final class FMIAnyX extends MethodReflectedMethod implements ExecCallableJava.NativeJA, ExecCallable.ForStore.UseStoreX {
	private final ControlType<?, ?>[] converters;

	private final int params;

	@SuppressWarnings("unchecked")
	FMIAnyX(final Method method, final Class<?>[] arguments, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
		// Unlike the static variant, no leading process or instance parameters are skipped. For a
		// method (String, int), params is 2, with converters for String and int.
		this.params = arguments.length;
		this.converters = new ControlType[this.params];
		for (int i = this.params - 1; i >= 0; --i) {
			this.converters[i] = Reflect.getConverter(arguments[i]);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public BaseObject callNJA(final BaseObject that, final BaseObject... arguments) {
		final Object[] params = new Object[this.params];
		final int size = arguments.length;
		// Arguments past params are ignored. With params 3 and one argument, positions 1 and 2
		// convert undefined.
		for (int i = this.params - 1; i >= 0; --i) {
			params[i] = this.converters[i].convertAnyNativeToJava(i >= size
				? BaseObject.UNDEFINED
				: arguments[i]);
		}
		final Object i = ReflectReference.getInstanceForNative(that, this.method);
		// With assertions enabled, a null receiver must be accepted by
		// ReflectFunction.assertInstanceRequired.
		assert i != null || ReflectFunction.assertInstanceRequired(that, this.method);
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToAnyNative(this.method.invoke(i, params));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	/**
	 * The acceptable, declared and minimal counts all equal the Java parameter count.
	 */
	@Override
	public final int execArgumentsAcceptable() {
		return this.params;
	}

	@Override
	public final int execArgumentsDeclared() {
		return this.params;
	}

	@Override
	public final int execArgumentsMinimal() {
		return this.params;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject that, final ResultHandler store, final boolean reusable, final BaseArray arguments) {
		final Object[] params = new Object[this.params];
		for (int i = this.params - 1; i >= 0; --i) {
			params[i] = this.converters[i].convertAnyNativeToJava(arguments.baseGet(i, BaseObject.UNDEFINED));
		}
		final Object i = ReflectReference.getInstanceForNative(that, this.method);
		assert i != null || ReflectFunction.assertInstanceRequired(that, this.method);
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(i, params), store);
		} catch (final IllegalArgumentException e) {
			// The passed list reports the classes of the unconverted script arguments rather than
			// the converted params.
			return ctx.vmRaise(new StringBuilder().append("incorrect parameter list: ").append(i == null
				? "static"
				: new StringBuilder().append("instance=").append(i.getClass().getName()).toString()).append(", method=").append(this).append(", parameter=").append(ReflectFunction.classArrayParameters(this.method)).append(", passed=").append(ReflectFunction.objectClassArray(arguments)).toString());
		} catch (final Throwable e) {
			return ctx.vmRaise(e);
		}
	}
}
