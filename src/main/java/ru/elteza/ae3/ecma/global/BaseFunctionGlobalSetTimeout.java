/*
 * Implements setTimeout: the callback is checked as callable, a new process is made from the
 * caller's, and the callback is scheduled to run in it after the delay. The call itself returns
 * undefined at once, and the callback later runs with undefined as its this value and no
 * arguments.
 */
package ru.elteza.ae3.ecma.global;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Function setTimeout(callback, delay) */
public final class BaseFunctionGlobalSetTimeout extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {
	/** Calls the callback once the delay in milliseconds is over, in a process of its own made
	 * in this one. */
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject callback, final BaseObject delay) {
		final BaseFunction function = callback.baseCall();
		// A null from baseCall is raised as a type error before any process is created or anything
		// is scheduled.
		if (function == null) {
			return ctx.vmRaiseType("setTimeout: callback is not a function");
		}
		final ExecProcess process = Exec.createProcess(ctx, "setTimeout");
		// The delay is converted to a Java long before it is passed to the scheduler, so a
		// fractional delay is not kept as a fraction.
		Act.later(process, () -> function.callVE0(process, BaseObject.UNDEFINED), delay.baseToJavaLong());
		return store.execReturnUndefined(ctx);
	}

	@Override
	public String toString() {
		return "[Function built-in global setTimeout(callback, delay)]";
	}
}
