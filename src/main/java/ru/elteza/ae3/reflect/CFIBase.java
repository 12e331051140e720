/*
 * Wraps a constructor that takes the execution context and one BaseObject, which is passed through
 * without conversion. Every execCallPrepare overload funnels into the single-argument one. A call
 * with no arguments passes UNDEFINED, a call with two arguments passes only the first, and an
 * argument array passes either itself or its first element. The wrapper also declares support for
 * named arguments.
 */
package ru.elteza.ae3.reflect;

import java.lang.reflect.Constructor;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class CFIBase extends ConstructorReflected implements ExecCallableBoth.ExecStore {

	CFIBase(final Constructor<?> method, final ControlType<?, ?> result) {
		super(method, result);
	}

	@Override
	public BaseObject callNE1(final ExecProcess ctx, final BaseObject instance, final BaseObject argument) {

		try {
			// The argument reaches the constructor as the same BaseObject, with no converter
			// applied.
			return this.converterResult.convertJavaToAnyNative(this.method.newInstance(ctx, argument));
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

		// The minimum is 0 because a call without arguments supplies UNDEFINED.
		return 0;
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline) {

		return this.execCallPrepare(ctx, instance, store, inline, BaseObject.UNDEFINED);
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {

		// When the arguments carry own keys, the whole array is passed as the single object, so
		// named arguments reach the constructor together. Otherwise only the first element is
		// passed, or UNDEFINED when the array is empty.
		return this.execCallPrepare(ctx, instance, store, inline, arguments.baseHasKeysOwn()
				? (BaseObject) arguments
				: arguments.baseGetFirst(BaseObject.UNDEFINED));
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject argument) {

		try {
			return this.converterResult.convertJavaToCtxResult(ctx, this.method.newInstance(ctx, argument), store);
		} catch (final IllegalArgumentException e) {
			// The message names only this function, not the argument types.
			return ctx.vmRaise("incorrect parameter list: " + this);
		} catch (final Throwable t) {
			return ctx.vmRaise(t);
		}
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject argument1, final BaseObject argument2) {

		// The second argument is dropped.
		return this.execCallPrepare(ctx, instance, store, inline, argument1);
	}

	@Override
	public final boolean execHasNamedArguments() {

		return true;
	}

	@Override
	public int getPreference() {

		// Preference is 15 when the result type is a BaseObject type, otherwise 10.
		return 10 + (BaseObject.class.isAssignableFrom(this.converterResult.getJavaClass())
				? 5
				: 0);
	}
}
