package com.db4o.io;

/**
 * Stands in for db4o (com.db4o.io.CachingStorage): the stand-in keeps all objects in memory.
 */
public class CachingStorage {

	/**
	 * @param storage
	 *            not used by the stand-in
	 */
	public CachingStorage(final FileStorage storage) {

		// nothing to keep
	}
}
