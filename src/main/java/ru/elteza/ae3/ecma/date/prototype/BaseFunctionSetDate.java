/*
 * Implements setDate: callLJ1 replaces the day of month of a Date receiver in local time, stores
 * the new instant back into that same Date and returns it as epoch milliseconds.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Calendar;
import java.util.Date;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Sets the day of the month for a specified date according to local time. */
public final class BaseFunctionSetDate extends BaseFunctionAbstract implements ExecCallableBoth.JavaLongJ1 {

	@Override
	public long callLJ1(final BaseObject instance, final BaseObject dayValue) {
		if (!(instance instanceof Date)) {
			throw new IllegalArgumentException("Not a date!");
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(((Date)instance).getTime());
		assert dayValue != null : "NULL java value";
		// Calendar is lenient by default, so out-of-range days roll over: day 31 on an April date
		// gives 1 May, and day 0 gives the last day of the previous month.
		calendar.set(Calendar.DAY_OF_MONTH, dayValue.baseToJavaInteger());
		final long time = calendar.getTimeInMillis();
		((Date)instance).setTime(time);
		return time;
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
	public BaseObject execScope() {
		return ExecProcess.GLOBAL;
	}

	@Override
	public String toString() {
		return "[Function built-in setDate(date) method]";
	}
}
