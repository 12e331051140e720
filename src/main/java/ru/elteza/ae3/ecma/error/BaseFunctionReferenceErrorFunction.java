/*
 * Function object published as the global ReferenceError. It passes the shared
 * BaseFunctionReferenceErrorConstructor.INSTANCE to its superclass as constructor, and its plain
 * call path, callNJ0, always throws UnsupportedOperationException.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseFunctionWithConstructorAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionReferenceErrorFunction extends BaseFunctionWithConstructorAbstract implements ExecCallableBoth.NativeJ0 {
    public BaseFunctionReferenceErrorFunction() {
        // Every ReferenceError function built here shares this constructor object.
        super(BaseFunctionReferenceErrorConstructor.INSTANCE);
    }

    /**
     * Rejects a call made without construction; no error object is built.
     */
    public BaseObject callNJ0(final BaseObject thisObject) {

        throw new UnsupportedOperationException("ReferenceError constructor called as a function!");
    }

    public boolean execIsConstant() {

        return false;
    }

    public Class<? extends Object> execResultClassJava() {

        return Object.class;
    }

    @Override
    public String toString() {

        return "[Function built-in ReferenceError function]";
    }
}
