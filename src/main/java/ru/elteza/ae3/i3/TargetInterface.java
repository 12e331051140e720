package ru.elteza.ae3.i3;

/** The place a layout target renders for. */
public interface TargetInterface {
	// nothing is asked of it yet
}
