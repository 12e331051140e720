package ru.elteza.ae3.ecma.function;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Function Function(...parameters, body): there is no compiler to make a function of source
 * text, so every call raises an error. */
public final class BaseFunctionFunctionConstructor extends BaseFunctionAbstract implements ExecCallableBoth.ExecStoreX {
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
		return ctx.vmRaise("Function constructor: there is no compiler to make a function of source text");
	}

	@Override
	public String toString() {
		return "[Function built-in Function constructor]";
	}
}
