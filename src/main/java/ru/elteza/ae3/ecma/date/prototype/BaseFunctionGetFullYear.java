/*
 * Returns the local-time year of a Date receiver along two routes that must agree. callIJ0 serves
 * direct Java calls and throws IllegalArgumentException on a non-Date. execCallPrepare serves the
 * result-handler path, raises a script error instead and passes the year to the supplied
 * ResultHandler.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Calendar;
import java.util.Date;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Returns the year (4 digits for 4-digit years) of the specified date,
 * according to local time. */
public final class BaseFunctionGetFullYear extends BaseFunctionAbstract implements ExecCallableJava.JavaIntJ0, ExecCallable.ForStore.UseStore0 {

	@Override
	public int callIJ0(final BaseObject instance) {
		if (!(instance instanceof Date)) {
			throw new IllegalArgumentException("Not a date!");
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(((Date)instance).getTime());
		// The year field is returned as the calendar holds it, not shortened to two digits.
		return calendar.get(Calendar.YEAR);
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline) {
		if (!(instance instanceof Date)) {
			// Returning vmRaise's state code rather than throwing keeps the failure on the
			// engine's call-state path.
			return ctx.vmRaise("Not a date!");
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(((Date)instance).getTime());
		// The handler's state code becomes the call's result.
		return store.execReturnNumeric(ctx, calendar.get(Calendar.YEAR));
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
		return "[Function built-in getFullYear() method]";
	}
}
