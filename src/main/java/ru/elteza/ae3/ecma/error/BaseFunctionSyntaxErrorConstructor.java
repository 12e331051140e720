/*
 * Native callable that builds SyntaxError objects. callNJ1 returns a new BaseNativeSyntaxError
 * whose message is the argument's string form, or "no message" when the argument is UNDEFINED. The
 * single instance in INSTANCE serves BaseFunctionSyntaxErrorFunction.
 */
package ru.elteza.ae3.ecma.error;

import ru.elteza.ae3.base.BaseAbstractException;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseNativeSyntaxError;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecCallableBoth;

public final class BaseFunctionSyntaxErrorConstructor extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {

    /**
     * Only instance, because the constructor is private.
     */
    public static final BaseFunction INSTANCE = new BaseFunctionSyntaxErrorConstructor();

    private BaseFunctionSyntaxErrorConstructor() {
    }

    @Override
    public BaseAbstractException callNJ1(final BaseObject thisObject, final BaseObject argument) {

        // Matches UNDEFINED by identity, so only that singleton falls back to "no message". A
        // value such as a number goes through baseToString.
        return argument == BaseObject.UNDEFINED
                ? new BaseNativeSyntaxError("no message")
                : new BaseNativeSyntaxError(argument.baseToString());
    }

    @Override
    public int execArgumentsMinimal() {

        return 0;
    }

    @Override
    public boolean execIsConstant() {

        return false;
    }

    @Override
    public Class<? extends BaseAbstractException> execResultClassJava() {

        return BaseAbstractException.class;
    }

    @Override
    public String toString() {

        return "[Function built-in SyntaxError constructor]";
    }
}
