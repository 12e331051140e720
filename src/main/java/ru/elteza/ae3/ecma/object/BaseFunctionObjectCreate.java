/*
 * Builds a fresh object whose prototype comes from the first argument. In the two-argument forms,
 * the new object then receives property descriptors from the second argument. Null gives an object
 * with no parent and primitives are rejected. Other values are made native first, so a BaseMap
 * parent backs a BaseNativeObject while any other parent goes through BaseWrapObject. The
 * one-argument forms hand back the bare object, and the two-argument forms pass it to BaseNative
 * for descriptor handling.
 */
package ru.elteza.ae3.ecma.object;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseMapEditable;
import ru.elteza.ae3.base.BaseNative;
import ru.elteza.ae3.base.BaseNativeErrorTypeError;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseWrapObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/**
 * Object.create(proto[, descriptors]). Every entry point applies the same prototype rules. The
 * native calls throw BaseNativeErrorTypeError, while execCallPrepare reports through
 * ctx.vmRaiseType.
 */
public final class BaseFunctionObjectCreate extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {

    /**
     * Single-argument native form, which returns the new object without any descriptor step.
     */
    @Override
    public BaseObject callNJ1(final BaseObject instance, final BaseObject argument1) {
        
        // Null is handled first. It yields an object with no prototype at all instead of an error.
        if (argument1 == BaseObject.NULL) {
            return new BaseNativeObject( null );
        }
        if (argument1.baseIsPrimitive()) {
            throw new BaseNativeErrorTypeError("Object is primitive!");
        }
       
        // After conversion to native form, a BaseMap parent becomes the prototype directly.
        // Anything else is wrapped in BaseWrapObject.
        final BaseObject parent = ExecProcess.vmEnsureNative(argument1);
        return parent instanceof BaseMap ? new BaseNativeObject( parent ) : new BaseWrapObject( parent );
    }

    @Override
    public BaseObject callNJ2(final BaseObject instance, final BaseObject prototype, final BaseObject properties) {
        
        // Assigned once in each branch of the block below that does not throw, so the compiler
        // guarantees that result is set before defineProperties uses it.
        final BaseMapEditable result;
        {
            if (prototype == BaseObject.NULL) {
                result = new BaseNativeObject( null );
            } else if (prototype.baseIsPrimitive()) {
                throw new BaseNativeErrorTypeError("Object is primitive!");
            } else {
                final BaseObject parent = ExecProcess.vmEnsureNative(prototype);
                result = parent instanceof BaseMap ? new BaseNativeObject( parent ) : new BaseWrapObject( parent );
            }
        }
        // Descriptors are applied to the new object only after its prototype is fixed.
        return BaseNative.defineProperties(result, properties);
    }

    /**
     * One argument, the prototype, is required. The descriptors may be left out.
     */
    @Override
    public int execArgumentsMinimal() {

        return 1;
    }

    /**
     * VM counterpart of callNJ1. It delivers through store and raises a type error instead of
     * throwing.
     */
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject argument1) {
        
        if (argument1 == BaseObject.NULL) {
            return store.execReturn( ctx, new BaseNativeObject( null ) );
        }
        if (argument1.baseIsPrimitive()) {
            return ctx.vmRaiseType("Object is primitive!");
        }
        
        final BaseObject parent = ExecProcess.vmEnsureNative(argument1);
        return store.execReturn( ctx, parent instanceof BaseMap ? new BaseNativeObject( parent ) : new BaseWrapObject( parent ) );
    }

    /**
     * VM counterpart of callNJ2. A primitive prototype returns the raise code before any object is
     * built or any descriptor is read.
     */
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject prototype, final BaseObject properties) {
        
        {
            final BaseMapEditable result;

            if (prototype == BaseObject.NULL) {
                result = new BaseNativeObject( null );
            } else if (prototype.baseIsPrimitive()) {
                return ctx.vmRaiseType("Object is primitive!");
            } else {
                final BaseObject parent = ExecProcess.vmEnsureNative(prototype);
                result = parent instanceof BaseMap ? new BaseNativeObject( parent ) : new BaseWrapObject( parent );
            }
            // The result, with descriptors applied, is delivered through store rather than
            // returned directly.
            return BaseNative.vmDefineProperties(ctx, store, result, properties);
        }
    }

    /**
     * Returns false because each call builds a new object, so a result cannot be reused.
     */
    @Override
    public boolean execIsConstant() {
        
        return false;
    }

    /**
     * Every object built here is a BaseNativeObject or a BaseWrapObject, and both are assigned to
     * BaseMapEditable variables above.
     */
    @Override
    public Class<? extends Object> execResultClassJava() {
        
        return BaseMapEditable.class;
    }

    @Override
    public String toString() {
        
        return "[Function built-in Object.create(object[, propertyDescriptors])]";
    }
}
