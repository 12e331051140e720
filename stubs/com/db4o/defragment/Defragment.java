package com.db4o.defragment;

import java.io.IOException;

/**
 * Stands in for db4o (com.db4o.defragment.Defragment): the stand-in writes its file whole on
 * every commit, so there is nothing to defragment.
 */
public class Defragment {

	/**
	 * Does nothing.
	 *
	 * @param config
	 * @throws IOException
	 */
	public static void defrag(final DefragmentConfig config) throws IOException {

		// nothing to do
	}
}
