/*
 * Supplies random numbers from ThreadLocalRandom.current(), so each thread draws from its own
 * generator without a shared lock. With no argument, or with an argument identical to
 * BaseObject.UNDEFINED, the result is a double in [0, 1). Any other argument is turned into a Java
 * int by baseToJavaInteger and used as an exclusive upper bound, which gives an integer in [0, n).
 * Both the zero-argument and the one-argument variants exist as direct calls (callDJ0, callNJ0,
 * callNJ1) and as execCallPrepare overloads that write into a ResultHandler.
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

final class BaseFunctionMathRandom extends BaseFunctionAbstract
        implements
        ExecCallableJava.NativeJ1,
        ExecCallable.ForStore.UseStore1 {
    BaseFunctionMathRandom() {

        // empty
    }

    @Override
    public double callDJ0(final BaseObject instance) {
        return ThreadLocalRandom.current().nextDouble();
    }

    @Override
    public BaseObject callNJ0(final BaseObject instance) {
        return Base.forDouble(ThreadLocalRandom.current().nextDouble());
    }

    @Override
    public BaseObject callNJ1(final BaseObject instance, final BaseObject argument) {
        // The check compares by identity, so only the UNDEFINED singleton takes the double path;
        // with an argument of 6, for example, the result is one of 0 to 5, wrapped by
        // Base.forInteger.
        if (argument == BaseObject.UNDEFINED) {
            return Base.forDouble(ThreadLocalRandom.current().nextDouble());
        }
        // nextInt throws IllegalArgumentException when the bound is zero or negative, so an
        // argument that converts to 0 or less fails here instead of returning a value.
        return Base.forInteger(ThreadLocalRandom.current().nextInt(argument.baseToJavaInteger()));
    }

    @Override
    public ExecStateCode execCallPrepare(
            final ExecProcess ctx,
            final BaseObject instance,
            final ResultHandler store,
            final boolean inline) {
        return store.execReturnNumeric(ctx, ThreadLocalRandom.current().nextDouble());
    }

    @Override
    public ExecStateCode execCallPrepare(
            final ExecProcess ctx,
            final BaseObject instance,
            final ResultHandler store,
            final boolean inline,
            final BaseObject argument) {
        // This branches the same way as callNJ1, so the direct path and the store path return the
        // same kind of number for the same argument.
        if (argument == BaseObject.UNDEFINED) {
            return store.execReturnNumeric(ctx, ThreadLocalRandom.current().nextDouble());
        }
        return store.execReturnNumeric(ctx, ThreadLocalRandom.current().nextInt(argument.baseToJavaInteger()));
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
        return "[Function built-in Math.random()]";
    }
}
