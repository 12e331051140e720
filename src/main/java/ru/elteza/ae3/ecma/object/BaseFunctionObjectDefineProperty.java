/*
 * Implements Object.defineProperty(object, name, descriptor) in several call shapes that all
 * reduce to BaseNative.defineProperty or vmDefineProperty. Each takes the first argument as the
 * target, converts the second to a string and trims surrounding whitespace, and passes the third
 * as the descriptor. The varargs forms require exactly three arguments and throw otherwise, while
 * the array-based forms fill missing positions with defaults. callNJA returns the helper's result,
 * callVEA and callVEX discard it, and execCallPrepare goes through vmDefineProperty with the
 * ResultHandler.
 */
package ru.elteza.ae3.ecma.object;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseNative;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

public final class BaseFunctionObjectDefineProperty extends BaseFunctionAbstract implements ExecCallableBoth.ExecStoreX {
    
    @Override
    public BaseObject callNJA(final BaseObject instance, final BaseObject... args) {
        
        if (args.length != 3) {
            throw new IllegalArgumentException("3 arguments expected");
        }
        final BaseObject object = args[0];
        // Trimming means a name such as " x " defines the property "x".
        final BasePrimitiveString name = args[1].baseToString().trim();
        final BaseObject description = args[2];
        return BaseNative.defineProperty(object, name, description);
    }

    @Override
    public void callVEA(final ExecProcess ctx, final BaseObject instance, final BaseObject... args) {
        
        if (args.length != 3) {
            // Same strict count as callNJA; two or four arguments throw before anything is
            // defined.
            throw new IllegalArgumentException("3 arguments expected");
        }
        final BaseObject object = args[0];
        final BasePrimitiveString name = args[1].baseToString().trim();
        final BaseObject description = args[2];
        BaseNative.defineProperty(object, name, description);
    }

    @Override
    public void callVEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
        
        final BaseObject object = arguments.baseGetFirst(BaseObject.UNDEFINED);
        // Missing positions take defaults: target UNDEFINED, name BaseString.EMPTY, descriptor
        // UNDEFINED, so a short argument array still reaches defineProperty.
        final BasePrimitiveString name = arguments.baseGet(1, BaseString.EMPTY).baseToString().trim();
        final BaseObject description = arguments.baseGet(2, BaseObject.UNDEFINED);
        BaseNative.defineProperty(object, name, description);
    }

    @Override
    public int execArgumentsAcceptable() {
        
        return 3;
    }

    @Override
    public final int execArgumentsDeclared() {
        
        return 3;
    }

    @Override
    public int execArgumentsMinimal() {
        
        // Minimal, declared and acceptable counts are all 3.
        return 3;
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
        
        final BaseObject object = arguments.baseGetFirst(BaseObject.UNDEFINED);
        final BasePrimitiveString name = arguments.baseGet(1, BaseString.EMPTY).baseToString().trim();
        final BaseObject description = arguments.baseGet(2, BaseObject.UNDEFINED);
        
        // Unlike the void forms, this passes ctx and store so the helper produces the state code
        // and delivers the result.
        return BaseNative.vmDefineProperty(ctx, store, object, name, description);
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
    public String toString() {
        
        return "[Function built-in Object.defineProperty(object, propName, propertyDescriptor)]";
    }
}
