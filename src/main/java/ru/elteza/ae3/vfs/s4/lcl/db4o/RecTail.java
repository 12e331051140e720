package ru.elteza.ae3.vfs.s4.lcl.db4o;

/**
 * The body of a stored binary record.
 */
class RecTail {

	RecItem parent;

	byte[] bytes;
}
