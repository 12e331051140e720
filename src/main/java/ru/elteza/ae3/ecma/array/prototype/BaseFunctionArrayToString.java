/*
 * Builds the comma-joined string form of an array receiver through two entry points. One is a
 * direct Java call returning a String; the other is a VM call that delivers its result to a
 * ResultHandler. Both walk indices 0 to length-1, turn undefined, null and absent elements into
 * empty text, and convert the rest to primitives with a string hint. A one-element array returns
 * that element's text without a builder. A non-array receiver throws in the Java path and raises a
 * VM error in the other.
 */
package ru.elteza.ae3.ecma.array.prototype;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.base.ToPrimitiveHint;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecCallableJava;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

public final class BaseFunctionArrayToString extends BaseFunctionAbstract
        implements
            ExecCallableJava.JavaStringJ0,
            ExecCallable.ForStore.UseStore0 {
    /**
     * Instance method only!
     *
     */
    @Override
    public String callSJ0(final BaseObject instance) {
        // Only receivers that expose an array view are handled.
        final BaseArray javaInstance = instance.baseArray();
        if (javaInstance == null) {
            throw new IllegalArgumentException("Not an array!");
        }
        final int length = javaInstance.length();
        if (length == 0) {
            // An empty array yields the empty string without reading any element.
            return "";
        }
        final StringBuilder out = new StringBuilder();
        int k = 0;
        for (;;) {
            // Absent indices come back as the UNDEFINED default, so they join as empty text; for
            // example, elements 1, undefined, 3 give "1,,3".
            final BaseObject o = javaInstance.baseGet(k, BaseObject.UNDEFINED);
            final BaseObject val =
                    o == null || o == BaseObject.UNDEFINED || o == BaseObject.NULL
                            ? BaseString.EMPTY
                            : o.baseToPrimitive(ToPrimitiveHint.STRING);
            // A single element is returned directly, skipping the builder.
            if (length == 1) {
                return val.baseToJavaString();
            }
            // A comma goes before every element except the first, so three elements give "a,b,c".
            if (k != 0) {
                out.append(',');
            }
            out.append(val.baseToJavaString());
            // Only reached with length of at least two; the loop ends after appending the last
            // index.
            if (++k == length) {
                return out.toString();
            }
        }
    }

    /**
     * Instance method only!
     *
     */
    @Override
    public ExecStateCode execCallPrepare(
            final ExecProcess ctx,
            final BaseObject instance,
            final ResultHandler store,
            final boolean inline) {
        final BaseArray javaInstance = instance.baseArray();
        if (javaInstance == null) {
            // The VM path raises a script error instead of throwing a Java exception.
            return ctx.vmRaise("Not an array!");
        }
        final int length = javaInstance.length();
        if (length == 0) {
            return store.execReturn(ctx, BaseString.EMPTY);
        }
        final StringBuilder out = new StringBuilder();
        int k = 0;
        for (;;) {
            final BaseObject o = javaInstance.baseGet(k, BaseObject.UNDEFINED);
            final BaseObject val =
                    o == null || o == BaseObject.UNDEFINED || o == BaseObject.NULL
                            ? BaseString.EMPTY
                            : o.baseToPrimitive(ToPrimitiveHint.STRING);
            if (length == 1) {
                // The single element is returned as a string object via baseToString, while the
                // joined case below passes a Java string to execReturnString.
                return store.execReturn(ctx, val.baseToString());
            }
            if (k != 0) {
                out.append(',');
            }
            out.append(val.baseToJavaString());
            if (++k == length) {
                return store.execReturnString(ctx, out.toString());
            }
        }
    }

    @Override
    public boolean execIsConstant() {
        return false;
    }

    @Override
    public Class<? extends Object> execResultClassJava() {
        return String.class;
    }

    @Override
    public String toString() {
        return "[Function built-in Array.toString() method]";
    }
}
