/*
 * Implements getUTCFullYear: callIJ0 requires a Date receiver, throwing otherwise, and reads its
 * year from a Calendar set to the engine's GMT zone.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Calendar;
import java.util.Date;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Returns the year (4 digits for 4-digit years) of the specified date,
 * according to universal time. */
public final class BaseFunctionGetUTCFullYear extends BaseFunctionAbstract implements ExecCallableBoth.JavaIntJ0 {

	@Override
	public int callIJ0(final BaseObject instance) {
		if (!(instance instanceof Date)) {
			throw new IllegalArgumentException("Not a date!");
		}
		// Around New Year the zone matters: 31 December 22:00 at UTC-05:00 is already 1 January
		// 03:00 in GMT, so this returns the following year while local getFullYear does not.
		final Calendar calendar = Calendar.getInstance(Engine.TIMEZONE_GMT);
		calendar.setTimeInMillis(((Date)instance).getTime());
		return calendar.get(Calendar.YEAR);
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
		return "[Function built-in getUTCFullYear() method]";
	}
}
