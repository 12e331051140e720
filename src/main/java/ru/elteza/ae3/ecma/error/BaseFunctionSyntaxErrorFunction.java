/*
 * Function object published as the global SyntaxError. It installs the shared
 * BaseFunctionSyntaxErrorConstructor.INSTANCE as its constructor, and its plain call path,
 * callNJ0, always throws UnsupportedOperationException.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseFunctionWithConstructorAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionSyntaxErrorFunction extends BaseFunctionWithConstructorAbstract implements ExecCallableBoth.NativeJ0 {
    public BaseFunctionSyntaxErrorFunction() {
        // All SyntaxError functions built here share this single constructor object.
        super(BaseFunctionSyntaxErrorConstructor.INSTANCE);
    }

    /**
     * A plain call without construction is refused instead of yielding an error.
     */
    public BaseObject callNJ0(final BaseObject thisObject) {

        throw new UnsupportedOperationException("SyntaxError constructor called as a function!");
    }

    public boolean execIsConstant() {

        return false;
    }

    public Class<? extends Object> execResultClassJava() {

        return Object.class;
    }

    @Override
    public String toString() {

        return "[Function built-in SyntaxError function]";
    }
}
