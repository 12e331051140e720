package ru.elteza.ae3.exec;

/** A function made of compiled script code. There is no script compiler yet, so nothing makes one. */
public interface ExecFunctionImpl extends ExecCallable {
	// marker
}
