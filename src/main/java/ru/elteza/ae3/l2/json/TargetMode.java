package ru.elteza.ae3.l2.json;

/** How the result of a {@link JsonTargetContext} is made. */
public enum TargetMode {
	/** the result is a copy of the layouts */
	CLONE
}
