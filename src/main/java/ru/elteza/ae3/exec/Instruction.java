package ru.elteza.ae3.exec;

/** A step of compiled code. */
public interface Instruction {
	// no compiled code exists yet
}
