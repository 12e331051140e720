/*
 * Implements quote: it returns the receiver rendered by FormatSAPI.jsString as a script string
 * literal. Only CharSequence receivers are accepted; the assert rejects a null receiver.
 */
package ru.elteza.ae3.ecma.string.prototype.extra;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.sapi.FormatSAPI;

/** @ecma no, String.prototype.quote */
public final class BaseFunctionStringQuote extends BaseFunctionAbstract implements ExecCallableBoth.JavaStringJ0 {

    /** Invoke as instance:
     *
     * @param instance
     * @return String result, may not be null */
    @SuppressWarnings("unqualified-field-access")
    @Override
    public String callSJ0(final BaseObject instance) {

        assert instance != null : "NULL java value (as this)";
        // Any receiver that is not a CharSequence, such as a number, throws
        // IllegalArgumentException with the message "TypeError" instead of being converted.
        if (instance instanceof CharSequence) {
            return FormatSAPI.jsString(instance.toString());
        }
        throw new IllegalArgumentException("TypeError");
    }

    @SuppressWarnings("static-method")
    @Override
    public boolean execIsConstant() {

        return true;
    }

    @SuppressWarnings("static-method")
    @Override
    public Class<? extends BasePrimitiveString> execResultClassJava() {

        return BasePrimitiveString.class;
    }

    @Override
    public String toString() {

        return "[Function built-in extra String.prototype.quote()]";
    }

}
