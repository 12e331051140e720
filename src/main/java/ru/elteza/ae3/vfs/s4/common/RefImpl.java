package ru.elteza.ae3.vfs.s4.common;

import ru.elteza.ae3.know.Guid;
import ru.elteza.ae3.vfs.TreeLinkType;

/**
 * A link of a container as an S4 driver keeps it.
 *
 * @param <O>
 *            the record type of the driver
 */
public abstract class RefImpl<O extends RecImpl> {
	
	/**
	 * the key of the link
	 */
	public Guid key;
	
	/**
	 * the mode of the link
	 */
	public TreeLinkType mode;
	
	/**
	 * the time of the last modification, in milliseconds
	 */
	public long modified;
	
	/**
	 * the guid of the target
	 */
	public Guid value;
}
