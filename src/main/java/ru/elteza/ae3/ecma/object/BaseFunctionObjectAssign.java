/*
 * Implements Object.assign. It copies the own enumerable properties of each source, left to right,
 * onto the first argument, and that argument is also the returned value. The executor picks an
 * execCallPrepare overload by argument count. Zero arguments raise a type error, one returns the
 * target unchanged, two do a single copy, and the array form loops over any count. Results go back
 * through the supplied ResultHandler, not as a Java return value.
 */
package ru.elteza.ae3.ecma.object;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

public final class BaseFunctionObjectAssign extends BaseFunctionAbstract implements ExecCallableBoth.ExecStoreX {

    
    @Override
    public int execArgumentsAcceptable() {
        
        // No upper limit on sources; the array-based overload handles any count.
        return Integer.MAX_VALUE;
    }

    @Override
    public final int execArgumentsDeclared() {
        
        // Declared arity is the target plus one source, matching the two-argument overload.
        return 2;
    }

    @Override
    public int execArgumentsMinimal() {
        
        return 1;
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline) {
        
        return ctx.vmRaiseType("Object.assign requires an argument");
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseArray arguments) {
        
        // Index 0 is the target. A missing first element falls back to UNDEFINED.
        final BaseObject object = arguments.baseGetFirst(BaseObject.UNDEFINED);
        // Sources start at index 1 and are applied in order, e.g. with length 3, index 1 is copied
        // and then index 2.
        for (int i = arguments.length(), index = 1; index < i; ++index) {
            object.baseDefineImportOwnEnumerable(arguments.baseGet(index, BaseObject.UNDEFINED));
        }
        return store.execReturn(ctx, object);
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject target) {
        
        // no sources: the target is returned as is
        return store.execReturn(ctx, target);
    }

    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject target, final BaseObject source) {
        
        target.baseDefineImportOwnEnumerable(source);
        
        return store.execReturn(ctx, target);
    }

    @Override
    public boolean execIsConstant() {
        
        // Not constant because each call changes the target object.
        return false;
    }

    @Override
    public Class<? extends Object> execResultClassJava() {
        
        return BaseObject.class;
    }

    @Override
    public String toString() {
        
        return "[Function built-in Object.assign(target, ...sources)]";
    }
}
