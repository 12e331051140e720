/*
 * Reads the calendar year of a Date in the JVM default time zone through two entry points that
 * share the same steps. callIJ0 returns a Java int and throws IllegalArgumentException for a
 * non-Date. execCallPrepare hands the year to the given ResultHandler as a number and raises a
 * script error through ctx instead.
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

/**
 * @category Date Built-ins
 */
public final class BaseFunctionGetFullYear extends BaseFunctionAbstract
implements ExecCallableJava.JavaIntJ0, ExecCallable.ForStore.UseStore0 {
	@Override
	public int callIJ0(final BaseObject instance) {
		if (!(instance instanceof Date)) {
			throw new IllegalArgumentException("Not a date!");
		}
		final Date date = (Date) instance;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		return calendar.get(Calendar.YEAR);
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline) {
		if (!(instance instanceof Date)) {
			return ctx.vmRaise("Not a date!");
		}
		final Date date = (Date) instance;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		// Same computation as callIJ0; keep the two in step, since only the way the result or
		// failure is delivered differs.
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
