/*
 * Function object published as the global RangeError. Its constructor slot holds the shared
 * BaseFunctionRangeErrorConstructor.INSTANCE, and its plain call path, callNJ0, always throws
 * UnsupportedOperationException.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseFunctionWithConstructorAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionRangeErrorFunction extends BaseFunctionWithConstructorAbstract implements ExecCallableBoth.NativeJ0 {
    public BaseFunctionRangeErrorFunction() {
        // All RangeError functions built here share one constructor object.
        super(BaseFunctionRangeErrorConstructor.INSTANCE);
    }

    /**
     * A plain call without construction is rejected, so no error object results.
     */
    public BaseObject callNJ0(final BaseObject thisObject) {

        throw new UnsupportedOperationException("RangeError constructor called as a function!");
    }

    public boolean execIsConstant() {

        return false;
    }

    public Class<? extends Object> execResultClassJava() {

        return Object.class;
    }

    @Override
    public String toString() {

        return "[Function built-in RangeError function]";
    }
}
