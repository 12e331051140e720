/*
 * Exposes Java's Math.floor as a script built-in. Each of the three call paths converts the single
 * argument with baseToNumber().doubleValue() and applies the same operation, so they agree on
 * every input. callDJ1 returns the raw double, callNJ1 wraps it with Base.forDouble, and
 * execCallPrepare hands it to the ResultHandler's execReturnNumeric.
 */
package ru.elteza.ae3.ecma.math;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class BaseFunctionMathFloor extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {
    BaseFunctionMathFloor() {

        // empty
    }

    @Override
    public double callDJ1(final BaseObject instance, final BaseObject x) {
        // Math.floor rounds toward negative infinity: 2.7 gives 2.0 and -2.3 gives -3.0, while
        // NaN, the infinities and both zeros pass through unchanged.
        return Math.floor(x.baseToNumber().doubleValue());
    }

    @Override
    public BaseObject callNJ1(final BaseObject instance, final BaseObject x) {
        return Base.forDouble(Math.floor(x.baseToNumber().doubleValue()));
    }

    @Override
    public ExecStateCode execCallPrepare(
            final ExecProcess ctx,
            final BaseObject instance,
            final ResultHandler store,
            final boolean inline,
            final BaseObject x) {
        return store.execReturnNumeric(ctx, Math.floor(x.baseToNumber().doubleValue()));
    }

    @Override
    public final boolean execIsConstant() {
        return true;
    }

    /**
     * @return class of the values produced by this thing during invocations, may
     *         return {@link Object} for unpredictable output, never returns null.
     */
    @Override
    public Class<? extends Object> execResultClassJava() {
        return Number.class;
    }

    @Override
    public String toString() {
        return "[Function built-in Math.floor(x)]";
    }
}
