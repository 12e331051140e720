package ru.elteza.ae3.ecma.date;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

/** Function Date.UTC(year, month[, date[, hours[, minutes[, seconds[, ms]]]]]) */
public final class BaseFunctionDateUTC extends BaseFunctionAbstract implements ExecCallableBoth.NativeEX {
	/** A month, day, hour and so on out of its range moves the larger units, as in ECMAScript: month
	 * 12 is January of the next year. A year 0 to 99 is 1900 to 1999.
	 *
	 * @param arguments year, month from 0, day of the month from 1 (1 when left out), hours,
	 *            minutes, seconds, milliseconds (0 when left out)
	 * @return the time in milliseconds since the epoch, UTC */
	static long UTC(final BaseArray arguments) {
		final int year = Base.getInt(arguments, 0, 1970);
		return LocalDateTime.of(year >= 0 && year <= 99
			? 1900 + year
			: year, 1, 1, 0, 0).plusMonths(Base.getInt(arguments, 1, 0)).plusDays(Base.getInt(arguments, 2, 1) - 1L).plusHours(Base.getInt(arguments, 3, 0))
				.plusMinutes(Base.getInt(arguments, 4, 0)).plusSeconds(Base.getInt(arguments, 5, 0)).toInstant(ZoneOffset.UTC).toEpochMilli() + Base.getInt(arguments, 6, 0);
	}

	@Override
	public BaseObject callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
		return Base.forLong(BaseFunctionDateUTC.UTC(arguments));
	}

	@Override
	public String toString() {
		return "[Function built-in Date.UTC(year, month[, date[, hours[, minutes[, seconds[, ms]]]]])]";
	}
}
