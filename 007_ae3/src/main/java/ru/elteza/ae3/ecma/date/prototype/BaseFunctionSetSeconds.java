/*
 * Replaces the seconds of the Date in ctx.rb4CT and, when a second argument is passed, its
 * milliseconds, through a Calendar in the JVM default zone. The Date is updated in place and the
 * new millisecond time becomes the call result.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Calendar;
import java.util.Date;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

public final class BaseFunctionSetSeconds extends BaseFunctionAbstract 
implements ExecCallableFull {
	@Override
	public int execArgumentsAcceptable() {
		return 2;
	}

	@Override
	public int execArgumentsDeclared() {
		return 2;
	}

	@Override
	public int execArgumentsMinimal() {
		return 1;
	}
	
	public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {
		assert ctx != null : "NULL context";
		final BaseObject candidate = ctx.rb4CT;
		if (!(candidate instanceof Date)) {
			return ctx.vmRaise("Not a date!");
		}
		final Date date = (Date) candidate;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		{
			final BaseArray list = ctx;
			final BaseObject seconds = list.baseGetFirst(null);
			assert seconds != null : "NULL java value";
			// With the lenient Calendar, 60 seconds becomes second 0 of the next minute, and -1
			// becomes second 59 of the previous one.
			calendar.set(Calendar.SECOND, seconds.baseToJavaInteger());
			final BaseObject millis = list.baseGet(1, null);
			// Without a millis argument, the milliseconds loaded from the date stay as they were.
			if (millis != null) {
				calendar.set(Calendar.MILLISECOND, millis.baseToJavaInteger());
			}
		}
		// getTimeInMillis recomputes from the set fields, applying any rollover, before the value
		// is written back into the shared Date.
		final long timeInMillis = calendar.getTimeInMillis();
		date.setTime(timeInMillis);
		return ctx.vmSetCallResultNumeric(timeInMillis);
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
		return "[Function built-in setSeconds(sec[, millis]) method]";
	}
}
