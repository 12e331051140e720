/*
 * Implements unshift for the VM's full call protocol. It reads the receiver and the arguments from
 * the execution context and converts each argument with vmEnsureNative. The values are passed to
 * the receiver's dynamic array view, and the number that view returns becomes the call result. A
 * receiver that is not an array, or has no dynamic view, makes the call raise a VM error.
 */
package ru.elteza.ae3.ecma.array.prototype;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseArrayDynamic;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

public final class BaseFunctionArrayUnshift extends BaseFunctionAbstract implements ExecCallableFull {
    @Override
    public String toString() {
        return "[Function built-in Array.prototype.unshift()]";
    }

    @Override
    public int execArgumentsAcceptable() {
        return Integer.MAX_VALUE;
    }

    @Override
    public final int execArgumentsDeclared() {
        return 1;
    }

    @Override
    public int execArgumentsMinimal() {
        return 1;
    }

    public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {
        assert ctx != null : "NULL context";
        assert ctx.rb4CT != null : "NULL java value (as this)";
        // The context itself serves as the argument array, while rb4CT holds the receiver.
        final BaseArray arguments = ctx;
        assert arguments != null : "NULL arguments on method call";
        final BaseObject instance = ctx.rb4CT;
        final BaseArray arrayInstance = instance.baseArray();
        if (arrayInstance != null) {
            final BaseArrayDynamic<?> arrayDynamic = arrayInstance.baseArrayDynamic();
            if (arrayDynamic != null) {
                final int length = arguments.length();
                // A single argument is passed as one converted value, avoiding an array
                // allocation.
                if (length == 1) {
                    return ctx.vmSetCallResultNumeric(
                            arrayDynamic.baseDefaultUnshift(
                                    ExecProcess.vmEnsureNative(arguments.baseGetFirst(null))));
                }
                // Each converted argument keeps its own position, so values are passed in call
                // order; for example, unshift(a, b) passes [a, b] even though the loop runs
                // backward.
                final BaseObject[] arg = new BaseObject[length];
                for (int i = length - 1; i >= 0; --i) {
                    arg[i] = ExecProcess.vmEnsureNative(arguments.baseGet(i, null));
                }
                return ctx.vmSetCallResultNumeric(arrayDynamic.baseDefaultUnshift(arg));
            }
        }
        return ctx.vmRaise("Not supported yet!");
    }

    @Override
    public boolean execIsConstant() {
        return false;
    }

    @Override
    public Class<? extends Object> execResultClassJava() {
        return Object.class;
    }
}
