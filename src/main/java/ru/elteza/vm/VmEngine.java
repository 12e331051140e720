package ru.elteza.vm;

/** The engine a build context builds for. */
public interface VmEngine {
	// nothing is asked of it yet
}
