/*
 * Holds exactly two call arguments in final fields set by the constructor; baseGet reads them by
 * index and length is fixed at 2.
 */
package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseObject;

/** An argument list of 2 arguments. */
public final class ExecArgumentsList2 extends ExecArgumentsAbstractList {
	private final BaseObject argument1;

	private final BaseObject argument2;

	/** @param argument1 argument
	 * @param argument2 argument */
	public ExecArgumentsList2(final BaseObject argument1, final BaseObject argument2) {
		this.argument1 = argument1;
		this.argument2 = argument2;
	}

	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		switch (index) {
			case 0 :
				return this.argument1;
			case 1 :
				return this.argument2;
			// Any other index, negative or 2 and above, gives the caller's default, so baseGet(5,
			// UNDEFINED) returns UNDEFINED.
			default :
				return defaultValue;
		}
	}

	@Override
	public int length() {
		return 2;
	}
}
