/*
 * Function object published as the global Error. Its constructor slot is the shared
 * BaseFunctionErrorConstructor.INSTANCE. Its plain call path, callNJ0, always fails with
 * UnsupportedOperationException.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseFunctionWithConstructorAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionErrorFunction extends BaseFunctionWithConstructorAbstract implements ExecCallableBoth.NativeJ0 {
    public BaseFunctionErrorFunction() {
        // Passes the singleton constructor, so every Error function built here shares one
        // constructor object.
        super(BaseFunctionErrorConstructor.INSTANCE);
    }

    /**
     * A plain call without construction is rejected outright and no error object is produced.
     */
    public BaseObject callNJ0(final BaseObject thisObject) {

        throw new UnsupportedOperationException("Error constructor called as a function!");
    }

    public boolean execIsConstant() {

        return false;
    }

    public Class<? extends Object> execResultClassJava() {

        return Object.class;
    }

    @Override
    public String toString() {

        return "[Function built-in Error function]";
    }
}
