package com.mobixess.jodb.core;

import java.io.File;

/**
 * Stands in for JODB (com.mobixess.jodb.core.JODB), which no registry serves: opens a database
 * file.
 */
public class JODB {

	/**
	 * @param file
	 *            the database, read when it exists
	 * @return the session over it
	 */
	public static JODBSessionContainer open(final File file) {

		return new JODBSessionContainer(file);
	}
}
