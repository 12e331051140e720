package ru.elteza.ae3.ecma.array.prototype;

import java.util.Iterator;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/**
 * Uses the same driving loop as the array-index handler, but pulls elements from a Java Iterator.
 */
final class IterationHandlerIterator implements ResultHandler.UseRB {

    IterationHandlerIterator(
            final Iterator<?> source,
            final int index,
            final ResultHandler store,
            final IterationArguments callback) {
        this.source = source;
        this.index = index;
        this.store = store;
        this.callback = callback;
    }

    @Override
    public ExecStateCode execReturn(final ExecProcess ctx) {
        for (;;) {
            {
                // ctx.ra0RB holds the previous callee's return value. BREAK ends with the final
                // result; null goes on to the next element.
                final ExecStateCode state = this.callback.nextResult(ctx, ctx.ra0RB);
                if (state == null) {
                    // null - do nothing at all
                } else if (state == ExecStateCode.BREAK) {
                    return this.store.execReturn(ctx, this.callback.getFinalResult());
                }
            }
            BaseObject value;
            // skip null elements
            for (;;) {
                if (this.source.hasNext()) {
                    final Object test = this.source.next();
                    ++this.index;
                    // Null items, and items that Base.forUnknown maps to null, are skipped. An
                    // exhausted iterator ends with the final result.
                    if (test != null && (value = Base.forUnknown(test)) != null) {
                        break;
                    }
                    continue;
                }
                return this.store.execReturn(ctx, this.callback.getFinalResult());
            }
            {
                final BasePrimitiveNumber index = Base.forInteger(this.index);
                final ExecStateCode state =
                        this.callback.nextCall(ctx, ResultHandler.FA_BNN_NXT, value, index, false);
                // Null means the call finished inline, so the next pass of the loop reads its
                // result from ra0RB.
                if (state == null) {
                    continue;
                }
                if (state == ExecStateCode.REPEAT) {
                    // REPEAT means the call is still pending. Replacing FA_BNN_NXT with this
                    // handler makes execReturn resume when it completes.
                    ctx.vmReplaceCallResultHandler(this, ResultHandler.FA_BNN_NXT);
                    return state;
                }
                if (state == ExecStateCode.BREAK) {
                    return this.store.execReturn(ctx, this.callback.getFinalResult());
                }
                // Any other state code is raised as an error.
                return ctx.vmRaise("Invalid state code (" + state + "), callback: " + this.callback.getClass().getSimpleName());
            }
        }
    }

    private final Iterator<?> source;

    private int index;

    private final ResultHandler store;

    private final IterationArguments callback;
}
