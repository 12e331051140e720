package ru.elteza.ae3.base;

/** The type ToPrimitive prefers. */
public enum ToPrimitiveHint {
	/** a number */
	NUMBER,
	/** a string */
	STRING
}
