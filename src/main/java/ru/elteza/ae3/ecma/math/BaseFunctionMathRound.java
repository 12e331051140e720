/*
 * Native one-argument Math.round, offered through three call paths that each convert the argument
 * with baseToNumber and apply Math.round, which returns a long. The raw path widens that long to a
 * double, the boxed path wraps it with Base.forLong, and the interpreter path gives it to a result
 * handler. Halves round up, so 2.5 gives 3 and -2.5 gives -2.
 */
package ru.elteza.ae3.ecma.math;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class BaseFunctionMathRound extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

	@Override
	public double callDJ1(final BaseObject instance, final BaseObject arg1) {
		
		return Math.round( arg1.baseToNumber().doubleValue() );
	}

	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject arg1) {
		
		// The value is boxed as a long here, not a double, so the boxed result keeps its integral
		// type; NaN rounds to 0 under Java's Math.round.
		return Base.forLong( Math.round( arg1.baseToNumber().doubleValue() ) );
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler result, final boolean inline, final BaseObject arg1) {
		
		return result.execReturnNumeric( ctx, Math.round( arg1.baseToNumber().doubleValue() ) );
	}

	@Override
	public final boolean execIsConstant() {
		
		return true;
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
		
		return "[Function built-in Math.round(x)]";
	}
}
