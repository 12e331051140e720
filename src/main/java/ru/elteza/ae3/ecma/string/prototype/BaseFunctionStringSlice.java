/*
 * Implements the string slice operation. It reads the receiver as a primitive string and takes
 * begin and an optional end from the call arguments. A negative index counts back from the end,
 * and both indices are clamped into [0, length]. The substring is then stored as the call result.
 * The arity methods report two declared arguments, of which only begin is required.
 */
package ru.elteza.ae3.ecma.string.prototype;

import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitiveString;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.exec.ExecCallableFull;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;

/**
 * Function String.prototype.slice(begin, end)
 */
public final class BaseFunctionStringSlice extends BaseFunctionAbstract implements ExecCallableFull {

	@Override
	public int execArgumentsAcceptable() {

		return 2;
	}

	@Override
	public final int execArgumentsDeclared() {

		return 2;
	}

	@Override
	public int execArgumentsMinimal() {

		return 1;
	}

	/**
	 * Returns the receiver itself when the range covers the whole string, which avoids a copy. An
	 * empty or reversed range gives the shared empty string.
	 */
	public ExecStateCode execCallImpl(final ExecProcess ctx) throws Exception {

		assert ctx != null : "NULL context";
		assert ctx.rb4CT != null : "NULL java value (as this)";
		final BasePrimitiveString string = ctx.rb4CT.baseToString();
		assert string != null : "NULL java value on baseToString()";
		final int length = string.length();

		final BaseArray list = ctx;
		assert list != null : "NULL arguments on method call";

		final int arguments = list.length();
		final int start = list.baseGet(0, BaseObject.UNDEFINED).baseToJavaInteger();
		final BaseObject endArg = arguments > 1
				? list.baseGet(1, BaseObject.UNDEFINED)
				: BaseObject.UNDEFINED;
		// An end argument that is missing, or explicitly undefined, means the string's length.
		final int end = endArg == BaseObject.UNDEFINED
				? length
				: endArg.baseToJavaInteger();

		final int startIdx;
		// For length 5: start 3 stays 3, start 8 is clamped to 5, start -2 becomes 5-2=3, and
		// start -9 becomes max(-4,0)=0. End is mapped by the same rules below.
		if (start >= 0) {
			if (start > length) {
				startIdx = length;
			} else {
				startIdx = start;
			}
		} else {
			startIdx = Math.max(length + start, 0);
		}
		final int endIdx;
		if (end >= 0) {
			if (end > length) {
				endIdx = length;
			} else {
				endIdx = end;
			}
		} else {
			endIdx = Math.max(length + end, 0);
		}

		// an end before the start yields an empty string
		return ctx.vmSetCallResult(startIdx == 0 && endIdx == length
				? string
				: startIdx >= endIdx
						? BaseString.EMPTY
						: string.substring(startIdx, endIdx));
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

		return "[Function built-in String.prototype.slice(begin[, end])]";
	}
}
