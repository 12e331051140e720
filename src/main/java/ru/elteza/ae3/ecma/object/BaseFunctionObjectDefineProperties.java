/*
 * Applies property descriptors to an object the caller already holds, without creating any object
 * here. All validation and copying is done inside BaseNative.defineProperties or
 * vmDefineProperties, and the target is passed on exactly as received.
 */
package ru.elteza.ae3.ecma.object;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseMapEditable;
import ru.elteza.ae3.base.BaseNative;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/**
 * Object.defineProperties(object, descriptors). Both paths delegate to BaseNative; the VM path
 * hands its result to store.
 */
public final class BaseFunctionObjectDefineProperties extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {
    
    /**
     * Returns whatever BaseNative.defineProperties returns for this target and these descriptors.
     */
    @Override
    public BaseObject callNJ2(final BaseObject instance, final BaseObject object, final BaseObject properties) {
        
        return BaseNative.defineProperties( object, properties );
    }

    /**
     * Only the target is required; the descriptor argument may be omitted.
     */
    @Override
    public int execArgumentsMinimal() {
        
        return 1;
    }

    /**
     * Returns the state code from BaseNative.vmDefineProperties unchanged, so any error raised
     * there reaches the caller as is.
     */
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject object, final BaseObject properties) {
        
        return BaseNative.vmDefineProperties(ctx, store, object, properties);
    }

    /**
     * Returns false because each call may change its target object.
     */
    @Override
    public boolean execIsConstant() {
        
        return false;
    }

    @Override
    public Class<? extends Object> execResultClassJava() {
        
        return BaseMapEditable.class;
    }

    @Override
    public String toString() {
        
        return "[Function built-in Object.defineProperties(object[, propertyDescriptors])]";
    }
}
