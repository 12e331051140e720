package ru.elteza.ae3.exec;

import ru.elteza.ae3.base.BaseObject;

/** An argument list over an array. */
public final class ExecArgumentsListX extends ExecArgumentsAbstractList {
	private final BaseObject[] arguments;

	/** @param arguments the arguments, kept as given */
	public ExecArgumentsListX(final BaseObject[] arguments) {
		this.arguments = arguments;
	}

	@Override
	public BaseObject baseGet(final int index, final BaseObject defaultValue) {
		return index >= 0 && index < this.arguments.length
			? this.arguments[index]
			: defaultValue;
	}

	@Override
	public int length() {
		return this.arguments.length;
	}
}
