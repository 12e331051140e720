/*
 * Lets script code call a static varargs Java method whose parameters are the script instance,
 * some fixed parameters, and a trailing array. Each fixed parameter gets its own converter; the
 * trailing array's converter is built from its component type and is applied to the surplus script
 * arguments. Both call paths fill slot 0 with the instance and the fixed slots from the script
 * arguments, then hand the rest to `prepareCallVarargs`.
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

final class FMTVarX extends MethodReflectedMethod implements ExecCallableJava.NativeJA, ExecCallable.ForStore.UseStoreX, MethodReflectedVarargs {
	
	private final ControlType<?, ?>[] converters;
	
	/**
	 * Counts the fixed parameters plus the single varargs slot, excluding the instance parameter.
	 */
	private final int params;
	
	FMTVarX(final Method method, final Class<?>[] arguments, final ControlType<?, ?> converterResult) {
		
		super(method, converterResult);
		final int params = arguments.length - 1;
		this.params = params;
		this.converters = new ControlType[params];
		// The loop starts at `params - 2` because the last converter slot is reserved for the
		// varargs component type. For example, `(BaseObject, String, Object[])` gives `params` 2,
		// `converters[0]` for String, and `converters[1]` for Object.
		for (int i = params - 2; i >= 0; --i) {
			this.converters[i] = Reflect.getConverter(arguments[i + 1]);
		}
		this.converters[params - 1] = Reflect.getConverter(arguments[params].componentType());
	}
	
	@Override
	public BaseObject callNJA(final BaseObject instanceBase, final BaseObject... arguments) {
		
		final Object[] callParams = new Object[this.params + 1];
		final int size = arguments.length;
		// `last` is the converter index of the varargs slot; fixed parameters occupy converter
		// indices 0 through `last - 1`.
		final int last = this.params - 1;
		for (int i = last - 1; i >= 0; --i) {
			callParams[i + 1] = this.converters[i].convertAnyNativeToJava(i >= size
																								? BaseObject.UNDEFINED
																								: arguments[i]);
		}
		callParams[0] = instanceBase;
		// `prepareCallVarargs` receives the script arguments from index `last` onward, target slot
		// `last + 1`, and the element converter.
		prepareCallVarargs(arguments, last, callParams, last + 1, this.converters[last]);
		try {
			return this.converterResult.convertJavaToAnyNative(this.method.invoke(null, callParams));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	@Override
	public final int execArgumentsAcceptable() {
		// There is no upper bound, because extra arguments flow into the varargs array.
		return Integer.MAX_VALUE;
	}
	
	@Override
	public final int execArgumentsDeclared() {
		return this.params;
	}
	
	@Override
	public final int execArgumentsMinimal() {
		// The varargs part may be empty, so with `params` 2 a single argument is enough.
		return this.params - 1;
	}
	
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx,
										 final BaseObject instanceBase,
										 final ResultHandler store,
										 final boolean inline,
										 final BaseArray arguments) {
		
		final Object[] callParams = new Object[this.params + 1];
		final int last = this.params - 1;
		for (int i = last - 1; i >= 0; --i) {
			callParams[i + 1] = this.converters[i].convertAnyNativeToJava(arguments.baseGet(i, BaseObject.UNDEFINED));
		}
		callParams[0] = instanceBase;
		prepareCallVarargs(arguments, last, callParams, last + 1, this.converters[last]);
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.invoke(null, callParams), store);
		} catch (final IllegalArgumentException e) {
			// The message lists the raw script arguments, including those that went into the
			// varargs array.
			return ctx.vmRaise("incorrect parameter list: static, method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method)
					+ ", passed=" + ReflectFunction.objectClassArray(arguments));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}
	
}
