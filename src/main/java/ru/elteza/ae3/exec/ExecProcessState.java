package ru.elteza.ae3.exec;

/** The state of the compiled code that runs in a process. */
public interface ExecProcessState {
	// no compiled code exists yet
}
