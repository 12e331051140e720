package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseArray;

/** The argument list of a call. */
public interface ExecArguments extends BaseArray {
	/** An argument list that is a view of changing state: it must be detached before it is kept. */
	interface NeedsDetachment extends ExecArguments {
		// nothing more
	}

	/** @param ctx the process
	 * @return an argument list that stays as it is */
	BaseArray toDetached(ExecProcess ctx);

	/** @return a native array with the same elements */
	BaseArray toNative();
}
