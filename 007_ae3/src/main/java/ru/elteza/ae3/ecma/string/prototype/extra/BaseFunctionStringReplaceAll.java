/*
 * Implements replaceAll(substr, newSubstr). Both arguments are converted to Java character
 * sequences, and a replace method is called on the string form of the instance. The result goes
 * back through the supplied ResultHandler rather than being set on the process.
 */
package ru.elteza.ae3.ecma.string.prototype.extra;

import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

public final class BaseFunctionStringReplaceAll extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {
	public BaseFunctionStringReplaceAll() {
		// empty
	}

	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject arg0, final BaseObject arg1) {

		final BaseObject searchValue = arg0;
		final BaseObject replaceValue = arg1;
		// A primitive string uses its own replace, and the resulting object is returned through
		// execReturn.
		if (instance instanceof BasePrimitiveString) {
			final BasePrimitiveString string = (BasePrimitiveString) instance;
			return store.execReturn(ctx, string.replace(searchValue.baseToJavaCharSequence(), replaceValue.baseToJavaCharSequence()));
		}
		// Other CharSequence values go through java.lang.String.replace, which swaps every literal
		// occurrence from left to right: "a.b.a" with "a" and "x" gives "x.b.x". An empty search
		// string inserts the replacement around each character, so "ab" with "-" gives "-a-b-".
		if (instance instanceof CharSequence) {
			final String string = instance.toString();
			return store.execReturnString(ctx, string.replace(searchValue.baseToJavaCharSequence(), replaceValue.baseToJavaCharSequence()));
		}
		// Any other instance is first converted with baseToString.
		final BasePrimitiveString string = instance.baseToString();
		return store.execReturn(ctx, string.replace(searchValue.baseToJavaCharSequence(), replaceValue.baseToJavaCharSequence()));
	}

	@Override
	public boolean execIsConstant() {

		return true;
	}

	@Override
	public Class<? extends BasePrimitiveString> execResultClassJava() {

		return BasePrimitiveString.class;
	}

	@Override
	public String toString() {

		return "[Function built-in extra String.prototype.replaceAll(substr, newSubstr)]";
	}
}
