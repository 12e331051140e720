/*
 * Holds exactly four call arguments in final fields set once by the constructor; baseGet maps
 * index 0 to 3 onto argument1 to argument4, and length is fixed at 4.
 */
package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseObject;

/** An argument list of 4 arguments. */
public final class ExecArgumentsList4 extends ExecArgumentsAbstractList {
	private final BaseObject argument1;

	private final BaseObject argument2;

	private final BaseObject argument3;

	private final BaseObject argument4;

	/** @param argument1 argument
	 * @param argument2 argument
	 * @param argument3 argument
	 * @param argument4 argument */
	public ExecArgumentsList4(final BaseObject argument1, final BaseObject argument2, final BaseObject argument3, final BaseObject argument4) {
		this.argument1 = argument1;
		this.argument2 = argument2;
		this.argument3 = argument3;
		this.argument4 = argument4;
	}

	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		switch (index) {
			case 0 :
				return this.argument1;
			case 1 :
				return this.argument2;
			case 2 :
				return this.argument3;
			case 3 :
				return this.argument4;
			// Any index outside 0 to 3 returns the given default: baseGet(4, UNDEFINED) yields
			// UNDEFINED.
			default :
				return defaultValue;
		}
	}

	@Override
	public int length() {
		return 4;
	}
}
