/*
 * Supplies the argument object that array iteration passes to a script callback, reusing one
 * instance across every element. ArrayXX holds the source and the this-argument, plus the current
 * value and index, which nextCall updates just before invoking the callee with itself as the
 * arguments. Array3X exposes these as three positional arguments (value, index, source) and copies
 * them into an ExecArgumentsList3 when a detached or native array is needed. Subclasses still
 * supply nextResult and getFinalResult.
 */
package ru.elteza.ae3.ecma.array.prototype;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecArguments;
import ru.elteza.ae3.exec.ExecArgumentsAbstractList;
import ru.elteza.ae3.exec.ExecArgumentsList3;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

abstract class IterationArgumentsAbstract extends ExecArgumentsAbstractList implements IterationArguments {
    /**
     * Value and index are overwritten for each element, so a copy from toDetached is what stays
     * stable once the next nextCall runs.
     */
    abstract static class ArrayXX extends IterationArgumentsAbstract implements ExecArguments.NeedsDetachment {

        ArrayXX(final BaseObject source, final BaseFunction callee, final BaseObject thisArg) {
            super(callee);
            this.source = source;
            this.thisArg = thisArg;
        }

        /**
         * Stores the current value and index, then calls the callee with this
         * object as its arguments.
         */
        @Override
        public final ExecStateCode nextCall(
                final ExecProcess ctx,
                final ResultHandler store,
                final BaseObject value,
                final BasePrimitiveNumber offset,
                final boolean checkExtended) {
            // These must be set before execCallPrepare, because the callee reads its arguments
            // from this same object.
            this.value = value;
            this.index = offset;
            // The stored thisArg becomes the callee's receiver, and this object is passed as its
            // arguments.
            return this.callee.execCallPrepare(ctx, this.thisArg, store, checkExtended, this);
        }

        public final BaseObject source;

        public final BaseObject thisArg;

        public BasePrimitiveNumber index;

        public BaseObject value;
    }

    abstract static class Array3X extends ArrayXX {

        Array3X(final BaseObject source, final BaseFunction callee, final BaseObject thisArg) {
            super(source, callee, thisArg);
        }

        @Override
        public final BaseObject baseGet(final int index, final BaseObject defaultValue) {
            // Positions follow the callback order value, index, source; any index beyond 2 returns
            // the caller's default.
            switch (index) {
                case 0 :
                    return this.value;
                case 1 :
                    return this.index;
                case 2 :
                    return this.source;
                default :
                    return defaultValue;
            }
        }

        @Override
        public final int length() {
            return 3;
        }

        @Override
        public final BaseArray toDetached(final ExecProcess ctx) {
            // Snapshot of the current three values, unaffected by later nextCall updates.
            return new ExecArgumentsList3(this.value, this.index, this.source);
        }

        @Override
        public final BaseArray toNative() {
            return new ExecArgumentsList3(this.value, this.index, this.source);
        }
    }

    IterationArgumentsAbstract(final BaseFunction callee) {
        this.callee = callee;
    }

    @Override
    public abstract BaseObject baseGet(final int index, BaseObject defaultValue);

    @Override
    public Object get(final int index) {
        // Unwraps to a Java value, reading UNDEFINED for positions outside 0 to 2.
        return baseGet(index, BaseObject.UNDEFINED).baseValue();
    }

    @Override
    public abstract int length();

    @Override
    public abstract ExecStateCode nextCall(
            final ExecProcess ctx,
            final ResultHandler store,
            final BaseObject value,
            final BasePrimitiveNumber offset,
            final boolean checkExtend);

    public ExecStateCode vmPropertyRead(
            final ExecProcess ctx,
            final int index,
            final BaseObject originalIfKnown,
            final BaseObject defaultValue,
            final ResultHandler store) {
        // Property reads complete at once by handing the positional value straight to the store.
        return store.execReturn(ctx, baseGet(index, defaultValue));
    }

    public final BaseFunction callee;
}
