/*
 * Drives iteration over an array's indices as a result handler. When a callback call completes,
 * execReturn passes the value in ra0RB to nextResult, advances to the next index holding an
 * element, and issues the next callback call. A callback that finishes inline (null state) loops
 * here without returning to the VM. On REPEAT the handler re-registers itself so the VM calls
 * execReturn again when the result arrives. BREAK, or running past length, delivers getFinalResult
 * to the outer store.
 */
package ru.elteza.ae3.ecma.array.prototype;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

final class IterationHandlerArrayIndex implements ResultHandler.UseRB {

    IterationHandlerArrayIndex(
            final BaseArray source,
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
                // ctx.ra0RB holds the value returned by the callback call that just completed.
                final ExecStateCode state = this.callback.nextResult(ctx, ctx.ra0RB);
                if (state == null) {
                    // null - do nothing at all
                } else if (state == ExecStateCode.BREAK) {
                    return this.store.execReturn(ctx, this.callback.getFinalResult());
                }
            }
            BaseObject value;
            // skip missing elements
            do {
                // Pre-increment means index is the last position already handled; a handler built
                // with index 2 next reads index 3.
                if (++this.index < this.length) {
                    // A null default marks a hole, which the do-while skips; for elements a, hole,
                    // c only indices 0 and 2 reach the callback.
                    value = this.source.baseGet(this.index, null);
                    continue;
                }
                return this.store.execReturn(ctx, this.callback.getFinalResult());
            } while (value == null);
            {
                final BasePrimitiveNumber index = Base.forInteger(this.index);
                final ExecStateCode state =
                        this.callback.nextCall(ctx, ResultHandler.FA_BNN_NXT, value, index, false);
                if (state == null) {
                    continue;
                }
                if (state == ExecStateCode.REPEAT) {
                    // The pending call must resume into this handler, so it replaces FA_BNN_NXT
                    // before REPEAT is returned.
                    ctx.vmReplaceCallResultHandler(this, ResultHandler.FA_BNN_NXT);
                    return state;
                }
                if (state == ExecStateCode.BREAK) {
                    return this.store.execReturn(ctx, this.callback.getFinalResult());
                }
                // Any other state code is a VM error naming the callback class.
                return ctx.vmRaise("Invalid state code (" + state + "), callback: " + this.callback.getClass().getSimpleName());
            }
        }
    }

    private final BaseArray source;

    private int index;

    private final int length;

    private final ResultHandler store;

    private final IterationArguments callback;
}
