package ru.elteza.ae3.ecma.global;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveNumber;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.exec.ResultHandler;

/** Function parseInt(string, radix) */
public final class BaseFunctionGlobalParseInt extends BaseFunctionAbstract implements ExecCallableBoth.ExecStore2 {
	/** Reads the integer the text starts with, after white space and a sign: in the radix given,
	 * 2 to 36, or else 16 when the text starts with 0x, or else 10. NaN when it starts with no
	 * digit. */
	@Override
	public ExecStateCode execCallPrepare(final ExecProcess ctx, final BaseObject instance, final ResultHandler store, final boolean inline, final BaseObject string, final BaseObject radix) {
		final String text = string.baseToJavaString().strip();
		int i = 0;
		final boolean negative = text.startsWith("-");
		if (negative || text.startsWith("+")) {
			i = 1;
		}
		int base = radix.baseToJavaInteger();
		if (base == 0 || base == 16) {
			if (text.startsWith("0x", i) || text.startsWith("0X", i)) {
				i += 2;
				base = 16;
			} else if (base == 0) {
				base = 10;
			}
		}
		if (base < 2 || base > 36) {
			return store.execReturn(ctx, BasePrimitiveNumber.NAN);
		}
		final int start = i;
		double result = 0;
		for (int digit; i < text.length() && (digit = Character.digit(text.charAt(i), base)) != -1; ++i) {
			result = result * base + digit;
		}
		return store.execReturn(ctx, i == start
			? BasePrimitiveNumber.NAN
			: Base.forDouble(negative
				? -result
				: result));
	}

	@Override
	public String toString() {
		return "[Function built-in global parseInt(string, radix)]";
	}
}
