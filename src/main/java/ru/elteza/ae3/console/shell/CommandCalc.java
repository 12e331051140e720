/*
 * A shell command that joins its arguments into one expression, evaluates it, prints the result as
 * source text and returns it as the call result.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.ecma.Ecma;
import ru.elteza.ae3.ecma.global.BaseFunctionGlobalEval;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

class CommandCalc extends AbstractShellCommand {
	@Override
	public CommandCalc clone() {
		return this;
	}
	
	/**
	 * Entry 0 is the command name, so fewer than two entries means no expression, and the manual
	 * is shown with ERROR. The remaining arguments are joined with single spaces, so "calc 1 + 2"
	 * evaluates "1 + 2". A RuntimeException from evaluation goes to vmRaise instead of
	 * propagating.
	 */
	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		final Console console = ctx.getConsole();
		final BaseArray arguments = ctx;
		final int length = arguments.length();
		if (length < 2) {
			console.sendMessage(this.getManual());
			return ExecStateCode.ERROR;
		}
		final StringBuilder expression = new StringBuilder();
		for (int i = 1; i < length; ++i) {
			if (i > 1) {
				expression.append(' ');
			}
			expression.append(Base.getString(arguments, i, ""));
		}
		final BaseObject result;
		try {
			result = BaseFunctionGlobalEval.evaluate(ctx, expression.toString());
		} catch (final RuntimeException e) {
			return ctx.vmRaise(e);
		}
		console.sendMessage(Ecma.toEcmaSource(result, true, 0));
		return ctx.vmSetCallResult(result);
	}
	
	@Override
	public String getDescription() {
		return "expression evaluator";
	}
	
	@Override
	public String getManual() {
		return "Usage: calc <expression>";
	}
	
	@Override
	public String getName() {
		return "calc";
	}
}
