/*
 * Implements setSeconds(sec[, millis]) for script calls. execCallImpl raises a script error unless
 * the context's receiver is a Date. It sets seconds and, if passed, milliseconds in a local-time
 * Calendar, then writes the new instant back into that Date and returns it as a number.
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

public final class BaseFunctionSetSeconds extends BaseFunctionAbstract implements ExecCallableFull {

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
		final BaseObject thisObject = ctx.rb4CT;
		if (!(thisObject instanceof Date)) {
			return ctx.vmRaise("Not a date!");
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(((Date)thisObject).getTime());
		final BaseArray arguments = ctx;
		// Index 0 holds the mandatory seconds, so the optional milliseconds are read from index 1.
		int firstVariableIndex = 1;
		/** mandatory
		 */
		{
			final BaseObject value = arguments.baseGetFirst(null);
			assert value != null : "NULL java value";
			calendar.set(Calendar.SECOND, value.baseToJavaInteger());
		}
		/** next optional
		 */
		{
			final BaseObject value = arguments.baseGet(firstVariableIndex++, null);
			// Omitted millis leave the field as is: setSeconds(5) on 08:00:59.700 gives
			// 08:00:05.700.
			if (value != null) {
				calendar.set(Calendar.MILLISECOND, value.baseToJavaInteger());
			}
		}
		// Out-of-range values roll over when the instant is recomputed: setSeconds(61) on 08:00:30
		// gives 08:01:01.
		final long time = calendar.getTimeInMillis();
		((Date)thisObject).setTime(time);
		return ctx.vmSetCallResultNumeric(time);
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
