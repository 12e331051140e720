/*
 * Function object published as the global TypeError. Its constructor slot is the shared
 * BaseFunctionTypeErrorConstructor.INSTANCE, and its plain call path, callNJ0, always throws
 * UnsupportedOperationException.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseFunctionWithConstructorAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionTypeErrorFunction extends BaseFunctionWithConstructorAbstract implements ExecCallableBoth.NativeJ0 {
    public BaseFunctionTypeErrorFunction() {
        // Every TypeError function built here shares this one constructor object.
        super(BaseFunctionTypeErrorConstructor.INSTANCE);
    }

    /**
     * A call made without construction is rejected and produces no error object.
     */
    public BaseObject callNJ0(final BaseObject thisObject) {

        throw new UnsupportedOperationException("TypeError constructor called as a function!");
    }

    public boolean execIsConstant() {

        return false;
    }

    public Class<? extends Object> execResultClassJava() {

        return Object.class;
    }

    @Override
    public String toString() {

        return "[Function built-in TypeError function]";
    }
}
