/*
 * Wraps a Java constructor whose first parameter is the execution context and whose next three
 * parameters are filled from exactly three script arguments. Each argument passes through its own
 * converter, the constructor is invoked with the context first, and the new object is converted
 * into the caller's result store. Constructor failures become errors raised in the process rather
 * than thrown.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CFIAny3 extends ConstructorReflected implements ExecCallableBoth.ExecStoreX {

	private final ControlType<?, ?> converter1;

	private final ControlType<?, ?> converter2;

	private final ControlType<?, ?> converter3;

	/**
	 * Converters apply by position: converter1 to argument 0, converter2 to argument 1, converter3
	 * to argument 2.
	 */
	CFIAny3(final Constructor<?> method, final ControlType<?, ?> result, final ControlType<?, ?> converter1, final ControlType<?, ?> converter2, final ControlType<?, ?> converter3) {
		super(method, result);
		this.converter1 = converter1;
		this.converter2 = converter2;
		this.converter3 = converter3;
	}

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

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instanceBase, final ResultHandler store, final boolean inline, final BaseArray arguments) {

		// A missing argument reads as UNDEFINED before conversion, so a call with fewer than three
		// arguments still reaches the constructor.
		final Object obj1 = this.converter1.convertAnyNativeToJava(arguments.baseGetFirst(BaseObject.UNDEFINED));
		final Object obj2 = this.converter2.convertAnyNativeToJava(arguments.baseGet(1, BaseObject.UNDEFINED));
		final Object obj3 = this.converter3.convertAnyNativeToJava(arguments.baseGet(2, BaseObject.UNDEFINED));
		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.newInstance(ctx, obj1, obj2, obj3), store);
		} catch (final IllegalArgumentException e) {
			// The passed list starts with the raw argument array, followed by the three converted
			// values.
			return ctx.vmRaise("incorrect parameter list: method=" + this + ", parameter=" + ReflectFunction.classArrayParameters(this.method) + ", passed=" + ReflectFunction.objectClassArray(new Object[]{arguments, obj1, obj2, obj3}));
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}

	@Override
	public int getPreference() {

		// Preference is 15 when the result type is a BaseObject type, otherwise 10.
		return 10 + (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass())
				? 5
				: 0);
	}
}
