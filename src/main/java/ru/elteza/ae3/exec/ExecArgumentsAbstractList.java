/*
 * Argument lists get a default detach that keeps the list itself, and a native array built from it
 * by BaseObject.createArray.
 */
package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;

/** Base class of argument lists. */
public abstract class ExecArgumentsAbstractList extends BaseAbstract implements ExecArguments {
	@Override
	public BaseArray toDetached(final ExecProcess ctx) {
		// The list itself is the detached form, and ctx is not read.
		return this;
	}

	@Override
	public BaseArray toNative() {
		return BaseObject.createArray(this);
	}
}
