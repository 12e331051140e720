/*
 * Math.random with an optional bound, where every draw comes from the current thread's
 * ThreadLocalRandom, so concurrent callers do not share one generator. With no argument, or with
 * undefined, each path returns a uniform double in [0, 1). With a bound, the boxed and interpreter
 * one-argument paths convert it to a Java int and draw an integer from zero up to that bound.
 */
package ru.elteza.ae3.ecma.math;

import java.util.concurrent.ThreadLocalRandom;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class BaseFunctionMathRandom extends BaseFunctionAbstract implements ExecCallableJava.NativeJ1, ExecCallable.ForStore.UseStore1 {

	@Override
	public double callDJ0(final BaseObject instance) {
		
		return ThreadLocalRandom.current().nextDouble();
	}

	@Override
	public BaseObject callNJ0(final BaseObject instance) {
		
		return Base.forDouble( ThreadLocalRandom.current().nextDouble() );
	}

	@Override
	public BaseObject callNJ1(final BaseObject instance, final BaseObject arg1) {
		
		// with an argument, returns an integer below that bound
		if (arg1 == BaseObject.UNDEFINED) {
			return Base.forDouble( ThreadLocalRandom.current().nextDouble() );
		}
		// Example: a bound of 10 gives one of 0 through 9, boxed as an integer; nextInt throws
		// IllegalArgumentException for a bound of zero or below.
		return Base.forInteger( ThreadLocalRandom.current().nextInt( arg1.baseToJavaInteger() ) );
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject source, final ResultHandler result, final boolean inline) {
		
		return result.execReturnNumeric( ctx, ThreadLocalRandom.current().nextDouble() );
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject source, final ResultHandler result, final boolean inline, final BaseObject arg1) {
		
		// Undefined is the same as a call with no argument, so the result matches the
		// zero-argument overload.
		if (arg1 == BaseObject.UNDEFINED) {
			return result.execReturnNumeric( ctx, ThreadLocalRandom.current().nextDouble() );
		}
		return result.execReturnNumeric( ctx, ThreadLocalRandom.current().nextInt( arg1.baseToJavaInteger() ) );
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
		
		return "[Function built-in Math.random()]";
	}
}
