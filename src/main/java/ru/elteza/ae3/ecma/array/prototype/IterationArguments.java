/*
 * Contract for per-element callback state in array iteration. nextCall invokes the callback for
 * one element, and nextResult receives each call's returned value and may answer BREAK.
 * getFinalResult gives the value delivered when iteration stops.
 */
package ru.elteza.ae3.ecma.array.prototype;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

interface IterationArguments {

    public BaseObject getFinalResult();

    public ExecStateCode nextResult(final ExecProcess ctx, final BaseObject value);

    public ExecStateCode nextCall(
            final ExecProcess ctx,
            final ResultHandler store,
            final BaseObject value,
            final BasePrimitiveNumber offset,
            final boolean checkExtend);
}
