/*
 * Provides the link string built-in. It converts the receiver to its string form and wraps it in
 * an "a" element whose "href" attribute is the argument, with the markup built by
 * FormatSAPI.xmlElement.
 */
package ru.elteza.ae3.ecma.string.prototype.extra;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.sapi.FormatSAPI;

/** @ecma no, String.prototype.link */
public final class BaseFunctionStringLink extends BaseFunctionAbstract implements ExecCallableBoth.JavaStringJ1 {

    /** Invoke as instance, first argument:
     *
     * @param instance
     * @param url
     * @return String result, may not be null */
    @SuppressWarnings("unqualified-field-access")
    @Override
    public String callSJ1(final BaseObject instance, final BaseObject url) {

        // The receiver is converted before formatting, so any value can be linked by its string
        // form.
        final BaseObject string = instance.baseToString();
        assert string != null : "NULL java value (as this)";
        return FormatSAPI.xmlElement("a", "href", url, string);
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

        return "[Function built-in extra String.prototype.link(href)]";
    }

}
