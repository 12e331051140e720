/*
 * Returns a date's epoch milliseconds along two routes that must agree: callLJ0 for direct Java
 * calls and execCallPrepare for the result-handler path. Both accept a Date receiver or an object
 * whose baseValue() is a Date. Anything else throws in callLJ0 and raises a script error in
 * execCallPrepare.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Date;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Returns the time of the specified date in milliseconds since the epoch,
 * also accepting objects whose base value is a date. */
public final class BaseFunctionGetTime extends BaseFunctionAbstract implements ExecCallableJava.JavaLongJ0, ExecCallable.ForStore.UseStore0 {

	@Override
	public long callLJ0(final BaseObject instance) {
		if (!(instance instanceof Date)) {
			// A non-Date receiver is unwrapped once through baseValue(); no further unwrapping is
			// tried.
			final Object java = instance.baseValue();
			if (java instanceof Date) {
				return ((Date)java).getTime();
			}
			throw new IllegalArgumentException("Not a date!");
		}
		// getTime is already milliseconds since the epoch in UTC, so no Calendar or time zone is
		// needed.
		return ((Date)instance).getTime();
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline) {
		if (!(instance instanceof Date)) {
			final Object java = instance.baseValue();
			if (java instanceof Date) {
				return store.execReturnNumeric(ctx, ((Date)java).getTime());
			}
			return ctx.vmRaise("Not a date!");
		}
		return store.execReturnNumeric(ctx, ((Date)instance).getTime());
	}

	@Override
	public boolean execIsConstant() {
		return false;
	}

	@Override
	public Class<? extends Object> execResultClassJava() {
		return Number.class;
	}

	@Override
	public String toString() {
		return "[Function built-in getTime() method]";
	}
}
