/*
 * Implements splice for array receivers. The arguments after the first two become the elements to
 * insert. The start index and delete count are converted to Java ints, and all three go to the
 * receiver's dynamic array view, whose returned array is the call's result. A receiver that is not
 * an array, or an array with no dynamic view, throws UnsupportedOperationException instead.
 */
package ru.elteza.ae3.ecma.array.prototype;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseArrayDynamic;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Convert;

public final class BaseFunctionArraySplice extends BaseFunctionAbstract implements ExecCallableBoth.NativeEX {
    @Override
    public final BaseArray callNEX(final ExecProcess ctx, final BaseObject instance, final BaseArray arguments) {
        assert instance != null : "NULL java value as this";
        assert instance != BaseObject.UNDEFINED : "This is not an object";
        // Count of trailing arguments to insert. For example, splice(1, 2, a, b) gives 4 - 2 = 2;
        // with two or fewer arguments it is zero or negative, which selects the empty insert list
        // below.
        final int addLength = arguments.length() - 2;
        final BaseArray thisArray = instance.baseArray();
        if (null != thisArray) {
            final BaseArrayDynamic<Object> target = Convert.Any.toAny(thisArray.baseArrayDynamic());
            if (null != target) {
                final BaseObject[] add;
                if (addLength > 0) {
                    add = new BaseObject[addLength];
                    for (int i = 0; i < addLength; ++i) {
                        // Shift by two to skip the start and count arguments, so add[0] is the
                        // third argument.
                        add[i] = arguments.baseGet(i + 2, null);
                    }
                } else {
                    add = new BaseObject[0];
                }
                // A missing start argument is read as UNDEFINED before the integer conversion.
                final int index =
                        arguments.baseGetFirst(BaseObject.UNDEFINED).baseToJavaInteger();
                final BaseObject count = arguments.baseGet(1, BaseObject.UNDEFINED);
                final BaseArray result =
                        target.baseDefaultSplice(
                                index,
                                (count == BaseObject.UNDEFINED) ? Integer.MAX_VALUE : count.baseToJavaInteger(),
                                add);
                return result;
            }
            throw new UnsupportedOperationException("Not yet!");
        }
        throw new UnsupportedOperationException("Not supported yet!");
    }

    /**
     * Any number of arguments is accepted; only the first two are declared.
     */
    @Override
    public int execArgumentsAcceptable() {
        return Integer.MAX_VALUE;
    }

    @Override
    public final int execArgumentsDeclared() {
        return 2;
    }

    @Override
    public int execArgumentsMinimal() {
        return 2;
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
        return "[Function built-in Array.prototype.splice]";
    }
}
