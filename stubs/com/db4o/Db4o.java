package com.db4o;

import com.db4o.config.Configuration;

import java.io.File;

/**
 * Stands in for db4o (com.db4o.Db4o): opens object containers.
 */
public class Db4o {

	/**
	 * @return a new configuration
	 */
	public static Configuration newConfiguration() {

		return new Configuration();
	}

	/**
	 * @param configuration
	 *            the indexes to keep
	 * @param path
	 *            the file, read when it exists
	 * @return the container
	 */
	public static ObjectContainer openFile(final Configuration configuration, final String path) {

		return new ObjectContainer(configuration, new File(path));
	}
}
