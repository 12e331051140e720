/*
 * Native one-argument square root, offered through three call paths that each convert the argument
 * with baseToNumber and apply Math.sqrt: a raw double path, a boxed BaseObject path, and an
 * interpreter path that gives the number to a result handler. For example, 9 gives 3.0, and any
 * negative argument gives NaN.
 */
package ru.elteza.ae3.ecma.math;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class BaseFunctionMathSqrt extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

	@Override
	public double callDJ1(final BaseObject instance, final BaseObject arg1) {
		
		return Math.sqrt( arg1.baseToNumber().doubleValue() );
	}

	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject arg1) {
		
		// Base.forDouble boxes the same value that callDJ1 returns, so both paths agree.
		return Base.forDouble( Math.sqrt( arg1.baseToNumber().doubleValue() ) );
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler result, final boolean inline, final BaseObject arg1) {
		
		return result.execReturnNumeric( ctx, Math.sqrt( arg1.baseToNumber().doubleValue() ) );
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
		
		return "[Function built-in Math.sqrt(x)]";
	}
}
