/*
 * Implements trimRight for script strings. It drops trailing characters whose code is at or below
 * the space character and passes the result to the reply handler. When nothing is trimmed, the
 * static helper returns its own argument. execCallPrepare tests for that with == and then returns
 * the existing object instead of a new string.
 */
package ru.elteza.ae3.ecma.string.prototype;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

public final class BaseFunctionStringTrimRight extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore0 {

    public static String trimRight(final String s) {

        // len counts down from the end while the last kept char is <= ' ', which also covers tab,
        // CR and LF. For "ab \t", len goes from 4 to 2 and the result is "ab"; empty or all-blank
        // input ends with len 0.
        int len = s.length();
        while (//
        len > 0 && s.charAt(len - 1) <= ' '
        //
        ) {
            len--;
        }
        // The same instance comes back when len did not move, so callers can compare by reference.
        return len < s.length()
            ? s.substring(0, len)
            : s;
    }

    /** Invoke as call:
     *
     * @param ctx
     * @param instance
     * @param reply
     * @param inline
     * @return exec state code */
    @SuppressWarnings("unqualified-field-access")
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx,
                                         final BaseObject instance,
                                         final ResultHandler reply,
                                         final boolean inline) {

        // An untrimmed CharSequence receiver is returned itself.
        if (instance instanceof CharSequence) {
            final String original = instance.toString();
            final String converted = BaseFunctionStringTrimRight.trimRight(original);
            return converted == original
                ? reply.execReturn(ctx, instance)
                : reply.execReturnString(ctx, converted);
        }
        // Other receivers are converted first, so an untrimmed result is the converted string
        // object, not the receiver.
        final BasePrimitiveString string = instance.baseToString();
        final String original = string.baseValue();
        final String converted = BaseFunctionStringTrimRight.trimRight(original);
        return converted == original
            ? reply.execReturn(ctx, string)
            : reply.execReturnString(ctx, converted);
    }

    @SuppressWarnings("static-method")
    @Override
    public boolean execIsConstant() {

        return true;
    }

    @Override
    public Class<? extends CharSequence> execResultClassJava() {

        return CharSequence.class;
    }

    @Override
    public String toString() {

        return "[Function built-in String.prototype.trimRight()]";
    }

}
