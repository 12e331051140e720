/*
 * Returns the day of the week of the Date held in ctx.rb4CT as a number from 0 to 6. It reads the
 * day through a Calendar in the JVM default time zone, and any other value is raised as a script
 * error.
 */
package ru.elteza.ae3.ecma.date.prototype;

import java.util.Calendar;
import java.util.Date;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

public final class BaseFunctionGetDay extends BaseFunctionAbstract 
implements ExecCallableFull {
	@Override
	public String toString() {
		return "[Function built-in getDay() method]";
	}

	@Override
	public int execArgumentsAcceptable() {
		return 0;
	}

	@Override
	public int execArgumentsDeclared() {
		return 0;
	}

	@Override
	public int execArgumentsMinimal() {
		return 0;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {
		assert ctx != null : "NULL context";
		final BaseObject candidate = ctx.rb4CT;
		// Only a Date is handled; any other value ends the call with a raised "Not a date!" error,
		// not a Java exception.
		if (!(candidate instanceof Date)) {
			return ctx.vmRaise("Not a date!");
		}
		final Date date = (Date) candidate;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date.getTime());
		// Calendar numbers SUNDAY as 1 through SATURDAY as 7, so subtracting one makes Sunday 0; a
		// Wednesday gives 4 - 1 = 3.
		return ctx.vmSetCallResultNumeric(calendar.get(Calendar.DAY_OF_WEEK) - 1);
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
}
