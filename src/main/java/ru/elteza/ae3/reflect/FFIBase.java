/*
 * Wraps a reflected Java method that takes the process context and one BaseObject, passing the
 * script value through without conversion. Every execCallPrepare overload funnels into the
 * single-value one: no argument becomes UNDEFINED, a second argument is dropped, and an argument
 * array with own keys is passed whole. The direct call and the setter invoke the same way, the
 * former converting the result and rethrowing, the latter discarding the result.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class FFIBase extends MethodReflectedFunction implements ExecCallableBoth.ExecStore {

	FFIBase(final Method method, final ControlType<?, ?> converterResult) {
		super(method, converterResult);
	}

	@Override
	public BaseObject callNE1(final ExecProcess context, final BaseObject instance, final BaseObject p) {
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		try {
			// The script value is passed as is; only the result goes through a converter, with the
			// raw cast letting invoke's Object reach it.
			return ((ControlType) this.converterResult).convertJavaToAnyNative(this.method.invoke(javaInstance, context, p));
		} catch (final Throwable t) {
			throw ReflectFunction.rethrowSafeException(t);
		}
	}

	@Override
	public final int execArgumentsAcceptable() {
		return 1;
	}

	@Override
	public final int execArgumentsDeclared() {
		return 1;
	}

	@Override
	public final int execArgumentsMinimal() {
		// Zero minimal arguments: a call with none still runs, receiving UNDEFINED through the
		// no-argument execCallPrepare.
		return 0;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess context,
			final BaseObject instance,
			final ResultHandler store,
			final boolean tail) {
		return this.execCallPrepare(context,
				instance,
				store,
				tail,
				BaseObject.UNDEFINED);
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess context,
			final BaseObject instance,
			final ResultHandler store,
			final boolean tail,
			final BaseArray arguments) {
		// When the array has own keys it is passed whole as the single value, keeping those keyed
		// entries; otherwise its first element is used, or UNDEFINED when it has none.
		return this.execCallPrepare(context,
				instance,
				store,
				tail,
				arguments.baseHasKeysOwn()
						? (BaseObject) arguments
						: arguments.baseGetFirst(BaseObject.UNDEFINED));
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess context,
			final BaseObject instance,
			final ResultHandler store,
			final boolean tail,
			final BaseObject p) {
		final Object javaInstance = ReflectReference.getInstanceForNative(instance, this.method);
		try {
			return ((ControlType) this.converterResult).convertJavaToCtxResult(context,
					this.method.invoke(javaInstance, context, p),
					store);
		} catch (final IllegalArgumentException e) {
			// A parameter mismatch raises a message naming only this function.
			return context.vmRaise("incorrect parameter list: " + this);
		} catch (final Throwable t) {
			return context.vmRaise(t);
		}
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess context,
			final BaseObject instance,
			final ResultHandler store,
			final boolean tail,
			final BaseObject p1,
			final BaseObject p2) {
		// The second argument is dropped; only p1 reaches the method.
		return this.execCallPrepare(context,
				instance,
				store,
				tail,
				p1);
	}

	@Override
	public final boolean execHasNamedArguments() {
		return true;
	}

	@Override
	public int getPreference() {
		// Adds 0x02 to the inherited preference; the map-taking wrapper subtracts the same amount.
		return super.getPreference() + 0x02;
	}

	@Override
	public boolean reflectSetNative(final ExecProcess context, final BaseObject object, final BaseObject value)
			throws InvocationTargetException,
			IllegalAccessException {
		assert value != null : "NULL java object";
		final Object javaInstance = ReflectReference.getInstanceForNative(object, this.method);
		assert javaInstance != null || ReflectFunction.assertInstanceRequired(object, this.method);
		try {
			// Unlike the converting setter, the value is passed unconverted; a null context falls
			// back to the current process and the return value is discarded.
			this.method.invoke(javaInstance, context == null
					? Exec.currentProcess()
					: context, value);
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
