/*
 * Implements getDay for script calls: callIJ0 accepts only a java.util.Date receiver, throwing
 * otherwise, and reads its weekday through a Calendar in the JVM's default time zone.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Calendar;
import java.util.Date;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Returns the day of the week(0-6) for the specified date, according to local
 * time. */
public final class BaseFunctionGetDay extends BaseFunctionAbstract implements ExecCallableBoth.JavaIntJ0 {

	@Override
	public int callIJ0(final BaseObject instance) {
		if (!(instance instanceof Date)) {
			throw new IllegalArgumentException("Not a date!");
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(((Date)instance).getTime());
		// Calendar numbers Sunday 1 through Saturday 7, so subtracting one gives 0-6; a Saturday
		// yields 7 - 1 = 6.
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}

	@Override
	public boolean execIsConstant() {
		// Not constant: the answer depends on the receiver and the default zone.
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
		return "[Function built-in getDay() method]";
	}
}
