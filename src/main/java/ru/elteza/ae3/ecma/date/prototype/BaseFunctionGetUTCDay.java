/*
 * Implements getUTCDay: like getDay, but the Date receiver's weekday is read in the engine's GMT
 * zone, returning 0 for Sunday to 6 for Saturday.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Calendar;
import java.util.Date;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Returns the day of the week(0-6) for the specified date, according to
 * universal time. */
public final class BaseFunctionGetUTCDay extends BaseFunctionAbstract implements ExecCallableBoth.JavaIntJ0 {

	@Override
	public int callIJ0(final BaseObject instance) {
		if (!(instance instanceof Date)) {
			throw new IllegalArgumentException("Not a date!");
		}
		// The zone can change the answer near midnight: Saturday 23:30 at UTC-05:00 is Sunday
		// 04:30 in GMT, so this returns 0 where getDay there returns 6.
		final Calendar calendar = Calendar.getInstance(Engine.TIMEZONE_GMT);
		calendar.setTimeInMillis(((Date)instance).getTime());
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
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
		return "[Function built-in getUTCDay() method]";
	}
}
