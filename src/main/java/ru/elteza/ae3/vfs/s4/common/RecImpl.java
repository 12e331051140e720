package ru.elteza.ae3.vfs.s4.common;

import ru.elteza.ae3.know.Guid;

/**
 * A record as an S4 driver keeps it: its guid and its schedule bits.
 */
public abstract class RecImpl {
	
	/**
	 * the identity of the record
	 */
	public Guid guid;
	
	/**
	 * the schedules the record is queued for
	 */
	public short scheduleBits;
}
