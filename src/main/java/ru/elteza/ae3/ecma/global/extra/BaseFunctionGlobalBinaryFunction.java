/*
 * Implements the Binary function, choosing between two modes by whether a second argument is
 * given. With one argument it makes a copier from a string's UTF-8 bytes or from a binary value;
 * with two, the first names a serialization type and the second is decoded as base64 text. The
 * result class is declared as TransferCopier.
 */
package ru.elteza.ae3.ecma.global.extra;

import java.io.IOException;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Function Binary(value), Binary('base64', base64String): a binary of a string (its UTF-8 bytes)
 * or of a binary value, or of base64 text as {@link ru.elteza.ae3.ecma.Ecma#toEcmaSource} writes
 * binaries. */
public final class BaseFunctionGlobalBinaryFunction extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject x, final BaseObject xtra) {
		// Only an undefined second argument selects the one-value mode; any other second argument
		// selects the serialized branch.
		if (xtra == BaseObject.UNDEFINED) {
			// Strings are checked first so that they are encoded as UTF-8 text rather than passed
			// to the binary conversion.
			if (x instanceof CharSequence) {
				return store.execReturn(ctx, Transfer.createCopierUtf8((CharSequence) x));
			}
			try {
				return store.execReturn(ctx, Transfer.createCopierFromBinary(x));
			} catch (final IOException | IllegalArgumentException e) {
				// Conversion failures are raised as script errors rather than left to escape as
				// Java exceptions.
				return ctx.vmRaise(e);
			}
		}
		final String type = x.baseToJavaString();
		// "base64" and "b64" are the only tags accepted; Binary('hex', 'ff'), for example, raises
		// an error.
		if (!"base64".equals(type) && !"b64".equals(type)) {
			return ctx.vmRaise("[Binary] Unknown serialization type: " + type);
		}
		// Leading and trailing white space in the text is trimmed before it is decoded.
		return store.execReturn(ctx, Transfer.createCopierFromBase64(xtra.baseToJavaString().trim()));
	}

	@Override
	public Class<? extends TransferCopier> execResultClassJava() {
		return TransferCopier.class;
	}

	@Override
	public String toString() {
		return "[Function built-in global extra Binary(value)/Binary('base64', base64String) function]";
	}
}
