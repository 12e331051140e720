package ru.elteza.ae3.common;

/** Something that can give a description of itself for debugging. */
public interface Describable {
	/** @return a description: a string, or a structure to be formatted */
	Object baseDescribe();
}
