/*
 * Implements the Object constructor called with one argument. Null, undefined or a Java null
 * produce a fresh native object with BaseObject.PROTOTYPE as its prototype. Any other value is
 * returned unchanged, not wrapped. Construction also uses BaseObject.PROTOTYPE, and the function's
 * scope is the global object.
 */
package ru.elteza.ae3.ecma.object;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;

public final class BaseFunctionObjectConstructor extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {
    
    @Override
    public BaseObject baseConstructPrototype() {
        
        return BaseObject.PROTOTYPE;
    }

    @Override
    public BaseObject callNJ1(final BaseObject instance, final BaseObject argument) {
        
        // Java null is checked as well as the script NULL and UNDEFINED singletons, e.g.
        // Object(undefined) yields a new empty object while Object(5) returns 5 itself.
        return (argument == null) || (argument == BaseObject.NULL) || (argument == BaseObject.UNDEFINED) ? new BaseNativeObject( BaseObject.PROTOTYPE )
                : argument;
    }

    @Override
    @Deprecated
    public int execArgumentsMinimal() {
        
        return 0;
    }

    @Override
    public boolean execIsConstant() {
        
        return false;
    }

    @Override
    public Class<? extends Object> execResultClassJava() {
        
        return Object.class;
    }

    @Override
    public BaseObject execScope() {
        
        return ExecProcess.GLOBAL;
    }

    @Override
    public int hashCode() {
        
        return 1;
    }

    @Override
    public String toString() {
        
        return "[Function built-in Object constructor]";
    }
}
