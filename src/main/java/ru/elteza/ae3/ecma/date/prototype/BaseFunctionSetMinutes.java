/*
 * Implements setMinutes(minutes[, seconds[, millis]]). execCallImpl raises a script error unless
 * the context's receiver is a Date. It sets the passed fields in a local-time Calendar, writes the
 * new instant back into that Date and returns it as a number.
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

public final class BaseFunctionSetMinutes extends BaseFunctionAbstract implements ExecCallableFull {

	@Override
	public int execArgumentsAcceptable() {
		return 3;
	}

	@Override
	public int execArgumentsDeclared() {
		return 3;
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
		// Index of the next optional argument; 0 holds the mandatory minutes, so optional seconds
		// and millis are read from 1 and 2 in that order.
		int firstVariableIndex = 1;
		/** mandatory
		 */
		{
			final BaseObject value = arguments.baseGetFirst(null);
			assert value != null : "NULL java value";
			calendar.set(Calendar.MINUTE, value.baseToJavaInteger());
		}
		/** next optional
		 */
		{
			final BaseObject value = arguments.baseGet(firstVariableIndex++, null);
			// An omitted argument comes back null and leaves its field unchanged: setMinutes(5) on
			// 10:40:30.250 gives 10:05:30.250.
			if (value != null) {
				calendar.set(Calendar.SECOND, value.baseToJavaInteger());
			}
		}
		/** next optional
		 */
		{
			final BaseObject value = arguments.baseGet(firstVariableIndex++, null);
			if (value != null) {
				calendar.set(Calendar.MILLISECOND, value.baseToJavaInteger());
			}
		}
		// Lenient rollover applies when the instant is recomputed: setMinutes(0, 90) on 10:40
		// gives 10:01:30.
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
		return "[Function built-in setMinutes(minutes[, seconds[, millis]]) method]";
	}
}
