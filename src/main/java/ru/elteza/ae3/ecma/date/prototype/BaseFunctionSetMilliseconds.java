/*
 * Implements setMilliseconds: callLJ1 replaces the millisecond field of a Date receiver in local
 * time, stores the new instant in that same Date and returns it as epoch milliseconds.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Calendar;
import java.util.Date;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Sets the milliseconds for a specified date according to local time. */
public final class BaseFunctionSetMilliseconds extends BaseFunctionAbstract implements ExecCallableBoth.JavaLongJ1 {

	@Override
	public long callLJ1(final BaseObject instance, final BaseObject millisecondsValue) {
		if (!(instance instanceof Date)) {
			throw new IllegalArgumentException("Not a date!");
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(((Date)instance).getTime());
		assert millisecondsValue != null : "NULL java value";
		// Values outside 0-999 carry into the seconds under the lenient default calendar: 1500 on
		// 12:00:00.000 gives 12:00:01.500, and -1 gives 11:59:59.999.
		calendar.set(Calendar.MILLISECOND, millisecondsValue.baseToJavaInteger());
		// The receiver itself is updated, not a copy.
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
		return "[Function built-in setMilliseconds(millis) method]";
	}
}
