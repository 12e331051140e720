/*
 * Calls a Java method whose last parameter is varargs from script. The fixed arguments are each
 * converted, missing ones as undefined. The rest of the script arguments go into the varargs slot
 * through MethodReflectedMethod.prepareCallVarargs, and the result reaches the process through the
 * result converter. Failures in conversion or invocation are raised on the process as script
 * errors.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Method For Instance - varargs: a method, of an instance or static, whose last parameter is a
 * varargs array, which takes the script arguments after the fixed ones. */
final class FMIVarX extends MethodReflectedMethod implements ExecCallable.ForStore.UseStoreX, MethodReflectedVarargs {
	private final ControlType<?, ?>[] converters;

	/** @param method the method
	 * @param parameters its parameter types
	 * @param converterResult converts its result */
	FMIVarX(final Method method, final Class<?>[] parameters, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
		this.converters = new ControlType[parameters.length];
		for (int i = parameters.length - 2; i >= 0; --i) {
			this.converters[i] = Reflect.getConverter(parameters[i]);
		}
		// The varargs slot gets the converter of the array's component type, since the extra
		// arguments are converted as elements; for f(String, int...), the converters are String
		// and int.
		this.converters[parameters.length - 1] = Reflect.getConverter(parameters[parameters.length - 1].componentType());
	}

	@Override
	public int execArgumentsAcceptable() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int execArgumentsDeclared() {
		return this.converters.length;
	}

	@Override
	public int execArgumentsMinimal() {
		// Only the fixed parameters are required: for f(String, int...), at least one argument is
		// needed, and any number more is accepted.
		return this.converters.length - 1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
		final int last = this.converters.length - 1;
		final Object[] parameters = new Object[this.converters.length];
		try {
			for (int i = last - 1; i >= 0; --i) {
				parameters[i] = this.converters[i].convertAnyNativeToJava(arguments.baseGet(i, BaseObject.UNDEFINED));
			}
			MethodReflectedMethod.prepareCallVarargs(arguments, last, parameters, last, this.converters[last]);
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(ReflectReference.getInstanceForNative(instance, this.method), parameters), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise("incorrect parameter list: method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method) + ", passed="
				+ ReflectFunction.objectClassArray(parameters));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
}
