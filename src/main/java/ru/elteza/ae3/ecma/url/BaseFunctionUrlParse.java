/*
 * Implements URL.parse, a static on the URL constructor. It parses and resolves exactly like the
 * constructor, but a syntax error yields a null result instead of an exception or raised error.
 * callNJ1/callNJ2 return NULL; the execCallPrepare overloads reply with execReturnNull. Only one-
 * and two-argument forms are defined here.
 */
package ru.elteza.ae3.ecma.url;

import java.net.URI;
import java.net.URISyntaxException;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseURL;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** the URL Constructor: custom static: parse
 *
 * @ecma no */
public final class BaseFunctionUrlParse extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {

    /** @param url
     * @return base object */
    @SuppressWarnings("unqualified-field-access")
    @Override
    public BaseObject callNJ1(final BaseObject instance, final BaseObject url) {

        final String u = url.baseToJavaString();
        final URI z;
        try {
            // Parsed as given, matching execCallPrepare.
            z = new URI(u);
        } catch (final URISyntaxException e) {
            // Invalid input is not an error here; the caller gets NULL.
            return NULL;
        }
        return new BaseURL(z);
    }

    /** @param url
     * @param base
     * @return base object */
    @SuppressWarnings("unqualified-field-access")
    @Override
    public BaseObject callNJ2(final BaseObject instance, final BaseObject url, final BaseObject base) {

        final String sUrl = url.baseToJavaString();
        // The base is converted even when it is UNDEFINED and then not used.
        final String sBase = base.baseToJavaString();
        final URI z;
        try {
            z = base == UNDEFINED
                ? new URI(sUrl)
                : new URI(sBase).resolve(sUrl);
        } catch (final URISyntaxException e) {
            return NULL;
        }
        return new BaseURL(z);
    }

    /** this method returns minimal number of arguments accepted. */
    @SuppressWarnings("static-method")
    @Override
    public int execArgumentsMinimal() {

        // One argument is the minimum; the base is optional.
        return 1;
    }

    /** @param url
     * @return exec state code */
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx,
                                         final BaseObject target,
                                         final ResultHandler result,
                                         final boolean inline,
                                         final BaseObject url) {

        final String sUrl = url.baseToJavaString();
        final URI z;
        try {
            // No self-resolution on this path, same as callNJ1.
            z = new URI(sUrl);
        } catch (final URISyntaxException error) {
            // The handler gets a null result, so scripts can test the return value instead of
            // catching.
            return result.execReturnNull(ctx);
        }
        return result.execReturn(ctx, new BaseURL(z));
    }

    /** @param url
     * @param base
     * @return exec state code */
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx,
                                         final BaseObject target,
                                         final ResultHandler result,
                                         final boolean inline,
                                         final BaseObject url,
                                         final BaseObject base) {

        final String sUrl = url.baseToJavaString();
        final String sBase = base.baseToJavaString();
        final URI z;
        try {
            // Unlike the constructor's two-argument execCallPrepare, this checks identity with
            // UNDEFINED, not a null baseValue().
            z = base == UNDEFINED
                ? new URI(sUrl)
                : new URI(sBase).resolve(sUrl);
        } catch (final URISyntaxException error) {
            return result.execReturnNull(ctx);
        }
        return result.execReturn(ctx, new BaseURL(z));
    }

    /** @return false */
    @SuppressWarnings("static-method")
    @Override
    public boolean execIsConstant() {

        return false;
    }

    /** @return BaseURL */
    @SuppressWarnings("static-method")
    @Override
    public Class<? extends Object> execResultClassJava() {

        return BaseURL.class;
    }

    @Override
    public String toString() {

        return "[Function built-in URL.parse(url[, base])]";
    }
}
