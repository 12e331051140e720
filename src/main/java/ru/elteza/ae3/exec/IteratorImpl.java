package ru.elteza.ae3.exec;

/** An iteration of compiled code over the keys or elements of an object. */
public interface IteratorImpl {
	// no compiled code exists yet
}
