/*
 * Function object published as the global EvalError. It wires in the shared
 * BaseFunctionEvalErrorConstructor.INSTANCE as its constructor, and its plain call path, callNJ0,
 * always throws UnsupportedOperationException.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseFunctionWithConstructorAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionEvalErrorFunction extends BaseFunctionWithConstructorAbstract implements ExecCallableBoth.NativeJ0 {
    public BaseFunctionEvalErrorFunction() {
        // Every EvalError function built here shares this single constructor object.
        super(BaseFunctionEvalErrorConstructor.INSTANCE);
    }

    /**
     * Calling it without construction is refused instead of creating an error.
     */
    public BaseObject callNJ0(final BaseObject thisObject) {

        throw new UnsupportedOperationException("EvalError constructor called as a function!");
    }

    public boolean execIsConstant() {

        return false;
    }

    public Class<? extends Object> execResultClassJava() {

        return Object.class;
    }

    @Override
    public String toString() {

        return "[Function built-in EvalError function]";
    }
}
