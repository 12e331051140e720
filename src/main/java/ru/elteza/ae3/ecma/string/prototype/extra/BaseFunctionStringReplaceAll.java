/*
 * Implements replaceAll. It converts both arguments to char sequences and substitutes every
 * occurrence of the first with the second in the receiver's string. The path depends on the
 * receiver's type, and each path returns its result through the reply handler.
 */
package ru.elteza.ae3.ecma.string.prototype.extra;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** @ecma no, String.prototype.replaceAll */
public final class BaseFunctionStringReplaceAll extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {

    /** Invoke as call:
     *
     * @param ctx
     * @param instance
     * @param reply
     * @param inline
     * @param arg1
     * @param arg2
     * @return exec state code */
    @SuppressWarnings("unqualified-field-access")
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx,
                                         final BaseObject instance,
                                         final ResultHandler reply,
                                         final boolean inline,
                                         final BaseObject arg1,
                                         final BaseObject arg2) {

        // The arguments are not inspected beyond conversion, so a search value is never treated as
        // a pattern on the String path.
        final BaseObject searchValue = arg1;
        final BaseObject replaceValue = arg2;
        if (instance instanceof BasePrimitiveString) {
            final BasePrimitiveString string = (BasePrimitiveString) instance;
            // Primitive strings use their own replace and are returned as an object.
            return reply.execReturn(ctx, string.replace(searchValue.baseToJavaCharSequence(), replaceValue.baseToJavaCharSequence()));
        }
        if (instance instanceof CharSequence) {
            final String string = instance.toString();
            // java.lang.String.replace scans left to right and does not overlap matches, so "aaa"
            // with "aa"→"b" becomes "ba". The result goes back as a plain string.
            return reply.execReturnString(ctx, string.replace(searchValue.baseToJavaCharSequence(), replaceValue.baseToJavaCharSequence()));
        }
        // Any other receiver is converted first and then follows the primitive-string path.
        final BasePrimitiveString string = instance.baseToString();
        return reply.execReturn(ctx, string.replace(searchValue.baseToJavaCharSequence(), replaceValue.baseToJavaCharSequence()));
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

        return "[Function built-in extra String.prototype.replaceAll(substr, newSubstr)]";
    }

}
