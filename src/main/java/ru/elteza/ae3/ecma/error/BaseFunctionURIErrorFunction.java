/*
 * Function object published as the global URIError. It hands the shared
 * BaseFunctionURIErrorConstructor.INSTANCE to its superclass as constructor, and its plain call
 * path, callNJ0, always throws UnsupportedOperationException.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseFunctionWithConstructorAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionURIErrorFunction extends BaseFunctionWithConstructorAbstract implements ExecCallableBoth.NativeJ0 {
    public BaseFunctionURIErrorFunction() {
        // All URIError functions built here share this constructor object.
        super(BaseFunctionURIErrorConstructor.INSTANCE);
    }

    /**
     * A plain call without construction is refused, so no error object is made.
     */
    public BaseObject callNJ0(final BaseObject thisObject) {

        throw new UnsupportedOperationException("URIError constructor called as a function!");
    }

    public boolean execIsConstant() {

        return false;
    }

    public Class<? extends Object> execResultClassJava() {

        return Object.class;
    }

    @Override
    public String toString() {

        return "[Function built-in URIError function]";
    }
}
