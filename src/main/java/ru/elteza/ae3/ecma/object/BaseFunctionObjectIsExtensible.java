/*
 * Implements Object.isExtensible for one argument. Primitives are rejected with a TypeError
 * exception. Any other value reports its own baseIsExtensible flag as the shared TRUE or FALSE
 * singleton, and the Java result type is Boolean.
 */
package ru.elteza.ae3.ecma.object;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveBoolean;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionObjectIsExtensible extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

    @Override
    public BasePrimitiveBoolean callNJ1(final BaseObject instance, final BaseObject argument) {

        // A number or string argument throws rather than returning false.
        if (argument.baseIsPrimitive()) {
            throw new IllegalArgumentException("TypeError");
        }
        return argument.baseIsExtensible() ? BaseObject.TRUE : BaseObject.FALSE;
    }

    @Override
    public boolean execIsConstant() {

        return false;
    }

    @Override
    public Class<? extends Boolean> execResultClassJava() {
        
        return Boolean.class;
    }

    @Override
    public String toString() {

        return "[Function built-in Object.isExtensible(object)]";
    }
}
