package ru.elteza.ae3.exec;

/** A process that a queue runs in steps.
 * @param <T> the process type */
public abstract class ExecProcessTEMP<T extends ExecProcessTEMP<T>> {
	/** the steps it may take before it yields */
	int timer;

	/** runs the next steps */
	public abstract void execute();
}
