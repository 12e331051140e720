/*
 * Implements contains: it reports whether the receiver's string holds the first argument at or
 * after an optional start index, written back with vmSetCallResultBoolean. The receiver comes from
 * ctx.rb4CT and the arguments are read from ctx. One or two arguments are allowed.
 */
package ru.elteza.ae3.ecma.string.prototype.extra;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveBoolean;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.reflect.ReflectionHidden;

public final class BaseFunctionStringContains extends BaseFunctionAbstract implements ExecCallableFull {

    @SuppressWarnings("static-method")
    @Override
    public int execArgumentsAcceptable() {

        return 2;
    }

    @Override
    public final int execArgumentsDeclared() {

        return 2;
    }

    /** this method returns minimal number of arguments accepted. */
    @SuppressWarnings("static-method")
    @Override
    public int execArgumentsMinimal() {

        return 1;
    }

    /** Invoke as call, first argument:
     *
     * @param ctx
     * @return exec state code
     * @throws Exception */
    @SuppressWarnings("unqualified-field-access")
    public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {

        // The assert rejects calls that have no receiver.
        final BaseObject object = ctx.rb4CT;
        assert object != null && object != UNDEFINED : "Not a static method!";
        // A missing first argument reads as UNDEFINED before conversion to a Java string.
        final String other = ctx.baseGetFirst(UNDEFINED).baseToJavaString();
        // A missing start index defaults to ZERO.
        final int starting = ctx.baseGet(1, BasePrimitiveNumber.ZERO).baseToJavaInteger();
        if (object instanceof CharSequence) {
            final String original = object.toString();
            
            // String.indexOf treats a negative start as 0. "hello" with "lo" gives 3 from start 2
            // (true) and -1 from start 4 (false). An empty search string is found even past the
            // end.
            return ctx.vmSetCallResultBoolean(original.indexOf(other, starting) != -1);
        }
        // Non-CharSequence receivers use indexOf on their converted string object.
        return ctx.vmSetCallResultBoolean(object.baseToString().indexOf(other, starting) != -1);
    }

    @SuppressWarnings("static-method")
    @Override
    public boolean execIsConstant() {

        return true;
    }

    @SuppressWarnings("static-method")
    @Override
    public Class<? extends BasePrimitiveBoolean> execResultClassJava() {

        return BasePrimitiveBoolean.class;
    }

    @SuppressWarnings("static-method")
    @ReflectionHidden
    @Override
    public BaseObject execScope() {

        return ExecProcess.GLOBAL;
    }

    @Override
    public String toString() {

        return "[Function built-in String.prototype.contains(s)]";
    }

}
