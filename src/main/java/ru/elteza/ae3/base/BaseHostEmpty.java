package ru.elteza.ae3.base;

/** A host object without own properties: all it shows to scripts comes from its prototype, which
 * the subclass gives. */
public abstract class BaseHostEmpty implements BaseObject {
	// nothing of its own
}
