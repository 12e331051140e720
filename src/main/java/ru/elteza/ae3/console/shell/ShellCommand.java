package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.exec.ExecCallableFull;

/** A shell command: called in the process of the shell, with the command line as its arguments
 * (argument 0 is the name of the command). */
public interface ShellCommand extends ExecCallableFull {
	/** @return the command to run a command line with: this one, or a copy for each run */
	ShellCommand clone();

	/** @return a line on what it does, null for none */
	String getDescription();

	/** @return how to use it */
	String getManual();

	/** @return the name it is called by */
	String getName();
}
