package ru.elteza.ae3.reflect;

import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Function For Static - any arguments: a static method that takes the process and then converted
 * arguments; missing arguments are passed as undefined. */
final class FFSAnyX extends MethodReflectedFunction implements ExecCallable.ForStore.UseStoreX {
	private final ControlType<?, ?>[] converters;

	/** @param method the method
	 * @param parameters its parameter types, the process first
	 * @param converterResult converts its result */
	FFSAnyX(final Method method, final Class<?>[] parameters, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
		this.converters = new ControlType[parameters.length - 1];
		for (int i = this.converters.length - 1; i >= 0; --i) {
			this.converters[i] = Reflect.getConverter(parameters[i + 1]);
		}
	}

	@Override
	public int execArgumentsDeclared() {
		return this.converters.length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
		final Object[] parameters = new Object[this.converters.length + 1];
		parameters[0] = ctx;
		try {
			for (int i = this.converters.length - 1; i >= 0; --i) {
				parameters[i + 1] = this.converters[i].convertAnyNativeToJava(arguments.baseGet(i, BaseObject.UNDEFINED));
			}
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(null, parameters), store);
		} catch (final IllegalArgumentException e) {
			return ctx.vmRaise("incorrect parameter list: static, method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method) + ", passed="
				+ ReflectFunction.objectClassArray(parameters));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
}
