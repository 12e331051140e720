package ru.elteza.ae3.vfs.ars;

import ru.elteza.ae3.vfs.TreeLinkType;

/** A link from a container record (the source) under a key to a target record.
 * @param <O> the record type */
public interface ArsReference<O extends ArsRecord> {

	/** @return the key record */
	O getKey();

	/** @return the key as a string */
	String getKeyString();

	/** @return the time of the last modification, in milliseconds */
	long getLastModified();

	/** @return the link mode */
	TreeLinkType getLinkageMode();

	/** @return the container record the link goes from */
	O getSource();

	/** @return the record the link goes to, NULL when there is none */
	O getTarget();

	/** @return true when the link is stored */
	boolean isExist();
}
