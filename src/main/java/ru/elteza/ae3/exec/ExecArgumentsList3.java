/*
 * Holds exactly three call arguments in final fields set once by the constructor, read by index 0
 * to 2 through baseGet, with length fixed at 3.
 */
package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseObject;

/** An argument list of 3 arguments. */
public final class ExecArgumentsList3 extends ExecArgumentsAbstractList {
	private final BaseObject argument1;

	private final BaseObject argument2;

	private final BaseObject argument3;

	/** @param argument1 argument
	 * @param argument2 argument
	 * @param argument3 argument */
	public ExecArgumentsList3(final BaseObject argument1, final BaseObject argument2, final BaseObject argument3) {
		this.argument1 = argument1;
		this.argument2 = argument2;
		this.argument3 = argument3;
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
			// Indexes outside 0 to 2 return defaultValue, e.g. baseGet(-1, d) gives d.
			default :
				return defaultValue;
		}
	}

	/**
	 * Stays 3 even when some arguments are UNDEFINED.
	 */
	@Override
	public int length() {
		return 3;
	}
}
