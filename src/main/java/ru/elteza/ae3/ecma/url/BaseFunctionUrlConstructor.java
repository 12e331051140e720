/*
 * Builds BaseURL objects for the URL constructor by parsing with java.net.URI. When a base is
 * given, the base is parsed and the url is resolved against it with URI.resolve. The direct Java
 * entry points callNJ1 and callNJ2 throw IllegalArgumentException on a syntax error. The
 * execCallPrepare overloads report it through ctx.vmRaise, and a call with no arguments always
 * raises.
 */
package ru.elteza.ae3.ecma.url;

import java.net.URI;
import java.net.URISyntaxException;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseURL;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** the URL Constructor: constructor([ String | BaseObject ] url, [ String | BaseObject ] base) */
public final class BaseFunctionUrlConstructor extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {

    /**
     * Constructed objects are given BaseURL.PROTOTYPE as their prototype source.
     */
    @SuppressWarnings("static-method")
    @Override
    public BaseObject baseConstructPrototype() {

        return BaseURL.PROTOTYPE;
    }

    /** @param url
     * @return base object */
    @SuppressWarnings("unqualified-field-access")
    @Override
    public BaseObject callNJ1(final BaseObject instance, final BaseObject url) {

        // The string is parsed as-is.
        final String u = url.baseToJavaString();
        final URI z;
        try {
            // URI parsing is strict: a string containing a space, such as "a b", throws
            // URISyntaxException.
            z = new URI(u);
        } catch (final URISyntaxException e) {
            // The parser message is kept in the text and the exception is kept as the cause.
            throw new IllegalArgumentException("URL Constructor, 1 argument, invalid URL. " + e.getMessage(), e);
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
        // The base is converted before the UNDEFINED check, so this conversion runs on every call.
        final String sBase = base.baseToJavaString();
        final URI z;
        try {
            z = base == UNDEFINED
                ? new URI(sUrl)
                : new URI(sBase).resolve(sUrl);
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException("URL Constructor, 2 arguments, invalid URL. " + e.getMessage(), e);
        }
        return new BaseURL(z);
    }

    /** this method returns minimal number of arguments accepted. */
    @SuppressWarnings("static-method")
    @Override
    public int execArgumentsMinimal() {

        // At least the url argument is needed; execCallPrepare without arguments raises anyway.
        return 1;
    }

    /** Invoke without arguments: fails, the URL argument is required.
     *
     * @param ctx
     * @param instance
     * @param reply
     * @param inline
     * @return result */
    @SuppressWarnings("unqualified-field-access")
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx,
                                         final BaseObject instance,
                                         final ResultHandler reply,
                                         final boolean inline) {

        // The zero-argument form never produces a URL.
        return ctx.vmRaise("URL Constructor: URL argument is required!");
    }

    /** Invoke:
     *
     * @param ctx
     * @param target
     * @param reply
     * @param inline
     * @param args
     * @return result */
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx,
                                         final BaseObject target,
                                         final ResultHandler reply,
                                         final boolean inline,
                                         final BaseArray args) {

        // The argument count, not the values, picks the path. Any present second argument is used
        // as the base, even undefined, and arguments past the second are ignored.
        final int l = args.length();
        if (l == 0) {
            return ctx.vmRaise("URL Constructor: URL argument is required!");
        }
        final String sUrl = args.baseGetFirst(UNDEFINED).baseToJavaString();
        // sBase stays null only when l is 1, and that case never reads it.
        final String sBase = l == 1
            ? null
            : args.baseGet(1, UNDEFINED).baseToJavaString();
        final URI z;
        try {
            z = l == 1
                ? new URI(sUrl)
                : new URI(sBase).resolve(sUrl);
        } catch (final URISyntaxException error) {
            // The syntax error is raised in the process rather than thrown to the caller.
            return ctx.vmRaise(error);
        }
        return reply.execReturn(ctx, new BaseURL(z));
    }

    /** @param url
     * @return exec state code */
    @Override
    public ExecStateCode execCallPrepare(final ExecProcess ctx,
                                         final BaseObject target,
                                         final ResultHandler result,
                                         final boolean inline,
                                         final BaseObject url) {

        // One-argument form, same rules as callNJ1 but reporting through vmRaise.
        final String sUrl = url.baseToJavaString();
        final URI z;
        try {
            // As in callNJ1, the single-argument path parses the string as-is with no
            // self-resolution.
            z = new URI(sUrl);
        } catch (final URISyntaxException error) {
            return ctx.vmRaise(error);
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
            // The path is chosen by base.baseValue() being null rather than by identity with
            // UNDEFINED as in callNJ2, so the two entry points can disagree for the same base.
            z = base.baseValue() == null
                ? new URI(sUrl)
                : new URI(sBase).resolve(sUrl);
        } catch (final URISyntaxException error) {
            return ctx.vmRaise(error);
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
    public Class<? extends BaseURL> execResultClassJava() {

        return BaseURL.class;
    }

    @Override
    public String toString() {

        return "[Function built-in URL constructor]";
    }
}
