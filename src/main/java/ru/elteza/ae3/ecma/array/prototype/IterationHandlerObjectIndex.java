/*
 * Steps through a generic object's numeric keys as a result handler, following the same loop as
 * the array-index handler. After each callback call completes, execReturn passes the value in
 * ra0RB to nextResult. It then turns the next index into a number and reads the property named by
 * that number's string form. Missing properties are skipped. REPEAT re-registers this handler,
 * while BREAK or reaching length delivers getFinalResult to the outer store.
 */
package ru.elteza.ae3.ecma.array.prototype;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class IterationHandlerObjectIndex implements ResultHandler.UseRB {

    IterationHandlerObjectIndex(
            final BaseObject source,
            final int index,
            final int length,
            final ResultHandler store,
            final IterationArguments callback) {
        this.source = source;
        this.index = index;
        this.length = length;
        this.store = store;
        this.callback = callback;
    }

    @Override
    public ExecStateCode execReturn(final ExecProcess ctx) {
        for (;;) {
            {
                final ExecStateCode state = this.callback.nextResult(ctx, ctx.ra0RB);
                if (state == null) {
                    // null - do nothing at all
                } else if (state == ExecStateCode.BREAK) {
                    // A BREAK from nextResult stops before any further property is read.
                    return this.store.execReturn(ctx, this.callback.getFinalResult());
                }
            }
            BasePrimitiveNumber index;
            BaseObject value;
            // skip missing properties
            do {
                // Index is pre-incremented, so it always holds the last key already handled.
                if (++this.index < this.length) {
                    // The number's string form is the property key, so index 3 reads property "3";
                    // the same number object is kept and passed on as the callback's index
                    // argument.
                    value = this.source.baseGet((index = Base.forInteger(this.index)).baseToString(), null);
                    continue;
                }
                return this.store.execReturn(ctx, this.callback.getFinalResult());
            } while (value == null);
            {
                final ExecStateCode state =
                        this.callback.nextCall(ctx, ResultHandler.FA_BNN_NXT, value, index, false);
                // A null state means the call finished inline, so its ra0RB result is fed back
                // through nextResult at the loop top.
                if (state == null) {
                    continue;
                }
                if (state == ExecStateCode.REPEAT) {
                    // For REPEAT, the VM is told to return to this handler instead of FA_BNN_NXT,
                    // so iteration continues when the result arrives.
                    ctx.vmReplaceCallResultHandler(this, ResultHandler.FA_BNN_NXT);
                    return state;
                }
                if (state == ExecStateCode.BREAK) {
                    return this.store.execReturn(ctx, this.callback.getFinalResult());
                }
                // Any unexpected state code raises a VM error naming the callback class.
                return ctx.vmRaise("Invalid state code (" + state + "), callback: " + this.callback.getClass().getSimpleName());
            }
        }
    }

    private final BaseObject source;

    private int index;

    private final int length;

    private final ResultHandler store;

    private final IterationArguments callback;
}
