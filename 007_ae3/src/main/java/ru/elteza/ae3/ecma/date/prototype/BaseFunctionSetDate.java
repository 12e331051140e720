/*
 * Sets the day of the month of the Date in ctx.rb4CT from the one required argument, working in
 * the JVM default time zone. The Date is changed in place, and the new millisecond time is also
 * returned as the call result.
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

public final class BaseFunctionSetDate extends BaseFunctionAbstract 
implements ExecCallableFull {
	@Override
	public int execArgumentsAcceptable() {
		return 1;
	}

	@Override
	public int execArgumentsDeclared() {
		return 1;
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
		// Loading the Calendar from the date first keeps year, month and time of day as they were,
		// so only the day field is replaced.
		calendar.setTimeInMillis(date.getTime());
		{
			final BaseArray list = ctx;
			final BaseObject dateOfMonth = list.baseGetFirst(null);
			assert dateOfMonth != null : "NULL java value";
			// Calendar is lenient by default, so an out-of-range day rolls over: 32 in a 31-day
			// month becomes the 1st of the next month, and 0 becomes the last day of the previous
			// month.
			calendar.set(Calendar.DAY_OF_MONTH, dateOfMonth.baseToJavaInteger());
		}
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
		return "[Function built-in setDate(date) method]";
	}
}
