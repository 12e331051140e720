/*
 * Adapts a Java instance method with exactly three parameters to script calls that may pass any
 * number of arguments. Each entry point converts the first three script arguments with their own
 * converters, using undefined for any that are absent. It then resolves the Java receiver from the
 * script-side instance and invokes the method reflectively. callNJA returns a converted native
 * value and rethrows failures; execCallPrepare writes the result into the handler and raises
 * failures in the process. The declared, minimal and acceptable argument counts are fixed at
 * three.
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

/** Instance method with three converted arguments; missing arguments are passed as undefined. */
final class FMIAny3 extends MethodReflectedMethod implements ExecCallableJava.NativeJA, ExecCallable.ForStore.UseStoreX {
	private final ControlType<?, ?> converter1;
	
	private final ControlType<?, ?> converter2;
	
	private final ControlType<?, ?> converter3;
	
	@SuppressWarnings("unchecked")
	FMIAny3(final Method method, final ControlType<?, ?> converter1, final ControlType<?, ?> converter2, final ControlType<?, ?> converter3, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
		this.converter1 = converter1;
		this.converter2 = converter2;
		this.converter3 = converter3;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final BaseObject callNJA(final BaseObject that, final BaseObject... arguments) {
		// Only the first three arguments are read. With two arguments, value3 converts undefined;
		// with five, the last two are ignored.
		final int size = arguments.length;
		final Object value1 = this.converter1.convertAnyNativeToJava(size > 0
			? arguments[0]
			: BaseObject.UNDEFINED);
		final Object value2 = this.converter2.convertAnyNativeToJava(size > 1
			? arguments[1]
			: BaseObject.UNDEFINED);
		final Object value3 = this.converter3.convertAnyNativeToJava(size > 2
			? arguments[2]
			: BaseObject.UNDEFINED);
		
		final Object instance = ReflectReference.getInstanceForNative(that, this.method);
		// With assertions enabled, a null receiver must be accepted by
		// ReflectFunction.assertInstanceRequired.
		assert instance != null || ReflectFunction.assertInstanceRequired(that, this.method);
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToAnyNative(this.method.invoke(instance, value1, value2, value3));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}
	
	/**
	 * All three counts return the number of Java parameters, even though the entry points accept
	 * fewer arguments and pad them.
	 */
	@Override
	public final int execArgumentsAcceptable() {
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
	
	@SuppressWarnings("unchecked")
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject that, final ResultHandler store, final boolean reusable, final BaseArray arguments) {
		// baseGetFirst and baseGet supply undefined for positions missing from the array, which
		// matches the padding in callNJA.
		final Object value1 = this.converter1.convertAnyNativeToJava(arguments.baseGetFirst(BaseObject.UNDEFINED));
		final Object value2 = this.converter2.convertAnyNativeToJava(arguments.baseGet(1, BaseObject.UNDEFINED));
		final Object value3 = this.converter3.convertAnyNativeToJava(arguments.baseGet(2, BaseObject.UNDEFINED));
		
		final Object i = ReflectReference.getInstanceForNative(that, this.method);
		assert i != null || ReflectFunction.assertInstanceRequired(that, this.method);
		try {
			return ((ControlType<Object, Object>) this.converterResult).convertJavaToCtxResult(ctx, this.method.invoke(i, value1, value2, value3), store);
		} catch (final IllegalArgumentException e) {
			// Lists the classes of the three converted values and names the receiver's class, or
			// says static when no receiver was resolved.
			return ctx.vmRaise(new StringBuilder().append("incorrect parameter list: ").append(i == null
				? "static"
				: new StringBuilder().append("instance=").append(i.getClass().getName()).toString()).append(", method=").append(this).append(", parameter=").append(ReflectFunction.classArrayParameters(this.method)).append(", passed=").append(ReflectFunction.objectClassArray(new Object[]{ value1, value2, value3 })).toString());
		} catch (final Throwable e) {
			return ctx.vmRaise(e);
		}
	}
}
