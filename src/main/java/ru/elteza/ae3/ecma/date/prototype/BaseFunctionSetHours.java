/*
 * Implements setHours for script calls. execCallImpl takes the receiver from the context and
 * raises a script error unless it is a Date. It applies the passed fields to a local-time
 * Calendar, writes the new instant back into that Date and returns it as a number.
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

public final class BaseFunctionSetHours extends BaseFunctionAbstract implements ExecCallableFull {

	@Override
	public int execArgumentsAcceptable() {
		return 4;
	}

	@Override
	public int execArgumentsDeclared() {
		return 4;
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
		// Index of the next optional argument; it starts at 1 because index 0 is the hours read by
		// baseGetFirst, and each block advances it, so the blocks must keep this order.
		int firstVariableIndex = 1;
		/** mandatory
		 */
		{
			final BaseObject value = arguments.baseGetFirst(null);
			assert value != null : "NULL java value";
			calendar.set(Calendar.HOUR_OF_DAY, value.baseToJavaInteger());
		}
		/** next optional
		 */
		{
			final BaseObject value = arguments.baseGet(firstVariableIndex++, null);
			// A null from baseGet means the argument was omitted and the field keeps its value:
			// setHours(9) on 14:25:10.500 gives 09:25:10.500.
			if (value != null) {
				calendar.set(Calendar.MINUTE, value.baseToJavaInteger());
			}
		}
		/** next optional
		 */
		{
			final BaseObject value = arguments.baseGet(firstVariableIndex++, null);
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
		// The instant is recomputed once from all set fields; under the lenient default,
		// setHours(10, 75) yields 11:15.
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
		return "[Function built-in setHours(hours[, minutes[, seconds[, millis]]]) method]";
	}
}
