package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

/** A callable that runs in the frame of the process: it reads its arguments from the process
 * (an {@link ExecProcess} is the argument list of the current call) and 'this' from
 * {@link ExecProcess#rb4CT}, and sets its result with the vmSetCallResult methods of the process. */
public interface ExecCallableFull extends ExecCallable {
	/** @param ctx the process, with the arguments of this call
	 * @return the state code: null or NEXT when the result is set
	 * @throws Exception raised as an error in the process */
	ExecStateCode execCallImpl(ExecProcess ctx) throws Exception;

	@Override
	default ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
		final BaseObject thisObject = ctx.rb4CT;
		final BaseArray callArguments = ctx.rb6CA;
		ctx.rb4CT = instance;
		ctx.rb6CA = arguments == ctx ? callArguments : arguments;
		ctx.ra0RB = BaseObject.UNDEFINED;
		ExecStateCode code;
		try {
			code = this.execCallImpl(ctx);
		} catch (final Exception e) {
			code = ctx.vmRaise(e);
		} finally {
			ctx.rb4CT = thisObject;
			ctx.rb6CA = callArguments;
		}
		if (code == null || code == ExecStateCode.NEXT || code == ExecStateCode.RETURN) {
			return store.execReturn(ctx, ctx.ra0RB);
		}
		return code;
	}
}
