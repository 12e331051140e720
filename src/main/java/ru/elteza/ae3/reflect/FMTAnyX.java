/*
 * Lets script code call a static Java method that takes the script instance first and then a fixed
 * number of further parameters. Each parameter has its own converter, chosen from its declared
 * class. Both call paths build an `Object[]` with the instance in slot 0 and converted arguments
 * after it. Missing script arguments are padded with `UNDEFINED`, and extra ones are ignored.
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

final class FMTAnyX extends MethodReflectedMethod implements ExecCallableJava.NativeJA, ExecCallable.ForStore.UseStoreX {
	
	private final ControlType<?, ?>[] converters;
	
	/**
	 * The number of script-visible parameters, which is the Java parameter count minus the leading
	 * instance parameter.
	 */
	private final int params;
	
	FMTAnyX(final Method method, final Class<?>[] arguments, final ControlType<?, ?> converterResult) {
		
		super(method, converterResult);
		// `arguments` holds the Java parameter classes, including the instance slot. For example,
		// `(BaseObject, String, int)` gives `params` 2, with `converters[0]` for String and
		// `converters[1]` for int.
		final int params = arguments.length - 1;
		this.params = params;
		this.converters = new ControlType[params];
		for (int i = params - 1; i >= 0; --i) {
			this.converters[i] = Reflect.getConverter(arguments[i + 1]);
		}
	}
	
	@Override
	public BaseObject callNJA(final BaseObject instanceBase, final BaseObject... arguments) {
		
		// Slot 0 holds the instance, and slot i+1 holds script argument i after conversion.
		final Object[] callParams = new Object[this.params + 1];
		final int size = arguments.length;
		for (int i = this.params - 1; i >= 0; --i) {
			// With `params` 2 and one argument, `arguments[0]` is converted and the second
			// parameter receives `UNDEFINED` converted; arguments beyond `params` are never read.
			callParams[i + 1] = this.converters[i].convertAnyNativeToJava(i >= size
																								? BaseObject.UNDEFINED
																								: arguments[i]);
		}
		callParams[0] = instanceBase;
		try {
			return this.converterResult.convertJavaToAnyNative(this.method.invoke(null, callParams));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	/**
	 * All three counts equal `params`, even though the call paths tolerate fewer arguments by
	 * padding.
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
	
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx,
										 final BaseObject instanceBase,
										 final ResultHandler store,
										 final boolean inline,
										 final BaseArray arguments) {
		
		final Object[] callParams = new Object[this.params + 1];
		for (int i = this.params - 1; i >= 0; --i) {
			// `baseGet` with an `UNDEFINED` default pads short argument arrays the same way
			// `callNJA` does.
			callParams[i + 1] = this.converters[i].convertAnyNativeToJava(arguments.baseGet(i, BaseObject.UNDEFINED));
		}
		callParams[0] = instanceBase;
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(null, callParams), store);
		} catch (final IllegalArgumentException e) {
			// The "passed" part lists the raw script arguments, not the converted Java values.
			return ctx.vmRaise("incorrect parameter list: static, method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method)
					+ ", passed=" + ReflectFunction.objectClassArray(arguments));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
}
